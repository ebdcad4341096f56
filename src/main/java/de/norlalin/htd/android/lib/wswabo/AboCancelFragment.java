/*
 * Shows a screen where the user confirms ending a subscription ticket, or changing it in the
 * change flow, and then sends the cancel request. The static factories put the ticket name and the
 * change-flow flag into the arguments. onCreate reads the name back, and isChangeFlow reads the
 * flag; both steer the texts and the later navigation. The terminate button stays disabled until
 * the AGB checkbox is ticked, and its click starts an HTTP process with this fragment as callback.
 * onResult then shows either an error dialog or a success message naming the first day of next
 * month.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.SpanParams;

import java.util.Calendar;

/**
 * Starts process: abo.CancelAboContractProcess
 */
public class AboCancelFragment extends BaseAboFragment implements NetworkCallback {

    /**
     * Read from the "aboTicketName" argument in onCreate. It stays null when the fragment has no
     * arguments, which the view setup tolerates through its empty check.
     */
    private String ticketName;

    /**
     * Fragment arguments are kept when the system recreates the fragment, so the name and flag
     * live there rather than in fields set by a constructor.
     */
    @NonNull
    public static AboCancelFragment newInstance(String name, boolean changeFlow) {
        Bundle args = new Bundle();
        args.putString("aboTicketName", name);
        args.putBoolean("changeFlow", changeFlow);
        AboCancelFragment fragment = new AboCancelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shorthand for the plain cancel flow: changeFlow is false, so the cancel texts and the return
     * to the menu are used.
     */
    @NonNull
    public static AboCancelFragment newInstanceForTicket(String name) {
        return newInstance(name, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.ticketName = getArguments().getString("aboTicketName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abo_cancel_subscription, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, so the title is applied again each time the fragment comes back to the
        // foreground.
        setHeaderTitle(getString(isChangeFlow() ? R.string.lbl_terminate_change : R.string.lbl_abo_terminate));
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final boolean changeFlow = isChangeFlow();

        final CheckBox acceptAgbCheckbox = (CheckBox)view.findViewById(R.id.cb_accept_agb);

        final Button terminateButton = (Button) view.findViewById(R.id.btn_terminate);
        // The listener below reacts only to changes, so the button's starting state has to be
        // copied from the checkbox here, for example when a checked state was restored.
        terminateButton.setEnabled(acceptAgbCheckbox.isChecked());
        terminateButton.setText(changeFlow ? R.string.lbl_abo_change : R.string.lbl_abo_terminate);

        TextView cancelHeader = (TextView) view.findViewById(R.id.cancel_header);
        cancelHeader.setText(changeFlow ? R.string.lbl_terminate_change : R.string.title_subs_selected);

        ImageView ticket_image = (ImageView) view.findViewById(R.id.ticket_image);
        TextView ticket_name = (TextView) view.findViewById(R.id.ticket_name);

        if (StringUtils.isNotEmpty(ticketName)) {
            ticket_name.setText(ticketName);
            // Only these four exact names get a specific image. Any other non-empty name is shown
            // with whatever image the layout provides.
            if (ticketName.equals("Ticket1000") || ticketName.equals("Ticket1000 9")) {
                ticket_image.setImageResource(R.drawable.ic_ticket1000);
            } else if (ticketName.equals("Ticket2000") || ticketName.equals("Ticket2000 9")) {
                ticket_image.setImageResource(R.drawable.ic_ticket2000);
            }
        }

        acceptAgbCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                terminateButton.setEnabled(isChecked);
            }
        });

        final BrandedTextView agbText = (BrandedTextView) view.findViewById(R.id.cancel_abo_text);

        // Combines the clickable-part string and the cancel message, chosen by flow, into one
        // styled text in the configured text color. Its link opens the AGB URL.
        ColorUtils.setSpannedText(agbText,
                new SpanParams.Builder()
                        .setText(getString(R.string.abo_wsw_agb_clickable_part))
                        .setHint(getContext().getString(changeFlow ? R.string.msg_cancel_subs_change : R.string.msg_cancel_subs))
                        .setColor(AppConfig2.getTextColor(getContext()))
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String link) {
                                Navigator navigator = getNavigationHost();
                                // Without a navigation host, the link click does nothing.
                                if (navigator != null) {
                                    navigator.openUrl(getString(R.string.abo_wsw_agb_url));
                                }
                            }
                        })
                        .build());

        terminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends no payload besides the device id. The outcome arrives through onResult on
                // this fragment.
                HttpRequestStarter.start(new RequestParams.RequestBuilder()
                        .setCallback(AboCancelFragment.this)
                        .setProcess("abo.CancelAboContractProcess")
                        .setDeviceId(DeviceIdentifier.getDeviceId())
                        .build());
            }
        });
    }

    @Override
    public String getScreenName() {
        return "AboCancelFragment";
    }

    /**
     * Returns the formatted first day of the following month for the success text. Calendar first
     * adds a month and clamps the day if needed, so 31 January becomes 28 or 29 February; then the
     * day is set to the month's minimum, 1. So 15 March gives 1 April, and 31 January gives 1
     * February.
     */
    @NonNull
    private String onFinished() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        return DateFormatter.formatDate(calendar);
    }

    @Override
    public void onResult(String process) {
        // Success is judged only by the shared last-error value in AppState. The process argument
        // only serves as the error dialog's title.
        final String errorMessage = AppState.getLastError();
        if (StringUtils.isEmpty(errorMessage)) {
            final String text = getString(R.string.msg_abo_cancel_done, onFinished());
            DialogFactory.MessageDialogs.showMessageDialog(getContext(), text, new EmptyDialogListener() {
                @Override
                public void onDismiss() {
                    // After the success dialog closes, the change flow continues with
                    // AboStartFragment.newInstance(true). The plain cancel flow goes through
                    // openNextScreen back to AboMenuFragment with the back stack cleared.
                    if (isChangeFlow()) {
                        showFragment(AboStartFragment.newInstance(true), true);
                    } else {
                        openNextScreen();
                    }
                }
            });
        }
        else {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setTitle(process)
                    .setMessage(errorMessage)
                    .build());
        }
    }

}
