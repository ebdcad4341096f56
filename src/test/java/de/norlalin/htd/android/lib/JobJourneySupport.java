package de.norlalin.htd.android.lib;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the journey job tests share: the journey planner or departure monitor opened from the main menu, a place
 * or stop typed into the stop input and its autocomplete run.
 */
public abstract class JobJourneySupport extends JobTestSupport {

	private final AtomicInteger running = new AtomicInteger();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** Counts the app's AsyncTasks (run one at a time, as AsyncTask.execute does), for settle(). */
	@Before
	public void countTasks() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			worker.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	/** As JobTestSupport's, but waits for every started task: a pool's counts miss a task being handed over. */
	@Override
	protected void settle() throws InterruptedException {
		for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	/** Leaves the screen, so a departure list's 30 s refresh timer (a real Timer) stops with it. */
	@After
	public void leave() throws Exception {
		if (host != null) {
			go(R.id.btn_Home);
		}
		worker.shutdown();
	}

	/** From the main menu through "Verbindungsauskunft" to btn_auskunft_vba or btn_auskunft_hsm. */
	void open(int button) throws Exception {
		if (!(shown() instanceof MainMenuFragment)) {
			go(R.id.btn_Home);
		}
		clickText(host.getString(R.string.menu_VBA));
		click(button);
	}

	/** Types into the stop input and lets the autocomplete wait run out; the number of rows listed. */
	int search(String typed) throws InterruptedException {
		type(R.id.inputOrt, typed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		return ((RecyclerView) view(R.id.point_listview)).getAdapter().getItemCount();
	}

	/** Journey planner: start "Lind Haupt" (one stop), destination the place "Birk" (two stops, Bahnhof picked). */
	void enterStartAndDestination() throws Exception {
		open(R.id.btn_auskunft_vba);
		click(R.id.vba_start_edittext);
		search("Lind Haupt");
		clickText("Hauptbahnhof");
		click(R.id.vba_destination_edittext);
		search("Birk");
		clickText("Birkhausen ");
		clickText("Bahnhof");
	}

	/** Departure monitor: the stop "Lind Mark" (Lindenau Marktplatz). */
	void enterStop() throws Exception {
		open(R.id.btn_auskunft_hsm);
		click(R.id.hsm_start_edittext);
		search("Lind Mark");
		clickText("Marktplatz");
	}
}
