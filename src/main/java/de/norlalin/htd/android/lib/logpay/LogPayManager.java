/*
 * Answers two questions over the network, with shortcuts: whether LogPay is enabled for an
 * organisation, and whether the customer is registered. isLogPayEnabled picks an organisation key
 * from the stored "pkvp" value or the app's own org id. It serves a cached answer younger than one
 * hour, and otherwise sends an anonymous request and caches the result. checkRegistered answers
 * from the in-memory registration state or a persisted preference flag before asking the server,
 * and stores a positive answer. Both network callbacks ignore the response text and read the
 * outcome from the shared AppState.
 */
package de.norlalin.htd.android.lib.logpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.logpay.settings.Callback;
import de.norlalin.htd.android.lib.logpay.settings.ValueCallback2;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

public class LogPayManager {

    /**
     * One hour in milliseconds (60 × 60 × 1000); a cache entry older than this makes the next call
     * fetch again.
     */
    private final long cacheDurationMillis = 3600000;

    /**
     * Lazily created single instance, so the cache is shared by every caller for the life of the
     * process.
     */
    private static LogPayManager instance;

    /**
     * Keyed by the user organisation id; each pair holds the fetch time and the resulting flag.
     * Entries are added only after a successful request, are overwritten when refetched, and are
     * removed only by clearCache.
     */
    private final HashMap<String, Pair<Long, Boolean>> cache;

    public static LogPayManager getInstance() {
        if (instance == null) {
            instance = new LogPayManager();
        }
        return instance;
    }

    private LogPayManager() {
        cache = new HashMap<>();
    }

    /**
     * Same check without progress reporting.
     */
    public void isLogPayEnabled(Context context, Callback<Boolean> callback) {
        isLogPayEnabled(context, callback, null);
    }

    public void isLogPayEnabled(final Context context, final Callback<Boolean> callback,
                                final ProgressCallback progressCallback) {
        String userOrgId = DatabaseHelper.getInstance(context).getValue("pkvp");
        final String orgId = String.valueOf(AppVersion.getOrgId());
        // Without a stored value the app's own org id is used, so orgId and userOrgId in the
        // request are then equal.
        if (StringUtils.isEmpty(userOrgId)) {
            userOrgId = orgId;
        }
        // Example: an entry stored at time t is served at t + 59 min, but at t + 61 min the
        // difference exceeds cacheDurationMillis and a request is sent.
        if (cache.containsKey(userOrgId) &&
                System.currentTimeMillis() - cache.get(userOrgId).first < cacheDurationMillis) {
            // A cache hit still sets the global sync state, so other code sees the same state it
            // would after a real fetch.
            AppState.setSyncState(cache.get(userOrgId).second ? AppState.SyncState.LOGPAY :
                    AppState.SyncState.NOTLOGPAY);
            callback.onResult(cache.get(userOrgId).second);
        } else {
            String requestBody = "<orgId>" + orgId + "</orgId><userOrgId>" + userOrgId + "</userOrgId>";
            // Effectively final copy, needed because userOrgId is reassigned above and the
            // anonymous callback cannot capture it.
            final String cacheKey = userOrgId;
            NetworkCallback networkCallback = new NetworkCallback() {
                @Override
                public void onProgress(String message) {
                    if (progressCallback != null) {
                        progressCallback.onProgress(message);
                    }
                }

                @Override
                public void hideProgress() {
                    if (progressCallback != null) {
                        progressCallback.hideProgress();
                    }
                }

                @Override
                public void onResult(String result) {
                    // Failure is any recorded error or a sync state left UNKNOWN; the caller then
                    // gets onComplete instead of onResult, and nothing is cached, so the next call
                    // retries.
                    if (!TextUtils.isEmpty(AppState.getLastError()) ||
                            AppState.getSyncState() == AppState.SyncState.UNKNOWN) {
                        AppLog.error("E", "isLogPayEnabled: ERR");
                        callback.onComplete();
                    } else {
                        boolean logPayState = AppState.getSyncState() == AppState.SyncState.LOGPAY;
                        // Both true and false answers are cached, keyed by the id used for this
                        // request.
                        cache.put(cacheKey, new Pair<>(System.currentTimeMillis(), logPayState));
                        callback.onResult(logPayState);
                    }
                }
            };
            // The request is sent without user credentials; an idling host is attached only when
            // the context implements IdlingHost.
            RequestParams requestParams = new RequestParams.RequestBuilder()
                    .setCallback(networkCallback)
                    .setProcess("web.FetchOrganisationFeaturesProcess")
                    .setData(requestBody)
                    .setAnonymous()
                    .setIdlingHost(context instanceof IdlingHost ? (IdlingHost) context : null)
                    .build();
            HttpRequestStarter.start(requestParams);
        }

    }

    /**
     * Same check without progress reporting.
     */
    public void checkRegistered(Context context, final ValueCallback2<AppState.RegistrationState> callback) {
        checkRegistered(context, callback, null);
    }

    public void checkRegistered(final Context context, final ValueCallback2<AppState.RegistrationState> callback,
                                final ProgressCallback progressCallback) {
        // An in-memory REGISTERED state answers at once; any other state falls through to the
        // persisted flag and then the server.
        if (AppState.getRegistrationState() == AppState.RegistrationState.REGISTERED) {
            callback.onResult(AppState.RegistrationState.REGISTERED);
        } else {
            final SharedPreferences prefs = PrefsHelper.getPreferences();
            // The flag survives restarts and is never reset here, so once set no request is sent
            // again.
            if (prefs.getBoolean("LOGPAY_REGISTERED", false)) {
                callback.onResult(AppState.RegistrationState.REGISTERED);
            } else {
                NetworkCallback networkCallback = new NetworkCallback() {
                    @Override
                    public void onProgress(String message) {
                        if (progressCallback != null) {
                            progressCallback.onProgress(message);
                        }
                    }

                    @Override
                    public void hideProgress() {
                        if (progressCallback != null) {
                            progressCallback.hideProgress();
                        }
                    }

                    @Override
                    public void onResult(String result) {
                        // Success needs no recorded error and a known registration state; whatever
                        // known state is reported is passed on.
                        if (TextUtils.isEmpty(AppState.getLastError())
                                && AppState.getRegistrationState() != AppState.RegistrationState.UNKNOWN) {
                            boolean checkRegistered = AppState.getRegistrationState() == AppState.RegistrationState.REGISTERED;
                            if (checkRegistered) {
                                // Only a positive answer is persisted, so an unregistered customer
                                // is checked again on every call.
                                prefs.edit().putBoolean("LOGPAY_REGISTERED", true).apply();
                            }
                            callback.onResult(AppState.getRegistrationState());
                        } else {
                            AppLog.error("E", "checkRegistered: ERR");
                            // Failure is reported as UNKNOWN through onResult rather than a
                            // separate error callback.
                            callback.onResult(AppState.RegistrationState.UNKNOWN);
                        }
                    }
                };
                // Unlike the LogPay request, this one carries the device id to identify the
                // device.
                RequestParams requestParams = new RequestParams.RequestBuilder()
                        .setCallback(networkCallback)
                        .setProcess("web.CheckCustomerRegisteredProcess")
                        .setIdlingHost(context instanceof IdlingHost ? (IdlingHost) context : null)
                        .setDeviceId(DeviceIdentifier.getDeviceId())
                        .build();
                HttpRequestStarter.start(requestParams);
            }
        }
    }

    /**
     * Forces the next isLogPayEnabled call to fetch; the persisted registration flag is untouched.
     */
    public void clearCache() {
        cache.clear();
    }

}
