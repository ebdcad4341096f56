package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupItems;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dialog results reach the caller's listener: OK and yes run the follow-up step, cancel runs none.
 */
@RunWith(RobolectricTestRunner.class)
public class DlgDialogTest {

    private AppCompatActivity activity;
    private final List<String> calls = new ArrayList<>();

    /** Overrides only onDismiss, as most callers do. */
    private final EmptyDialogListener followUp = new EmptyDialogListener() {
        @Override
        public void onDismiss() {
            calls.add("follow-up");
        }
    };

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        AnalyticsHub.init(activity);
    }

    private void click(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okOfAnErrorDialogRunsTheFollowUp() {
        DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                .setContext(activity)
                .setTitle("generic.DownloadProzess")
                .setMessage("")
                .setButtonText("Fehler")
                .setListener(followUp)
                .build());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[follow-up]", calls.toString());
    }

    @Test
    public void confirmDialogRunsTheFollowUpOnYesOnly() {
        DialogFactory.MessageDialogs.showDeleteDataDialog(activity, followUp);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[]", calls.toString());

        DialogFactory.MessageDialogs.showDeleteDataDialog(activity, followUp);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[follow-up]", calls.toString());
    }

    @Test
    public void entitlementDialogKeepsConfirmAndDismissApart() {
        EmptyDialogListener listener = new EmptyDialogListener() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }
        };
        DialogFactory.ConfirmDialogs.showEntitlementDialog(activity, "EXPIRING", listener);
        click(DialogInterface.BUTTON_POSITIVE);
        DialogFactory.ConfirmDialogs.showEntitlementDialog(activity, "EXPIRING", listener);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[confirm, dismiss]", calls.toString());
    }

    @Test
    public void listPopupReportsTheChosenItem() {
        Map<String, String> questions = new LinkedHashMap<>();
        questions.put("BF_1", "Name des Haustiers");
        questions.put("BF_2", "Geburtsort");
        DialogFactory.ListPopupDialogs.showListPopup(activity, ListPopupItems.fromMap(questions), new PopupItemListener() {
            @Override
            public void onItemSelected(String id, String title) {
                calls.add(id + "=" + title);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        list.getChildAt(1).performClick();
        assertEquals("[BF_2=Geburtsort]", calls.toString());
    }
}
