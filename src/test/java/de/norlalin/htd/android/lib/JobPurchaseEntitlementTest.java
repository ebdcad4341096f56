/*
 * Walks one YoungTicketPLUS proof from missing to uploaded, in check and deleted, logged in as
 * USER. After the host is recreated, tapping upload with nothing attached asks for a file. A
 * three-byte file in the app's files directory is then returned as the result of the activity the
 * attach button started, and uploaded. Choosing the product again shows the in-check dialog, from
 * which the proof is deleted.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: YoungTicketPLUS asks the entitlement status first; a missing proof is attached and uploaded, is then in
 * check, and can be deleted.
 */
public class JobPurchaseEntitlementTest extends JobTestSupport {

    @Test
    public void missingProofUploadedCheckedDeleted() throws Exception {
        startApp();
        login(USER, PIN);
        choose("YoungTicketPLUS");
        // turned: the host is made anew and still asks for the missing proof
        host = controller.recreate().get();
        assertTrue(shown() instanceof EntitlementFragment);
        assertEquals(host.getString(R.string.ent_hint_missing), ((TextView) view(R.id.ent_hint)).getText().toString());
        click(R.id.btn_ent_upload);
        assertTrue(dialogText().contains(host.getString(R.string.ent_please_attach_file)));
        click(android.R.id.button1);

        // The content does not matter; only the file name ausweis.jpg reappears in the messages.
        File proof = new File(host.getFilesDir(), "ausweis.jpg");
        try (FileOutputStream out = new FileOutputStream(proof)) {
            out.write(new byte[]{1, 2, 3});
        }
        click(R.id.btn_ent_attach);
        // Robolectric runs no picker, so the started intent is answered directly with RESULT_OK
        // and the file's URI.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(proof)));
        click(R.id.btn_ent_upload);
        assertTrue(dialogText().contains(host.getString(R.string.ent_upload_success_msg, "ausweis.jpg")));
        click(android.R.id.button1);

        clickText("YoungTicketPLUS");
        assertTrue(dialogText().contains(host.getString(R.string.ent_being_checked, "ausweis.jpg")));
        // The second button of the in-check dialog leads to a dialog whose first button confirms
        // the deletion.
        click(android.R.id.button2);
        click(android.R.id.button1);
        assertTrue(dialogText().contains(host.getString(R.string.ent_delete_success)));
        click(android.R.id.button1);
        // With the proof deleted, the product opens the entitlement screen again instead of the
        // in-check dialog.
        clickText("YoungTicketPLUS");
        assertTrue(shown() instanceof EntitlementFragment);
    }
}
