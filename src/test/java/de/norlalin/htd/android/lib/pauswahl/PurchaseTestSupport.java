/*
 * Loads one fixed tariff into the app configuration for the purchase tests, after pointing
 * AppContext at the Robolectric application.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;

import org.robolectric.RuntimeEnvironment;

/**
 * A small region tariff for the purchase tests: 2 areas (B with 2 price levels and 2 travel points),
 * products with different valid-from modes and service flags, 2 user types, 2 comforts, 2 qualities.
 */
final class PurchaseTestSupport {

    /**
     * The tariff holds six lists, one per selection level, in the order of the six screen titles.
     * The multi value is the plural label, shown in the selection test as Erwachsene for two
     * adults.
     */
    static final String CONFIG = "{\"version\":\"1.2.0\",\"tariff\":["
            + "[{\"id\":2000,\"name\":\"Verbund\"}],"
            + "[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\",\"count\":2,\"prices\":2}],"
            + "[{\"id\":1,\"name\":\"Einzel\",\"vfd\":0},{\"id\":2,\"name\":\"Tag\",\"vfd\":3},"
            + "{\"id\":3,\"name\":\"Monat\",\"vfd\":4},{\"id\":4,\"name\":\"Strecke\",\"service\":19},"
            + "{\"id\":5,\"name\":\"Text\",\"service\":3},{\"id\":6,\"name\":\"Gruppe\",\"service\":4}],"
            + "[{\"id\":1,\"name\":\"Erwachsener\",\"multi\":\"Erwachsene\"},{\"id\":2,\"name\":\"Kind\",\"multi\":\"Kinder\"}],"
            + "[{\"id\":1,\"name\":\"2. Klasse\"},{\"id\":2,\"name\":\"1. Klasse\"}],"
            + "[{\"id\":1,\"name\":\"Standard\"},{\"id\":2,\"name\":\"Plus\"}]],"
            + "\"screenTitles\":[[\"Tarif\",\"Preisstufe\",\"Ticket\",\"Fahrgäste\",\"Klasse\",\"Qualität\"]]}";

    private PurchaseTestSupport() {
    }

    static void loadTariff() {
        // Both calls use the same Robolectric application, so the configuration the tests read is
        // the one set here.
        AppContext.setContext(RuntimeEnvironment.getApplication());
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setBrandData(CONFIG);
    }
}
