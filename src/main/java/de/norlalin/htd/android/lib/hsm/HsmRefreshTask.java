/*
 * Timer task that moves the shared query date-time 30 seconds forward and makes its owning
 * HsmResultFragment reload without showing progress. setOwner must be called before the task is
 * scheduled.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Calendar;
import java.util.TimerTask;

public class HsmRefreshTask extends TimerTask{
	private HsmResultFragment owner = null;

	@Override
	public void run() {
		AppLog.info("HSMUpdateTimerTask","run()");
		Calendar date = AuskunftResponseHandler.getDateTime();
		// The handler's Calendar is changed in place and set back, e.g. 10:00:00 becomes 10:00:30.
		date.setTimeInMillis(date.getTimeInMillis() + 30000L);
		AuskunftResponseHandler.setDateTime(date);
		// Runs on the Timer thread, not the UI thread.
		owner.loadResults(AuskunftResponseHandler.getStart(), AuskunftResponseHandler.isArrivalMode(), AuskunftResponseHandler.getDateTime(), false);
	}
	public void setOwner(HsmResultFragment target){
		this.owner = target;
	}
}
