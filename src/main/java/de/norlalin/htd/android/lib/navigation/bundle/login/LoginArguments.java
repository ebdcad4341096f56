/*
 * Carries the login screen's arguments and converts them to and from an Android Bundle under fixed
 * string keys. Callers fill a Builder and pass the result to toBundle, and the receiving side
 * rebuilds an immutable instance with fromBundle. Both sides therefore depend on the keys "msg",
 * "tel", "navTo", "startPoint", "ccd" and "needShowRegButton". A null Bundle is not an error; it
 * yields arguments whose navTo is "home".
 */
package de.norlalin.htd.android.lib.navigation.bundle.login;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.model.NavigationModel;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.Serializable;

public final class LoginArguments {

    public static Bundle toBundle(LoginArguments loginArguments) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", loginArguments.getMsg());
        String t = loginArguments.getTel();
        // tel and navTo are written only when StringUtils.isEmpty returns false, so empty values
        // are left out of the Bundle instead of being stored.
        if (!StringUtils.isEmpty(t)) {
            bundle.putString("tel", t);
        }
        String n = loginArguments.getNavTo();
        if (!StringUtils.isEmpty(n)) {
            bundle.putString("navTo", n);
        }
        bundle.putString("startPoint", loginArguments.getStartPoint());
        // The boolean flag is boxed to Boolean for putSerializable, and getBoolean in fromBundle
        // can still read that boxed value back.
        bundle.putSerializable("ccd", loginArguments.getCcd());
        bundle.putSerializable("needShowRegButton", loginArguments.getNeedShowRegButton());
        return bundle;
    }

    public static LoginArguments fromBundle(Bundle bundle) {
        if (bundle == null) {
            // without arguments navigate back to the home screen
            return new LoginArguments.Builder().setNavTo("home").build();
        }

        Serializable obj = bundle.getSerializable("ccd");
        NavigationModel ccd = null;
        // The cast throws ClassCastException if "ccd" holds another Serializable type; a missing
        // key leaves ccd null.
        if (obj != null) ccd = (NavigationModel) obj;

        return new LoginArguments.Builder()
                .setCcd(ccd)
                .setMsg(bundle.getString("msg"))
                .setTel(bundle.getString("tel", ""))
                .setNavTo(bundle.getString("navTo"))
                .setStartPoint(bundle.getString("startPoint"))
                .setNeedShowRegButton(bundle.getBoolean("needShowRegButton"))
                .build();
    }

    private final String msg;
    private final String navTo;
    private final String tel;
    private final String startPoint;
    private final NavigationModel ccd;
    private final boolean needShowRegButton;

    private LoginArguments(Builder builder) {
        msg = builder.msg;
        navTo = builder.navTo;
        tel = builder.tel;
        startPoint = builder.startPoint;
        ccd = builder.ccd;
        needShowRegButton = builder.needShowRegButton;
    }

    public String getMsg() {
        return msg;
    }

    public String getNavTo() {
        return navTo;
    }

    public String getTel() {
        return tel;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public NavigationModel getCcd() {
        return ccd;
    }

    public boolean getNeedShowRegButton() {
        return needShowRegButton;
    }

    public static final class Builder {
        private String msg;
        private String navTo;
        private String startPoint;
        private String tel;
        private NavigationModel ccd;
        private boolean needShowRegButton = true;

        public Builder() {
        }

        public Builder setMsg(String val) {
            msg = val;
            return this;
        }

        public Builder setNavTo(String val) {
            navTo = val;
            return this;
        }

        public Builder setStartPoint(String val) {
            startPoint = val;
            return this;
        }

        /**
         * Stores the fully qualified name from getName; for example, a nested class Outer.Inner
         * gives its package prefix plus "Outer$Inner".
         */
        public Builder setStartPointClass(Class val) {
            startPoint = val.getName();
            return this;
        }

        public Builder setTel(String val) {
            tel = val;
            return this;
        }

        public Builder setCcd(NavigationModel val) {
            ccd = val;
            return this;
        }

        public Builder setNeedShowRegButton(boolean val) {
            needShowRegButton = val;
            return this;
        }

        public LoginArguments build() {
            return new LoginArguments(this);
        }
    }
}
