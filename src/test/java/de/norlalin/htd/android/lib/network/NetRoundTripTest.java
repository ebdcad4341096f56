package de.norlalin.htd.android.lib.network;

import android.os.Looper;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A request built by the app's own classes reaches the stand-in on 127.0.0.1 and its answer is read back
 * through AppState.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRoundTripTest {

	private StandInServer server;
	private final List<String> results = new ArrayList<>();

	private final NetworkCallback callback = new NetworkCallback() {
		@Override
		public void onResult(String processName) {
			results.add(processName);
		}

		@Override
		public void onProgress(String processName) {
		}

		@Override
		public void hideProgress() {
		}
	};

	@Before
	public void setUp() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		server = StandInServer.start(0);
		ServerUrls.storeServerUrl(server.getUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void awaitResult() throws InterruptedException {
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void answerIsReadThroughAppState() throws Exception {
		server.register("generic.ListOrganisationProzess", r -> "<listOrganisation><organisation id=\"7\" name=\"Region "
				+ r.data.getTextContent() + "\"/></listOrganisation>");

		HttpRequestStarter.start(RequestFactory.createOrgListRequest(callback, null).setData("<search>Köln</search>").build());
		awaitResult();

		assertEquals("generic.ListOrganisationProzess", results.get(0));
		assertEquals("", AppState.getLastError());
		assertEquals("Region Köln", AppState.getSearchResult().get(0).getName());
		assertEquals(7, AppState.getSearchResult().get(0).getOrgId());
	}

	@Test
	public void errorReplyIsReadThroughAppState() throws Exception {
		server.register("generic.ListOrganisationProzess", r -> {
			throw new StandInServer.Failure(3, "Keine Region zu " + r.data.getTextContent());
		});

		HttpRequestStarter.start(RequestFactory.createOrgListRequest(callback, null).setData("<search>Köln</search>").build());
		awaitResult();

		assertEquals("generic.ListOrganisationProzess", results.get(0));
		assertEquals("Keine Region zu Köln", AppState.getLastError());
		assertEquals(3, AppState.getStatusMessage().getCode());
	}
}
