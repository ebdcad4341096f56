package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.hsm.DepartureConfig;

import org.json.JSONObject;

/**
 * Place input of the journey planner: the departure settings plus the hints for place and POI,
 * the localize button (visible) and the type button (strict).
 */
public class VbaConfig extends DepartureConfig {

	private String city;
	private String district;
	private boolean visible;
	private boolean strict;

	private VbaConfig(JSONObject o) {
		super(o);
		city = o.optString("city");
		district = o.optString("district");
		visible = o.optBoolean("visible", true);
		strict = o.optBoolean("strict");
	}

	public static VbaConfig fromJson(JSONObject o) {
		return new VbaConfig(o);
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isStrict() {
		return strict;
	}
}
