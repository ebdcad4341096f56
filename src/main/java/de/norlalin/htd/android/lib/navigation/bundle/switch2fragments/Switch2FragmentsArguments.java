/*
 * Holds arguments for switching fragments, built through Builder, but toBundle and fromBundle
 * write and read only the clearBackstack flag. flag and index exist only on instances built
 * directly. After a round trip through a Bundle, flag is therefore null and index is 0.
 */
package de.norlalin.htd.android.lib.navigation.bundle.switch2fragments;

import android.os.Bundle;

public class Switch2FragmentsArguments {

    public static Bundle toBundle(Switch2FragmentsArguments filterArguments) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("clearBackstack", filterArguments.isClearBackstack());
        return bundle;
    }

    public static Switch2FragmentsArguments fromBundle(Bundle bundle) {
        if (bundle == null) {
            // A null Bundle gives null rather than an instance with defaults; a Bundle without the
            // key gives clearBackstack false.
            return null;
        }
        return new Switch2FragmentsArguments.Builder()
                .setClearBackstack(bundle.getBoolean("clearBackstack"))
                .build();
    }

    private final boolean clearBackstack;
    /**
     * Boxed so that it can stay unset as null, which is distinct from both true and false.
     */
    private final Boolean flag;
    private final int index;

    private Switch2FragmentsArguments(Builder builder) {
        clearBackstack = builder.clearBackstack;
        flag = builder.flag;
        index = builder.index;
    }

    public boolean isClearBackstack() {
        return clearBackstack;
    }

    public Boolean getFlag() {
        return flag;
    }

    public int getIndex() {
        return index;
    }


    public static final class Builder {
        private boolean clearBackstack;
        private Boolean flag;
        private int index;

        public Builder() {
        }

        public Builder setClearBackstack(boolean val) {
            clearBackstack = val;
            return this;
        }

        public Builder setFlag(Boolean val) {
            flag = val;
            return this;
        }

        public Builder setIndex(int val) {
            index = val;
            return this;
        }

        public Switch2FragmentsArguments build() {
            return new Switch2FragmentsArguments(this);
        }
    }
}
