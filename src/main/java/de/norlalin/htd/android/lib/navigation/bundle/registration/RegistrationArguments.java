/*
 * Carries a single start point value for the registration screen and moves it into and out of a
 * Bundle under the key "startPoint". Builder assembles the instances that toBundle writes and that
 * fromBundle rebuilds.
 */
package de.norlalin.htd.android.lib.navigation.bundle.registration;

import android.os.Bundle;

public final class RegistrationArguments {

    public static Bundle toBundle(RegistrationArguments loginArguments) {
        Bundle bundle = new Bundle();
        bundle.putString("startPoint", loginArguments.getStartPoint());
        return bundle;
    }

    public static RegistrationArguments fromBundle(Bundle bundle) {
        if (bundle == null) {
            // Unlike LoginArguments, a null Bundle yields null rather than defaults, so callers
            // must check the result before reading it.
            return null;
        }
        return new RegistrationArguments.Builder().setStartPoint(bundle.getString("startPoint")).build();
    }

    private final String startPoint;

    private RegistrationArguments(Builder builder) {
        startPoint = builder.startPoint;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public static final class Builder {
        private String startPoint;

        public Builder() {
        }

        public Builder setStartPoint(String val) {
            startPoint = val;
            return this;
        }

        /**
         * Records the class's fully qualified name, the same string form that setStartPoint
         * accepts directly.
         */
        public Builder setStartPointClass(Class val) {
            startPoint = val.getName();
            return this;
        }

        public RegistrationArguments build() {
            return new RegistrationArguments(this);
        }
    }
}
