package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.os.Looper;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * DataUpdater and RegionUpdater download through the stand-in server, store what AppState parsed, and call back once
 * per job.
 */
@RunWith(RobolectricTestRunner.class)
public class StateUpdaterTest implements UpdateCallback {

	private static final String DOCUMENT = "{\"version\":\"1.0.0\",\"title\":\"Nord\"}";

	private final List<String> results = new ArrayList<>();
	private StandInServer server;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		Field field = DatabaseHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		if (field.get(null) != null) {
			((DatabaseHelper) field.get(null)).close();
			field.set(null, null);
		}
		AppContext.setContext(RuntimeEnvironment.getApplication());
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		server = StandInServer.start(0);
		ServerUrls.storeServerUrl(server.getUrl());
		server.register("generic.DownloadProzess", r -> "1.0.0".equals(((Element) r.data.getFirstChild()).getAttribute("version")) ? ""
				: "<version>1.0.0</version><tarifStrukturVersion>7</tarifStrukturVersion><data>" + StandInServer.escape(DOCUMENT) + "</data>");
		server.register("generic.ListOrganisationProzess",
				r -> "<listOrganisation><organisation id=\"3\" name=\"Nordverbund\"/></listOrganisation>");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Override
	public void onDataUpdateDone() {
		results.add("done");
	}

	@Override
	public void onError(String message) {
		results.add(message);
	}

	private void await(int count) throws InterruptedException {
		for (int i = 0; i < 200 && results.size() < count; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, results.size());
	}

	@Test
	public void splashUpdates_giveFiveCallbacks_andStoreListDocumentAndStructureVersion() throws Exception {
		AppVersion.setOrgId(3);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataUpdater updater = new DataUpdater(activity, this);
		updater.setShowProgress(false);
		updater.updateAll();
		updater.startUpdate(3, 0, false);
		new RegionUpdater(activity, null, this, false, true).update(3, false);
		await(5);

		assertEquals("[done, done, done, done, done]", results.toString());
		assertEquals(DOCUMENT, db.getKvp(3).getData());
		assertEquals("Nordverbund", db.getKvp(3).getName());
		assertEquals("7", PrefsHelper.getPreferences().getString("TARIF_STRUKTUR_VERSION", ""));
	}

	@Test
	public void downloadRegion_activatesItAndTellsTheListener_anErrorReachesTheCallback() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<RegionUpdater.UpdateEvent> events = new ArrayList<>();
		RegionUpdater updater = new RegionUpdater(activity, null, this, false, false);
		updater.setListener(events::add);
		updater.setEvent(RegionUpdater.UpdateEvent.REGION_CHANGED);
		updater.downloadRegion(3);
		await(1);
		assertEquals("[REGION_CHANGED]", events.toString());
		assertEquals(3, AppVersion.getOrgId());
		assertEquals(3, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));

		server.register("generic.DownloadProzess", r -> {
			throw new StandInServer.Failure(1, "kaputt");
		});
		new DataUpdater(activity, this).startUpdate(3, 0, true);
		await(2);
		assertEquals("kaputt", results.get(1));
	}
}
