/*
 * Checks that GSTActivity is resolved for NFC tech-discovery intents. Started with such an intent
 * carrying a mock tag, it talks to a simulated card and returns PAN, TSI and receipt. Through
 * @Config, the Card shadow replaces IsoDep.transceive for both tests, and its static application
 * field decides whether the selection command the activity sends is answered. present() builds the
 * tag and intent and runs the activity through setup(), so the card exchange has happened before
 * the assertions read the result or the screen. Each test sets Card.application before calling
 * present(), because the static value outlives a test.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.TextView;

import de.norlalin.htd.android.lib.gst.GSTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the system starts GSTActivity when a card is held to the phone (the manifest's NFC filter); it reads
 * PAN, TSI and receipt from the card and returns them; a card of another application is not read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobCoreGstTest.Card.class)
public class JobCoreGstTest {

    /**
     * The card's answer is built from PAN, END and TSI in this order: 20, 8 and 18 hex characters,
     * with four zero characters between END and TSI; the first test expects PAN and TSI back from
     * that layout.
     */
    private static final String PAN = "6280830000001234567F", END = "20301231", TSI = "000000000000000042";

    /**
     * Stand-in for the card (a device): answers the selection of its application and signs the hash it gets with
     * its receipt (the first 10 bytes of the SHA-256 of the command data); "application" says which one it has.
     */
    @Implements(IsoDep.class)
    public static class Card extends ShadowIsoDep {
        /**
         * Static, so the test methods and the shadow Robolectric creates share one value; only
         * this default value lets the signing branch answer.
         */
        static String application = "A0000005282E";

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            // Commands are matched in hex form; a selection is answered only when it carries
            // exactly this field's value, and every other command except the signing one gets the
            // fixed answer at the end.
            String apdu = GSTActivity.bytesToHex(command);
            if (apdu.equals("00A4040006" + application + "00")) {
                return GSTActivity.hexToBytes("6F128409A0000005282E010100A5059F7D0201009000");
            }
            if (apdu.startsWith("80FA0000") && application.equals("A0000005282E")) {
                try {
                    // The receipt covers the command bytes from index 5 up to but excluding the
                    // last byte and keeps 10 of the 32 digest bytes, which become the 20 hex
                    // characters the first test checks.
                    byte[] receipt = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                            .digest(Arrays.copyOfRange(command, 5, command.length - 1)), 10);
                    return GSTActivity.hexToBytes(PAN + END + "0000" + TSI + GSTActivity.bytesToHex(receipt) + "9000");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return GSTActivity.hexToBytes("6A82");
        }
    }

    private GSTActivity present() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // createMockTag is reached by reflection; the tag gets a 4-byte id, one technology entry
        // with an empty extras bundle and 1 as its long argument.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 1L));
        Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // setup() takes the activity through create, start, resume and visible, so it has already
        // handled the tag when this returns.
        return Robolectric.buildActivity(GSTActivity.class, discovered).setup().get();
    }

    @Test
    public void cardDiscovered_startsGst_whichReturnsItsData() {
        // Passes if any activity that accepts the bare tech-discovered action ends in
        // .gst.GSTActivity, which checks the manifest filter by the end of the class name only.
        boolean filtered = false;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED), 0)) {
            filtered |= info.activityInfo.name.endsWith(".gst.GSTActivity");
        }
        assertTrue(filtered);

        // Set explicitly because the other test may have run first and left a different id in the
        // static field.
        Card.application = "A0000005282E";
        GSTActivity gst = present();
        assertTrue(gst.isFinishing());
        assertEquals(1, shadowOf(gst).getResultCode());
        Intent result = shadowOf(gst).getResultIntent();
        assertEquals(PAN, result.getStringExtra("PAN"));
        // The returned TSI is the card's TSI followed by a fixed suffix the activity appends.
        assertEquals(TSI + "0100000100000D", result.getStringExtra("TSI"));
        assertEquals(20, result.getStringExtra("TxnReceipt").length());
        assertEquals(PAN, ((TextView) gst.findViewById(R.id.tvPAN)).getText().toString());
    }

    @Test
    public void cardOfAnotherApplication_isNotRead() {
        Card.application = "A000000003";
        GSTActivity gst = present();
        // With no matching selection answer, the activity neither finishes nor fills in the PAN
        // view.
        assertFalse(gst.isFinishing());
        assertEquals("", ((TextView) gst.findViewById(R.id.tvPAN)).getText().toString());
    }
}

