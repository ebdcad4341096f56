package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The entry without a screen runs the connector's start function and returns the connector.
 */
public class ShellHiddenActivityTest extends JobTestSupport {

    private ExternalConnector run(int startFunction) throws Exception {
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(startFunction);
        final HTDHiddenActivity activity = Robolectric.buildActivity(HTDHiddenActivity.class,
                new Intent().putExtra("EXTERNAL_CONNECTOR", connector)).setup().get();
        await(activity::isFinishing);
        ExternalConnector result = (ExternalConnector) shadowOf(activity).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
        assertEquals(result.getResult(), shadowOf(activity).getResultCode());
        return result;
    }

    @Test
    public void wipe_keepsRegionAndStructureVersionOnly() throws Exception {
        SharedPreferences prefs = PrefsHelper.getPreferences();
        prefs.edit().putInt("ACTIVE_KVP", 3).putString("TARIF_STRUKTUR_VERSION", "7").putString("STORED_PIN", "1234").commit();

        assertEquals(1, run(80).getResult());
        assertEquals(3, prefs.getInt("ACTIVE_KVP", -1));
        assertEquals("7", prefs.getString("TARIF_STRUKTUR_VERSION", ""));
        assertEquals("", prefs.getString("STORED_PIN", ""));
    }

    private KvpRecord2 favorite(int type, String name) {
        KvpRecord2 record = new KvpRecord2.KvpRecordBuilder().withType(type).withKvpId(3).withDisplayName(name)
                .withDescription("").withVersion("1").withCreationDate(1L).build();
        record.setXmlData("<x/>");
        db.addFavorite(record);
        return record;
    }

    @Test
    public void favoritesSync_returnsTheTicketFavorites() throws Exception {
        KvpRecord2 ticket = favorite(1, "Einzelticket#A");
        favorite(4, "Dom");
        int id = db.getFavoriteId(ticket);

        ExternalConnector result = run(60);
        assertEquals(1, result.getResult());
        assertEquals(Collections.singletonMap(id, "Einzelticket"), result.getFavoriten());
    }
}
