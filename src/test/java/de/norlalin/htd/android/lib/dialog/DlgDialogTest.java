/*
 * Shows the delete-data confirmation from DialogFactory on a Robolectric activity, clicks one of
 * its buttons and records every listener call in a shared list. The negative button leaves the
 * list empty and the positive button adds exactly one entry, so the listener's onDismiss is the
 * step that runs on yes only.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dialog results reach the caller's listener: OK and yes run the follow-up step, cancel runs none.
 */
@RunWith(RobolectricTestRunner.class)
public class DlgDialogTest {

    private AppCompatActivity activity;
    /**
     * Calls collect across both dialogs in the same test, so the final assertion expects one entry
     * in total.
     */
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
        // The theme is set before setup runs onCreate, because appcompat dialogs need an AppCompat
        // theme on the activity.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        AnalyticsHub.init(activity);
    }

    /**
     * Idling before the click lets the dialog finish showing. Idling after it runs the callbacks
     * posted to the main looper before the test asserts.
     */
    private void click(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
}
