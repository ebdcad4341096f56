/*
 * Shows a splash screen while app data is refreshed, then returns to the caller with a result.
 * onCreate reads the minimum display time and an optional initial organisation from the intent,
 * sets the active organisation ID and starts the data and region updates. Each finished update
 * calls onDataUpdateDone, which advances the progress bar. Once the count reaches updateTotal, it
 * waits out the minimum time and finishes. onError either counts the failure as done when offline
 * or shows a dialog whose dismissal finishes the screen.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.messages.PushTopicManager;
import de.norlalin.htd.android.lib.update.DataUpdater;
import de.norlalin.htd.android.lib.update.RegionUpdater;
import de.norlalin.htd.android.lib.update.UpdateCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.NetworkUtil;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.VersionInfo;

import java.util.Date;

/**
 * Startbildschirm, der die Daten aktualisiert und danach zum Aufrufer zurückkehrt.
 */
public class SplashActivity extends BaseActivity implements UpdateCallback
{
	/**
	 * Number of completion callbacks needed before finishing; it is also the progress bar's
	 * maximum.
	 */
	private int updateTotal = 0;
	private int updatedCount = 0;
	private ProgressBar progressBar = null;
	private ImageView backgroundImage = null;
	private Dialog errorDialog = null;
	private DataUpdater updater = null;

	/**
	 * Set in onStart; waitAndFinish keeps the splash until minSplashMillis after this moment.
	 */
	private long startTimeMillis = 0;
	private long minSplashMillis = 0;
	private TextView versionText;
    /**
     * Organisation ID passed through the intent; -1 means none was given.
     */
    private int initialKvp = -1;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        AppConfig2.init(this);
        readIntentExtras(getIntent().getExtras());


        // mark subscriptions to topics
        PushTopicManager.getInstance().subscribeTopics();

        if (Build.VERSION.SDK_INT >= 21) {
            // Override window to prevent drawing behind status bar
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig2.getStatusBarColor(this));
        }

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash);

		backgroundImage = (ImageView) this.findViewById(R.id.imageBackground);
		progressBar = (ProgressBar) this.findViewById(R.id.progressLoading);
		versionText = (TextView) this.findViewById(R.id.tv_version);
		String versionNumber=VersionInfo.getInstance(this).getVersionText();
		versionText.setText(versionNumber);
		if(!ServerUrls.isProductionServer()){
			versionText.setTextColor(0xFFFF0000);
		}


		if (FragmentNavigator.getDrawable() != null) {
					backgroundImage.setImageDrawable(FragmentNavigator.getDrawable());
		}

		progressBar.setProgress(0);
        // Set current active KVP from prefs
        int kvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);

        // A stored ACTIVE_KVP wins, and only when none is stored is the intent value used and
        // saved. For example, no stored value and extra 7 give org ID 7, which is then persisted;
        // a stored 3 ignores the extra.
        AppVersion.setOrgId(kvp==-1 ? initialKvp : kvp); // initialKvp (-1 by default)!
        if (kvp == -1 && initialKvp != -1) {
            PrefsHelper.setActiveKvp(this, initialKvp);
        }


		Display display = getWindowManager().getDefaultDisplay();

		updater = new DataUpdater(this, this);
		updateTotal = 5;
		updater.setForceUpdate(false);
		updater.setShowProgress(false);
		updater.updateAll();
		updater.startUpdate(AppVersion.getOrgId(), 0, false);
		RegionUpdater regionUpdater = new RegionUpdater(this, display, this, false, true);
		regionUpdater.update(AppVersion.getOrgId(),false);

		progressBar.setMax(updateTotal);
	}
	
	private void readIntentExtras(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The extra is given in seconds: 3 becomes 3000 ms, and a missing key yields 0, which
			// means no minimum wait.
			minSplashMillis = extras.getInt("minSplashTime");
			minSplashMillis = minSplashMillis * 1000;
			if (extras.containsKey("setInitialKvp")) {
				initialKvp = extras.getInt("setInitialKvp");
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		startTimeMillis = new Date().getTime();
	}

	private void waitAndFinish() {
		AppLog.info("SplashActivity", "returnToCaller");
		long now = new Date().getTime();
		// Blocks the calling thread in 100 ms steps and advances now by the step instead of
		// rereading the clock. For example, start 1000, minimum 3000 and now 2500 loop 15 times,
		// until now reaches 4000.
		while (startTimeMillis + minSplashMillis > now) {
			try {
				Thread.sleep(100);
				now += 100;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		setResult(1, new Intent());
		finish();
	}

	@Override
	public void onDataUpdateDone() {
		AppLog.info("SplashActivity", "onDataUpdateDone");

		updatedCount++;

		progressBar.setProgress(updatedCount);

		AppLog.info("SplashActivity", "updateCount = " + updateTotal);
		AppLog.info("SplashActivity", "updated = " + updatedCount);
		// finish, if all data has been updated (or error dialog has been
		// canceled)
		if (updateTotal <= updatedCount) {
			waitAndFinish();
		}
	}

    @Override
    public void onError(final String service) {
        AppLog.info("SplashActivity", "onDataUpdateFailed");

        // errorDialog is never reset here, so only the first error while online shows a dialog,
        // and later errors are neither shown nor counted. Dismissing that dialog finishes the
        // screen whatever updates remain.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            // Wenn wir keine Netzwerkverbindung haben,
            // ignorieren wir einfach den Fehler und machen weiter:
            onDataUpdateDone();
        } else if (errorDialog == null) {
            try {

                errorDialog = DialogFactory.ErrorDialogs.showErrorDialog(
                        new ErrorDialogModel.ErrorDialogBuilder()
                                .setContext(this)
                                .setTitle("generic.DownloadProzess")
                                .setMessage(service)
                                .setListener(new EmptyDialogListener(){
                                    @Override
                                    public void onDismiss() {
                                        waitAndFinish();
                                    }
                                })
                                .build()
                );

            } catch (Exception ex) {
                // activity evtl. zerstoert
            }
        }
    }
}
