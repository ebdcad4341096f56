/*
 * Carries ticket-related navigation arguments and moves them to and from a Bundle. Nullable
 * wrapper types let a value that was never set be told apart from false or zero. toBundle writes
 * only the fields that hold a value, optionally on top of an existing Bundle, and fromBundle reads
 * each key through BundleData, which yields null for any missing key. secondaryFlag takes no part
 * in the Bundle round trip and is always null after fromBundle.
 */
package de.norlalin.htd.android.lib.navigation.bundle.ticket;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.bundledata.BundleData;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.StringUtils;

public final class TicketArguments {

    public static Bundle toBundle(TicketArguments arguments) {
        return toBundle(arguments, null);
    }

    public static Bundle toBundle(TicketArguments arguments, Bundle bundle) {
        // A fresh Bundle receives the given one's entries first, so the caller's Bundle is not
        // modified and argument keys written afterwards replace same-named entries. A field left
        // null keeps whatever the given Bundle held under its key.
        Bundle bundleOut = new Bundle();
        if (bundle != null) {
            bundleOut.putAll(bundle);
        }

        // An empty or null currTicket is skipped, and fromBundle then falls back to null for it.
        if (!StringUtils.isEmpty(arguments.currTicket)) {
            bundleOut.putString("currTicket", arguments.currTicket);
        }
        if (arguments.nextParams != null) {
            bundleOut.putIntArray("nextParams", arguments.nextParams);
        }
        if (arguments.screen2Items != null) {
            bundleOut.putIntArray("screen2Items", arguments.screen2Items);
        }
        if (arguments.abo != null) {
            bundleOut.putBoolean("abo", arguments.abo);
        }
        if (arguments.validFromDate != null) {
            bundleOut.putLong("validFromDate", arguments.validFromDate);
        }
        return bundleOut;
    }

    public static TicketArguments fromBundle(Bundle bundle) {
        if (bundle == null) {
            // A null Bundle yields an instance whose fields are all null.
            return new TicketArguments.Builder().build();
        }
        return new TicketArguments.Builder()
                .setCurrTicket(BundleData.getStringOrDefault("currTicket", bundle, null))
                .setNextParams(BundleData.getIntArray("nextParams", bundle))
                .setScreen2Items(BundleData.getIntArray("screen2Items", bundle))
                .setAbo(BundleData.getBoolean("abo", bundle))
                .setValidFromDate(BundleData.getLong("validFromDate", bundle))
                .build();
    }

    private String currTicket;
    private int[] nextParams;
    private int[] screen2Items;
    private Boolean abo;
    private Boolean secondaryFlag;
    private Long validFromDate;

    private TicketArguments(Builder builder) {
        currTicket = builder.currTicket;
        nextParams = builder.nextParams;
        screen2Items = builder.screen2Items;
        abo = builder.abo;
        secondaryFlag = builder.secondaryFlag;
        validFromDate = builder.validFromDate;
    }

    public String getCurrTicket() {
        return currTicket;
    }

    public int[] getNextParams() {
        // Each call logs the current array before returning it; the array itself is returned
        // without copying.
        AppLog.debug("ObjTicketArguments", "getNextParams: " + intArrayToString(nextParams));
        return nextParams;
    }

    /**
     * Appends each element followed by ", ", so {1, 2} becomes "[1, 2, ]", an empty array becomes
     * "[]" and null becomes "null".
     */
    public static String intArrayToString(int[] ints) {
		if (ints == null) {
			return "null";
		}
		StringBuilder stringBuilder = new StringBuilder("[");
		for (int i : ints) {
			stringBuilder.append(i).append(", ");
		}
		stringBuilder.append("]");
		return stringBuilder.toString();
    }

    public int[] getScreen2Items() {
        return screen2Items;
    }

    public Boolean getAbo() {
        return abo;
    }

    public Boolean getSecondaryFlag() {
        return secondaryFlag;
    }

    public Long getValidFromDate() {
        return validFromDate;
    }


    public static final class Builder {
        private String currTicket;
        private int[] nextParams;
        private int[] screen2Items;
        private Boolean abo;
        private Boolean secondaryFlag;
        private Long validFromDate;

        public Builder() {
        }

        public Builder setCurrTicket(String val) {
            currTicket = val;
            return this;
        }

        public Builder setNextParams(int[] val) {
            nextParams = val;
            return this;
        }

        public Builder setScreen2Items(int[] val) {
            screen2Items = val;
            return this;
        }

        public Builder setAbo(Boolean val) {
            abo = val;
            return this;
        }

        public Builder setSecondaryFlag(Boolean val) {
            secondaryFlag = val;
            return this;
        }

        public Builder setValidFromDate(Long val) {
            validFromDate = val;
            return this;
        }

        /**
         * Takes the Builder's current values, with arrays passed by reference, so later changes to
         * a passed array show in every instance that holds it.
         */
        public TicketArguments build() {
            return new TicketArguments(this);
        }
    }
}
