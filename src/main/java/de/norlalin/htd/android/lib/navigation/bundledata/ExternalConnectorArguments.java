/*
 * Reads the arguments for an external connector screen from a Bundle into an immutable value.
 * There is no toBundle, so writers must use the same keys: "startWithFragment",
 * "hideMainFragment", "hideHeader", "url" and "EXTERNAL_CONNECTOR". fromBundle goes through
 * BundleData, which treats a null Bundle like one with no keys. As a result it always returns an
 * instance filled with defaults rather than failing.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

import android.os.Bundle;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.Serializable;

public final class ExternalConnectorArguments {

    public static ExternalConnectorArguments fromBundle(Bundle bundle) {
        // The cast below throws ClassCastException if this key holds a Serializable that is not an
        // ExternalConnector; a missing key gives null.
        Serializable val = BundleData.getSerializable("EXTERNAL_CONNECTOR", bundle);

        return new Builder()
                .setStartWithFragment(BundleData.getInt("startWithFragment", bundle))
                .setHideMainFragment(BundleData.getInt("hideMainFragment", bundle))
                .setHideHeader(BundleData.getInt("hideHeader", bundle))
                .setUrl(BundleData.getString("url", bundle))
                .setExternalConnector(val == null ? null : (ExternalConnector) val)
                .build();
    }

    private final String url;
    private final int startWithFragment;
    private final int hideMainFragment;
    private final int hideHeader;
    private final ExternalConnector externalConnector;

    private ExternalConnectorArguments(Builder builder) {
        url = builder.url;
        startWithFragment = builder.startWithFragment;
        hideMainFragment = builder.hideMainFragment;
        hideHeader = builder.hideHeader;
        externalConnector = builder.externalConnector;
    }

    public String getUrl() {
        return url;
    }

    public int getStartWithFragment() {
        return startWithFragment;
    }

    public int getHideMainFragment() {
        return hideMainFragment;
    }

    public int getHideHeader() {
        return hideHeader;
    }

    public ExternalConnector getExternalConnector() {
        return externalConnector;
    }

    /**
     * When the Builder is used directly, unset ints stay 0 and url and externalConnector stay
     * null.
     */
    public static final class Builder {
        private String url;
        private int startWithFragment;
        private int hideMainFragment;
        private int hideHeader;
        private ExternalConnector externalConnector;

        public Builder() {
        }

        public Builder setUrl(String val) {
            url = val;
            return this;
        }

        public Builder setStartWithFragment(int val) {
            startWithFragment = val;
            return this;
        }

        public Builder setHideMainFragment(int val) {
            hideMainFragment = val;
            return this;
        }

        public Builder setHideHeader(int val) {
            hideHeader = val;
            return this;
        }

        public Builder setExternalConnector(ExternalConnector val) {
            externalConnector = val;
            return this;
        }

        public ExternalConnectorArguments build() {
            return new ExternalConnectorArguments(this);
        }
    }
}
