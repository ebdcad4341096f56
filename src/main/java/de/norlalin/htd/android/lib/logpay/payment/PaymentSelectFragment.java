/*
 * Lists the ways to go on toward a purchase (PIN login, registration, credit-card direct payment
 * and mobile billing) and opens the matching screen for the row that is tapped. onCreate reads
 * argument flags that decide which rows appear; fillOptions builds the list, and onFinished binds
 * it with a click handler that matches the tapped text against the same string resources. Mobile
 * billing goes through a number check screen whose listener closes that screen and then either
 * opens login with the number or opens a PIN request for it.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;

import java.util.ArrayList;

public class PaymentSelectFragment extends BaseFragment {
    private ListView optionList;
    private NetworkInfo networkInfo = null;
    /**
     * These defaults apply when no arguments are passed.
     */
    private boolean mnoAllowed = true;
    private boolean ccdAllowed = true;
    private boolean newLogPayEnabled = true;
    private boolean numberRegistered = false;
    private String serviceFeeMno = "unknown";
    private String currency = "EUR";
    private ArrayList<String> options = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getSerializable("networkInfo") != null)
                networkInfo = (NetworkInfo) args.getSerializable("networkInfo");

            mnoAllowed = args.getBoolean("isMnoAllowed", true);
            ccdAllowed = args.getBoolean("isCcdAllowed", true);
            newLogPayEnabled = args.getBoolean("isNewLogPayEnabled", true);
            numberRegistered = args.getBoolean("isNumberRegistered", false);
            // At API level 12 and below, the two-argument getString is not used, so missing values
            // are replaced by hand with the same defaults, unknown and EUR.
            if (Build.VERSION.SDK_INT <= 12) { // Android 3.1
                serviceFeeMno = args.getString("servicefee_mno");
                currency = args.getString("currency");
                serviceFeeMno = (serviceFeeMno == null ? serviceFeeMno = "unknown" : serviceFeeMno);
                currency = (currency == null ? currency = "EUR" : currency);
            } else {
                serviceFeeMno = args.getString("servicefee_mno", "unknown");
                currency = args.getString("currency", "EUR");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHeaderTitle(getString(R.string.frag_title_bez_waehlen));
        View view = inflater.inflate(R.layout.frag_list, container, false);
        optionList = view.findViewById(R.id.main_listview);
        // The list is built and bound while the view is being created, so it is ready before the
        // view is displayed.
        onFinished();

        return view;
    }

    private void onFinished() {
        fillOptions();
        String[] mStringArray = new String[options.size()];
        mStringArray = options.toArray(mStringArray);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.item_payment_option,
                R.id.txt_title,
                mStringArray) {
            @NonNull
            @Override
            public View getView(int position,
                                @Nullable View convertView,
                                @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final String item = getItem(position);
                // The powered-by image is kept only on the credit-card direct row, and only while
                // newLogPayEnabled is true; every other row hides it.
                if (!newLogPayEnabled || item != null && !item.equals(getString(R.string.lbl_kk_direct))) {
                    view.findViewById(R.id.image_powered).setVisibility(View.GONE);
                }
                return view;
            }
        };
        optionList.setAdapter(arrayAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view,
                                    int position,
                                    long id) {
                // Rows are identified by their displayed text, so these checks must use the same
                // string resources that fillOptions adds.
                final String selected = (String) adapterView.getItemAtPosition(position);
                if (selected.equals(getString(R.string.btn_login))) {
                    final LoginFragment fragment = LoginFragment.newInstance(new LoginArguments.Builder()
                            .setMsg(getString(R.string.msg_login_with_pin))
                            .setNavTo("back")
                            .build());
                    showFragment(fragment, true);
                } else if (selected.equals(getString(R.string.polish_command_registrieren))) {
                    final Navigator navigator = getNavigationHost();
                    if (navigator != null) {
                        // Registration is page 880: the LogPay registration or the registration
                        // web page.
                        navigator.setBackStackMode(880);
                    }
                } else if (selected.equals(getString(R.string.lbl_kk_direct))) {
                    // The credit-card direct payment (the one card payment the server offers)
                    // receives this fragment's own arguments unchanged.
                    final BaseFragment fragment = new CcDirectPaymentFragment();
                    fragment.setArguments(getArguments());
                    showFragment(fragment);
                } else if (selected.equals(getString(R.string.lbl_mobile_billing))) {
                    final CheckMobileNumberFragment checkMobileNumberFragment = new CheckMobileNumberFragment();
                    // Both callbacks first pop the number check screen through onBackPressed, then
                    // push the next screen.
                    checkMobileNumberFragment.setListener(new MobileBillingListener() {
                        @Override
                        public void onNumberLogin(String number) {
                            final ActivityCallback callback = getSystemHost();
                            if (callback != null) {
                                callback.onBackPressed();
                            }
                            loginWithNumber(number);
                        }

                        @Override
                        public void onMobileNumber(String number) {
                            final ActivityCallback callback = getSystemHost();
                            if (callback != null) {
                                callback.onBackPressed();
                            }
                            showMobileNumber(number);
                        }
                    });
                    showFragment(checkMobileNumberFragment);
                }
            }
        });
    }

    /**
     * Login and registration always appear. Credit-card direct appears once when newLogPayEnabled
     * or ccdAllowed is true, and mobile billing when mnoAllowed is true. Example: with all flags
     * false the list has two rows.
     */
    private void fillOptions() {
        options = new ArrayList<>();
        options.add(getString(R.string.btn_login));
        options.add(getString(R.string.polish_command_registrieren));

        if (newLogPayEnabled) {
            options.add(getString(R.string.lbl_kk_direct));
        } else if (ccdAllowed) {
            options.add(getString(R.string.lbl_kk_direct)); // CCD
        }
        if (mnoAllowed) {
            options.add(getString(R.string.lbl_mobile_billing));
        }

    }

    @Override
    public String getScreenName() {
        return "NewSelectPayment";
    }

    /**
     * Prefills the login with the checked number; after login the navigation goes back.
     */
    private void loginWithNumber(String number) {
        final LoginFragment fragment = LoginFragment.newInstance(new LoginArguments.Builder()
                .setMsg(getString(R.string.msg_login_with_pin))
                .setTel(number)
                .setNavTo("back")
                .build());
        showFragment(fragment, true);
    }

    /**
     * Passes the number to the PIN request screen under the key mobile_number.
     */
    private void showMobileNumber(String number) {
        Bundle args = new Bundle();
        args.putString("mobile_number", number);
        final RequestPinFragment requestPinFragment = new RequestPinFragment();
        requestPinFragment.setArguments(args);
        showFragment(requestPinFragment, true);
    }
}
