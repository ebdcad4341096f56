package de.norlalin.htd.android.lib.hsm;

import org.json.JSONObject;

/**
 * Display profile of the departure monitor: simple mode shows one-line stop rows, and the time
 * buttons (arrival/departure) are offered only when the profile supports time.
 */
public class Profile {

	private final boolean simpleMode;
	private final boolean time;

	private Profile(JSONObject o) {
		simpleMode = o.optBoolean("simpleMode");
		time = o.optBoolean("time", true);
	}

	public static Profile fromJson(JSONObject o) {
		return new Profile(o);
	}

	public boolean isSimpleMode() {
		return simpleMode;
	}

	public boolean supportsTime() {
		return time;
	}
}
