package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilConfigTest {

    static final String REGION = "{\"version\":\"1.2.0\",\"title\":\"Tickets\","
            + "\"brand\":{\"color\":\"#112233\"},"
            + "\"tariff\":[[{\"id\":2000,\"name\":\"VRR\",\"title\":\"VRR-Tarif\"},{\"id\":3000,\"name\":\"NRW\"}],"
            + "[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\",\"count\":2},{\"id\":3,\"name\":\"C\",\"prices\":4}],"
            + "[{\"id\":1,\"name\":\"Einzel\"},{\"id\":2,\"name\":\"Monat\",\"vfd\":4}]],"
            + "\"screen\":{\"title\":\"Start\",\"screenItem\":[{\"title\":\"Bus\",\"entry\":[{\"pos\":1,\"value\":2}]}]},"
            + "\"screen2\":[{\"title\":\"Einzel A\",\"filter\":{\"ts\":1,\"area\":1},\"nextparam\":{\"param\":[{\"pos\":1,\"value\":\"3\"}]},\"messageId\":1},"
            + "{\"title\":\"Monat B\",\"filter\":{\"ts\":1,\"area\":2,\"time\":2},\"nextparam\":{\"param\":[{\"pos\":1,\"value\":\"6\"},{\"pos\":2,\"value\":\"99\"}]},\"agbType\":2}],"
            + "\"topseller\":[{\"title\":\"Top\",\"filter\":{\"area\":4,\"qual\":1},\"nextparam\":{\"param\":[]}}],"
            + "\"messages\":[{\"id\":0,\"text\":\"Willkommen\"},{\"id\":1,\"text\":\"Gilt 90 Minuten\"}],"
            + "\"references\":{\"REFTYPE_SUPPORT\":\"http://support\"},"
            + "\"screenTitles\":[[\"Tarif\",\"Preisstufe\"],[\"NRW-Tarif\"]],\"local\":[{\"pv\":2000,\"flags\":16}]}";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.setContext(context);
        AppVersion.setOrgId(-1);
        Field db = DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }

    @Test
    public void activeRegionDataIsTheConfiguration() {
        DatabaseHelper.getInstance(context).saveKvpData(6013, "7", REGION);
        PrefsHelper.setActiveKvp(context, 6013);

        AppConfig config = AppConfig.load(context);
        AppConfig2.init(context);

        assertEquals("1.2.0", config.getTariffVersion());
        assertEquals("Tickets", config.getMainTitle());
        assertEquals(0xFF112233, AppConfig2.getBrandColor(context));
        assertEquals("Willkommen", PrefsHelper.getStartupMessage(context));
    }

    @Test
    public void tariffEntriesByCategoryAndFilterBit() {
        AppConfig config = AppConfig.load(context);
        config.setBrandData(REGION);

        TariffEntry area = config.getEntry(1, PrefsHelper.toInt(4L));
        assertEquals(3, area.id);
        assertEquals(4L, area.getValue());
        assertEquals(4, area.getPriceCount());
        assertEquals(2, config.getEntry(1, 1).getCount());
        assertNull(config.getEntry(1, 3));
        assertEquals(0, config.getTariffEntries(5).size());
        assertEquals("VRR-Tarif", AppConfig.getLabel(1L));
        assertEquals("NRW", AppConfig.getLabel(2L));
        assertEquals(4, AppConfig.toVfdType(2L));
        assertEquals(0, AppConfig.toVfdType(1L));
    }

    @Test
    public void screensTopsellersTextsAndReferences() {
        AppConfig config = AppConfig.load(context);
        config.setBrandData(REGION);

        assertArrayEquals(new int[]{2}, config.getScreen().getItems().get(0).getRefEntries());
        assertEquals("Monat B", config.getScreen2Items().get(1).getTitle());
        assertArrayEquals(new int[]{6, 99}, config.getScreen2Items().get(1).getNextParams());
        assertEquals(2, config.getScreen2Items().get(1).getFilter()[1]);
        assertEquals(4, config.getTopsellers().get(0).getFilterValues()[1]);
        assertEquals("Gilt 90 Minuten", AppConfig.getMessageText(config.getScreen2Items().get(0).getMessageId()));
        assertEquals("http://support", config.getReference("REFTYPE_SUPPORT"));
        assertEquals("NRW-Tarif", config.getScreenTitle(1, 0));
        assertEquals("Preisstufe", config.getScreenTitle(1, 1));
        assertEquals(2000, config.getLocalConfigs()[0].getPv());
        assertTrue(config.getLocalConfigs()[0].isFlagged());
    }

    @Test
    public void unreadableDataGivesAnEmptyConfiguration() {
        AppConfig config = AppConfig.load(context);
        config.setBrandData("no json");

        assertNull(config.getScreen());
        assertEquals(0, config.getTariffEntries(0).size());
        assertEquals(0, config.getScreen2Items().size());
        assertEquals(0, config.getDepartureConfigs().length);
        assertEquals("", config.getTariffVersion());
    }
}
