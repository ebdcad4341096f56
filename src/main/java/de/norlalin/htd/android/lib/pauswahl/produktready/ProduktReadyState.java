package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInquiry;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * State of the product-ready screen: whether the user is registered (logged in), what the payment
 * checks found (LogPay, payment type, mobile billing) and the rules derived from them.
 */
public class ProduktReadyState implements ProductReadyRules {

    private boolean userRegistered;
    private boolean logPayEnabled;
    private boolean mnoBilling;

    public boolean isUserRegistered() {
        return userRegistered;
    }

    public boolean isLogPayEnabled() {
        return logPayEnabled;
    }

    public boolean isMnoBilling() {
        return mnoBilling;
    }

    /** Mobile billing needs a priced ticket and a ready SIM. */
    public boolean isMnoAllowed(Activity activity, String price) {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return PriceInquiry.isValidPrice(price) && telephony != null
                && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** Credit card direct payment needs a priced ticket. */
    public boolean isCcdAllowed(Activity activity, String price) {
        return PriceInquiry.isValidPrice(price);
    }

    public boolean isNumberRegistered() {
        return StringUtils.isNotEmpty(PrefsHelper.getPreferences().getString("REG_MOB", ""));
    }

    /** Date only for tickets whose valid-from is a date (date mode 1), else date and time. */
    public boolean useDateTimeFormat() {
        return FragmentNavigator.getSelection().getDateMode() != 1;
    }

    /** Without an AGB text for the ticket's AGB type there is nothing to confirm. */
    public boolean shouldStoreAgb(Activity activity) {
        return AppConfig.getInstance(activity).getAgbInfo(FragmentNavigator.getSelection().getAgbType()).getLinkText().isEmpty();
    }

    /** Favourites belong to a logged-in user. */
    @Override
    public boolean isFavoritHidden(Activity activity) {
        return !DatabaseHelper.getInstance(activity).isLoggedIn();
    }

    public static final class Builder {
        private Integer kvp;
        private Boolean logPayEnabled;
        private Boolean paymentTypeSet;
        private Boolean mnoBilling;

        public Builder kvp(int kvp) {
            this.kvp = kvp;
            return this;
        }

        public Builder logPayEnabled(boolean logPayEnabled) {
            this.logPayEnabled = logPayEnabled;
            return this;
        }

        public Builder paymentTypeSet(boolean paymentTypeSet) {
            this.paymentTypeSet = paymentTypeSet;
            return this;
        }

        public Builder mnoBilling(boolean mnoBilling) {
            this.mnoBilling = mnoBilling;
            return this;
        }

        public ProduktReadyState build() {
            return applyTo(new ProduktReadyState());
        }

        /** Sets the values given to this builder; with a KVP it also reads the login. */
        public ProduktReadyState applyTo(ProduktReadyState state) {
            if (kvp != null) {
                state.userRegistered = DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).isLoggedIn();
            }
            if (logPayEnabled != null) {
                state.logPayEnabled = logPayEnabled;
            }
            if (mnoBilling != null) {
                state.mnoBilling = mnoBilling;
            }
            return state;
        }
    }
}
