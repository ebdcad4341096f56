/*
 * Builds server, portal, help, subscription and external link URLs around one selected server base
 * that is resolved lazily and cached in a static field. getServerUrl reads the library
 * configuration once, falling back to the production host, and for test hosts it prefers the
 * user's choice saved under the "serverUrl" preference. storeServerUrl writes that preference and
 * the cache together, so a switch takes effect at once. Portal, registration and subscription URLs
 * derive from this base, while the nested help classes pick pages by org id and active KVP. The
 * list of selectable servers is kept apart as a ";"-joined preference string.
 */
package de.norlalin.htd.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.ipsi.IpsiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class ServerUrls {

    /**
     * Cached base URL. The empty string marks it as unresolved, so the first getServerUrl call
     * fills it and later calls return it without reading preferences or configuration.
     */
    private static String serverUrl = "";
    /**
     * Holds the list last built by getServerUrls. Each call rebuilds it from preferences, and
     * nothing reads it back as a cache.
     */
    private static List<String> serverUrls;

    public static String getDataportalUrl() {
        return getPortalsUrl() + "/dataportal";
    }

    public static String getEntitlementUrl() {
        return getPortalsUrl() + "/entitlement";
    }

    /**
     * Uses the active KVP's registration URL, or the default when it has none. IPSI builds always
     * use their resource string. Scheme, host and port are then swapped for the selected server.
     */
    public static String getRegistrationUrl() {
        Context context = AppContext.getContext();
        DatabaseHelper database = DatabaseHelper.getInstance(context);
        SharedPreferences preferences = PrefsHelper.getPreferences();
        // An unset preference yields id 0, which is passed to getKvp as is. A null KVP or a null
        // registration URL keeps the default below.
        int activeKvpId = preferences.getInt("ACTIVE_KVP", 0);
        KvpEntry kvpEntry = database.getKvp(activeKvpId);

        String registrationUrl = "https://www.tickets.example/";
        if (kvpEntry != null && kvpEntry.getRegistrationUrl() != null) {
            registrationUrl = kvpEntry.getRegistrationUrl();
        }

        if (IpsiUtils.isIpsEnabled(context)) {
            registrationUrl = context.getString(R.string.registration_url_ipsi);
        }

        // point the registration URL at the currently selected server
        String host = getSchemeAndHost(Uri.parse(registrationUrl));
        if (!getServerUrl().equals(host)) {
            registrationUrl = registrationUrl.replace(host, getServerUrl());
        }

        return registrationUrl;
    }

    public static String buildPortalUrl(String path) {
        return getPortalsUrl() + path;
    }

    private static String getServerUrl() {
        // Resolution runs only while serverUrl is empty. A configured URL that is itself "" would
        // be stored as "" and trigger this again on every call.
        if (StringUtils.isEmpty(serverUrl)) {
            String defaultUrl = getConfiguredServerUrl();
            if (defaultUrl == null) {
                defaultUrl = "https://www.tickets.example";
            }

            // The test branch stores only scheme, host and port of the default. The other branch stores
            // the configured URL unchanged.
            if (isEvmOrDevUrl(defaultUrl) || isTvmOrBetaUrl(defaultUrl)) {
                loadServerUrl(defaultUrl);
            } else {
                storeServerUrl(defaultUrl);
            }
        }

        return serverUrl;
    }

    private static String getPortalsUrl() {
        return getServerUrl() + "/portals";
    }

    /**
     * Appends to the ";"-separated list in preferences without removing duplicates. When the
     * stored list is empty, the first entry is stored without a leading ";".
     */
    public static void saveServerUrls(String... extraServerUrls) {
        String newServerUrlString = readPref("serverUrlList");

        for (String serverUrl : extraServerUrls) {
            serverUrl = serverUrl.replace(";", ":");
            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                serverUrl = "http://" + serverUrl;
            }
            newServerUrlString = new StringBuilder(newServerUrlString).append(newServerUrlString.isEmpty() ? "" : ";").append(serverUrl).toString();
        }

        // commit() writes to storage before returning, so the new list is in place for the next
        // getServerUrls.
        PrefsHelper.getPreferences().edit().putString("serverUrlList", newServerUrlString).commit();
    }

    public static List<String> getServerUrls() {
        String serverUrls = readPref("serverUrlList");

        // With no stored list, the four built-in hosts are returned and also persisted as
        // "a;b;c;d", so the next call takes the split path and yields the same four entries.
        if (!serverUrls.equals("")) {
            // Arrays.asList gives a fixed-size list, so callers can't add or remove entries.
            ServerUrls.serverUrls = Arrays.asList(serverUrls.split(";"));
        } else {
            final String[] urls = {"https://beta.tickets.example", "https://test.tickets.example", "https://dev.tickets.example", "https://staging.vendor.example"};
            ServerUrls.serverUrls = Arrays.asList(urls);
            saveServerUrls(urls);
        }

        return ServerUrls.serverUrls;
    }

    private static String readPref(String key) {
        SharedPreferences preferences = PrefsHelper.getPreferences();
        return preferences.getString(key, "");
    }

    public static void loadServerUrl(String defaultUrl) {
        String savedServerUrl = readPref("serverUrl");
        if (StringUtils.isEmpty(savedServerUrl)) {
            storeServerUrl(getSchemeAndHost(Uri.parse(defaultUrl)));
        } else {
            serverUrl = readPref("serverUrl");
        }
    }

    public static void storeServerUrl(String serverUrl) {
        // The preference is written first so the choice survives a restart. loadServerUrl then
        // finds it and skips the default.
        PrefsHelper.getPreferences().edit().putString("serverUrl", serverUrl).commit();
        ServerUrls.serverUrl = serverUrl;
    }

    /**
     * This checks the selected server, whereas isTestServerConfigured checks the configured one.
     */
    public static boolean isTvmOrBetaServer() {
        return isTvmOrBetaUrl(getServerUrl());
    }

    public static boolean isEvmOrDevServer() {
        return isEvmOrDevUrl(getServerUrl());
    }

    public static boolean isTestServerConfigured() {
        final String configuredServerUrl = getConfiguredServerUrl();
        return isTvmOrBetaUrl(configuredServerUrl) || isEvmOrDevUrl(configuredServerUrl);
    }

    /**
     * null gives false. Otherwise any occurrence of either host name anywhere in the string
     * counts.
     */
    private static boolean isTvmOrBetaUrl(String configuredServerUrl) {
        return configuredServerUrl != null && (configuredServerUrl.contains("tvm.tickets.example")
                || configuredServerUrl.contains("beta.tickets.example"));
    }

    private static boolean isEvmOrDevUrl(String configuredServerUrl) {
        return configuredServerUrl != null && (configuredServerUrl.contains("evm.tickets.example")
                || configuredServerUrl.contains("dev.tickets.example"));
    }

    /**
     * This is looser than isTvmOrBetaUrl: any URL containing "beta.tickets" matches.
     */
    public static boolean isBetaServer() {
        return getServerUrl().contains("beta.tickets");
    }

    public static boolean isDevServer() {
        return getServerUrl().contains("dev.tickets");
    }

    /**
     * This is a prefix test, so an http scheme or another host is not production.
     */
    public static boolean isProductionServer() {
        return getServerUrl().startsWith("https://www.tickets.example");
    }

    /**
     * The configuration is read on every call and not cached here.
     */
    private static String getConfiguredServerUrl() {
        return LibraryConfig.getInstance(AppContext.getContext()).getServerUrl();
    }

    public static final class AboUrls {
        /**
         * Replaceable through setBaseUrl. Every Abo URL getter reads it at call time.
         */
        private static String baseUrl = "https://abo.provider.example";
        private static String aboChangeUrl = "https://secure.operator-one.example/app_abo_agb_wechsel.html";
        private static String timetableUrl = "http://www.operator-two.example/32707.html#55";
        private static String overrideUrl;

        public static String getOrderUrl() {
            return baseUrl + "/api/oauth/web-view/" + getLanguagePath() + "order";
        }

        public static String getRegisterUrl() {
            return baseUrl + "/api/oauth/user/register";
        }

        public static String getSubscriptionsUrl() {
            return baseUrl + "/api/oauth/web-view/" + getLanguagePath() + "subscriptions";
        }

        public static String getProfileUrl() {
            return baseUrl + "/api/oauth/web-view/" + getLanguagePath() + "profile";
        }

        public static String getAboChangeUrl() {
            if (TextUtils.isEmpty(overrideUrl)) {
                // A non-empty override wins. Otherwise org id 44 gets aboChangeUrl, 57 gets
                // timetableUrl and any other id gets "", so callers must handle an empty URL.
                return AppVersion.getOrgId() == 44 ? aboChangeUrl : AppVersion.getOrgId() == 57 ? timetableUrl : "";
            } else {
                return overrideUrl;
            }
        }

        public static void setOverrideUrl(String overrideUrl) {
            AboUrls.overrideUrl = overrideUrl;
        }

        public static void setBaseUrl(String baseUrl) {
            AboUrls.baseUrl = baseUrl;
        }

        private static String getLanguagePath() {
            // Only the language code "en" maps to "en/". Every other language falls back to "de/".
            return Locale.getDefault().getLanguage().equals("en") ? "en/" : "de/";
        }
    }

    public static final class HelpUrls {

        private static String cachedUrl = null;
        private static String cachedLink = null;

        public static String getMenuLinkUrl(String linkText) {
            String linkUrl = "";
            Context appContext = AppContext.getContext();
            // linkText must equal a localized menu label exactly. The first match decides, and
            // unmatched text returns "".
            if (appContext.getText(R.string.menu_FAQ).toString().equals(linkText)) {
                linkUrl = getFaqUrl();
            } else if (appContext.getText(R.string.menu_Kontakt).toString().equals(linkText)) {
                linkUrl = SupportUrls.getSupportUrl();
            } else if (appContext.getText(R.string.menu_Impressum).toString().equals(linkText)) {
                linkUrl = getImpressumUrl();
            } else if (appContext.getText(R.string.menu_DS).toString().equals(linkText)) {
                linkUrl = getPrivacyUrl();
            } else if (appContext.getText(R.string.menu_AGB).toString().equals(linkText)) {
                linkUrl = getAgbUrl();
            }

            return linkUrl;
        }

        private static String getRegistrationBaseUrl() {
            String registrationUrl = ServerUrls.getRegistrationUrl();
            String baseUrl = "https://www.tickets.example/";
            if (registrationUrl.contains("/x/")) {
                baseUrl = registrationUrl.substring(0, registrationUrl.indexOf("/x/") + 3)
                        + getActiveKvpId();
            }
            return baseUrl;
        }

        private static String getLocalizedBaseUrl() {
            return getRegistrationBaseUrl() + "/" + Locale.getDefault().getLanguage() + "/";
        }

        private static String getRegistrationRoot() {
            String registrationUrl = ServerUrls.getRegistrationUrl();
            String baseUrl = "https://www.tickets.example/";
            if (!StringUtils.isEmpty(registrationUrl)) {
                // Only "register.flow" is removed, so the KVP id from the registration URL itself
                // is kept, unlike getRegistrationBaseUrl, which substitutes the active id:
                // ".../x/12/register.flow" becomes ".../x/12/".
                baseUrl = registrationUrl.replace("register.flow", "");
            }
            return baseUrl;
        }

        public static String getFaqUrl() {
            return "https://www.tickets.example/faq/";
        }

        public static String getImpressumUrl() {
            return "https://www.tickets.example/impressum/";
        }

        private static String getPrivacyUrl() {
            String privacyUrl = "https://www.tickets.example/";
            // Org id 6013 gets its fixed page. Other ids get the localized datenschutz.html only
            // when a "/x/" base was found, and the default host otherwise.
            if (AppVersion.getOrgId() == 6013) {
                privacyUrl = "https://operator-four.example/datenschutz";
            } else {
                String baseUrl = getRegistrationBaseUrl();
                if (!baseUrl.equals("https://www.tickets.example/")) {
                    privacyUrl = getLocalizedBaseUrl() + "datenschutz.html";
                }
            }
            return privacyUrl;
        }

        private static String getAgbUrl() {
            String agbUrl = "https://www.tickets.example/";
            String baseUrl = getRegistrationBaseUrl();
            // The default-host check uses getRegistrationBaseUrl, but the link is built from
            // getRegistrationRoot, so agb.html sits beside register.flow.
            if (!baseUrl.equals("https://www.tickets.example/")) {
                agbUrl = getRegistrationRoot() + "agb.html";
            }
            return agbUrl;
        }

        private static int getActiveKvpId() {
            SharedPreferences preferences;
            int activeKvp = 0;
            try {
                preferences = PrefsHelper.getPreferences();
                activeKvp = preferences.getInt("ACTIVE_KVP", 0);
            } catch (NumberFormatException ignored) {
            }
            // 0 also covers a missing preference. The database value "pkvp" is then read and
            // parsed with Integer.parseInt.
            if (activeKvp == 0) {
                activeKvp = Integer.parseInt(DatabaseHelper.getInstance(AppContext.getContext()).getValue("pkvp"));
            }
            return activeKvp;
        }

        public static final class SupportUrls {
            public static String getSupportUrl() {
                // There are three sources in order: the REFTYPE_SUPPORT reference, the org id
                // entry in the bundled support_links.properties asset, then the localized
                // kontakt.html page. A null or empty result counts as missing at each step.
                String supportUrl = getStoredSupportUrl();
                if (TextUtils.isEmpty(supportUrl)) {
                    supportUrl = getAssetSupportUrl();
                    if (TextUtils.isEmpty(supportUrl)) {
                        supportUrl = getFallbackContactUrl();
                    }
                }
                return supportUrl;
            }

            private static String getStoredSupportUrl() {
                return AppConfig.getInstance(AppContext.getContext()).getReference("REFTYPE_SUPPORT");
            }

            private static String getAssetSupportUrl() {
                final Properties props = new Properties();
                try (InputStream in = AppContext.getContext().getAssets().open("support_links.properties")) {
                    props.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return (String) props.get(String.valueOf(AppVersion.getOrgId()));

            }

            @NonNull
            private static String getFallbackContactUrl() {
                return HelpUrls.getLocalizedBaseUrl() + "kontakt.html";
            }
        }
    }

    public static final class SubscriptionUrls {
        private static String getApiBaseUrl() {
            String baseUrlTemplate = "https://%1$s.tickets.example";
            String subdomain = "api";
            if (isBetaServer()) {
                subdomain = "api-dev2";
            } else if (isDevServer()) {
                subdomain = "api-dev3";
            }
            return String.format(baseUrlTemplate, subdomain);
        }

        public static String getAboTokenUrl() {
            return getApiBaseUrl() + "/subscriptions/ABOToken";
        }
    }

    public static final class KvbLinks {
        public static String getNightServiceUrl() {
            return "http://www.operator-three.example/nachtverkehr";
        }

        public static String getFacebookUrl() {
            return "http://facebook.com/operator.three";
        }

        public static String getTwitterUrl() {
            return "http://twitter.com/operator_three";
        }
    }

    public static final class PaymentUrls {
        public static String getPaymentInfoUrl() {
            return "https://YOUR_FIREBASE_PROJECT.firebaseapp.com/payment_info.html";
        }

    }

    public static final class StoreAndMapUrls {
        public static String getPlayStoreUrl() {
            return "https://play.google.com/store/apps/details?id=de.norlalin.htd.android";
        }

        public static String getWalkingDirectionsUrl(Teilstrecke teilstrecke) {
            // The leg's start and destination points and their locations must be non-null. saddr
            // and daddr carry each point as latitude,longitude in Java's default double
            // formatting.
            return "http://maps.google.com/maps?" + "saddr=" + teilstrecke.getStart().getLocation().getLatitude() + "," + teilstrecke.getStart().getLocation().getLongitude() + "&daddr=" + teilstrecke.getZiel().getLocation().getLatitude() + "," + teilstrecke.getZiel().getLocation().getLongitude() + "&dirflg=w";
        }
    }

    @NonNull
    private static String getSchemeAndHost(Uri parsedUri) {
        return parsedUri.getScheme() + "://" + parsedUri.getEncodedAuthority();
    }
}
