/*
 * Checks that brand data which is not JSON leaves an empty configuration: each getter gives null,
 * an empty list or array, or an empty string instead of failing.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.JobTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UtilConfigTest {

    @Test
    public void unreadableDataGivesAnEmptyConfiguration() throws Exception {
        // The database is reset before load, so no data from an earlier test is left in it.
        JobTestSupport.freshDatabase();
        AppConfig config = AppConfig.load(RuntimeEnvironment.getApplication());
        config.setBrandData("no json");

        assertNull(config.getScreen());
        assertEquals(0, config.getTariffEntries(0).size());
        assertEquals(0, config.getScreen2Items().size());
        assertEquals(0, config.getDepartureConfigs().length);
        assertEquals("", config.getTariffVersion());
    }
}
