package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.dbobj.Point;

import org.json.JSONObject;

/**
 * Place input of the departure monitor: search area (settings), hints of the input fields and the
 * input modes. Read from one JSON object of the region configuration.
 */
public class DepartureConfig {

	private HsmConfig settings;
	private String code;
	private String label;
	private String street;
	private boolean cached;
	private boolean partial;
	private Point point = new Point();

	protected DepartureConfig(JSONObject o) {
		settings = new HsmConfig(o.optInt("pv"), o.optInt("flags"), o.optString("ef1"), o.optString("ef2"));
		code = o.optString("code");
		label = o.optString("label");
		street = o.optString("street");
		cached = o.optBoolean("cached");
		partial = o.optBoolean("partial");
		point.setOrtText(o.optString("ort"));
	}

	public static DepartureConfig fromJson(JSONObject o) {
		return new DepartureConfig(o);
	}

	public HsmConfig getSettings() {
		return settings;
	}

	public String getCode() {
		return code;
	}

	public Point getPoint() {
		return point;
	}

	public String getLabel() {
		return label;
	}

	public boolean isCached() {
		return cached;
	}

	public String getStreet() {
		return street;
	}

	public boolean isPartial() {
		return partial;
	}
}
