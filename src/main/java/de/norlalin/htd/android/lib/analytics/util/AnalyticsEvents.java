/*
 * Static helpers that turn app actions into named events or errors on the hub. Each one builds a
 * NavigationParams, merging in any ItemParams, SearchParams or TravelParams set, and calls
 * getInstance. AnalyticsHub.init must therefore have run first, or the call throws
 * NullPointerException. A null or empty error string selects the success event; any other text is
 * sent as the error message, with the process name added.
 */
package de.norlalin.htd.android.lib.analytics.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.analytics.params.ItemParams;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;

public final class AnalyticsEvents {
    /*=================================== Search =======================================*/

    public static void logViewSearchResults(String processName, String error, SearchParams searchParams) {
        NavigationParams.Builder builder = new NavigationParams.Builder();
        if (searchParams != null) {
            builder.addParamSet(searchParams.getParams());
        }
        // Success sends only the search params. The error path adds process_name to the same
        // builder, so it keeps the search params too.
        if (TextUtils.isEmpty(error)) {
            AnalyticsHub.getInstance().logEvent("view_search_results", builder.build());
        } else {
            AnalyticsHub.getInstance().logError(error, builder.withProcessName(processName).build());
        }
    }

    /*=================================== Transaction =======================================*/

    public static void logPurchase(String processName, String error, TravelParams TravelParams) {
        NavigationParams.Builder builder = new NavigationParams.Builder();
        if (TravelParams != null) {
            builder.addParams(TravelParams.getParams());
        }

        // The error path starts a fresh builder, so the error carries only process_name and none
        // of the travel fields merged above.
        if (TextUtils.isEmpty(error)) {
            AnalyticsHub.getInstance().logEvent("ecommerce_purchase", builder.build());
        } else {
            AnalyticsHub.getInstance().logError(
                    error,
                    new NavigationParams.Builder().withProcessName(processName).build()
            );
        }
    }

    public static void logLogin(String processName, String error, @NonNull String userPhoneNumber) {
        // The phone number goes out on both paths; only the error adds process_name.
        if (TextUtils.isEmpty(error)) {
            AnalyticsHub.getInstance().logEvent("login",
                    new NavigationParams.Builder()
                            .withUserPhoneNumber(userPhoneNumber)
                            .build()
            );
        } else {
            AnalyticsHub.getInstance().logError(
                    error,
                    new NavigationParams.Builder()
                            .withProcessName(processName)
                            .withUserPhoneNumber(userPhoneNumber)
                            .build()
            );
        }
    }

    public static void logSignUp(String processName, String error, @NonNull String userPhoneNumber) {
        // Same split as logLogin, under the sign_up event name.
        if (TextUtils.isEmpty(error)) {
            AnalyticsHub.getInstance().logEvent("sign_up",
                    new NavigationParams.Builder()
                            .withUserPhoneNumber(userPhoneNumber)
                            .build()
            );
        } else {
            AnalyticsHub.getInstance().logError(
                    error,
                    new NavigationParams.Builder()
                            .withProcessName(processName)
                            .withUserPhoneNumber(userPhoneNumber)
                            .build()
            );
        }
    }

    /*=================================== Checkout =======================================*/

    public static void logAddPaymentInfo(String paymentMethod) {
        // There is no error path: this always logs the event with the payment method.
        AnalyticsHub.getInstance().logEvent("add_payment_info",
                new NavigationParams.Builder()
                        .withPaymentMethod(paymentMethod)
                        .build()
        );
    }

    /*=================================== Screens =======================================*/

    public static void logViewItem(String itemName) {
        // Only logs an event; the navigation stack is left unchanged, unlike with trackScreen.
        AnalyticsHub.getInstance().logEvent("view_item",
                new NavigationParams.Builder()
                        .withItemName(itemName)
                        .build()
        );
    }

    public static void logViewItemList(String itemCategory) {
        AnalyticsHub.getInstance().logEvent("view_item_list",
                new NavigationParams.Builder()
                        .withItemCategory(itemCategory)
                        .build()
        );
    }

    public static void logSelectContent(String contentType, String itemId) {
        // The hub takes only NavigationParams, so the item params are built first and their set is
        // copied into one.
        ItemParams params = new ItemParams.Builder()
                .withItemId(itemId)
                .withContentType(contentType)
                .build();
        AnalyticsHub.getInstance().logEvent("select_content",
                new NavigationParams.Builder()
                        .addAllParams(params.getParams())
                        .build()
        );
    }
}
