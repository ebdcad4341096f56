package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.client.dao.EntityBase;
import de.norlalin.htd.android.lib.util.JsonUtil;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Screen2Entry extends EntityBase {

	/** Die Werte der einzelnen Filter */
	private long[] 	filterValues = null;
	/** Die Werte der nächsten Parameter */
	private int[] 	nextParamValues = null;
	
	/**
	 * Erstellt ein Entry aus einem JSONObject
	 * @param id
	 * @param data
	 * @return Entry des Screen 2
	 */
	public static Screen2Entry fromJson(int id, JSONObject data){
		// Filter values sit in the fixed order ts, area, time, user, comf, qual (indices 0 to 5),
		// with -1 passed as the default. Only a JSONException is caught, giving an entry with its
		// id and filters, no title and no next params. A "pos" outside 1..length throws
		// ArrayIndexOutOfBoundsException to the caller.
		Screen2Entry entry = null;
		try {
			entry = new Screen2Entry();
        	entry.id = id;
			
        	// Filter erstellen
        	long[] filterValues = new long[] {
        		JsonUtil.getNestedLong(data, "filter", "ts", -1),
        		JsonUtil.getNestedLong(data, "filter", "area", -1),
        		JsonUtil.getNestedLong(data, "filter", "time", -1),
        		JsonUtil.getNestedLong(data, "filter", "user", -1),
        		JsonUtil.getNestedLong(data, "filter", "comf", -1),
        		JsonUtil.getNestedLong(data, "filter", "qual", -1)
        	};
        	entry.filterValues = filterValues;
        	
        	// NextParams erstellen
        	JSONObject nextParamJSONObj = data.getJSONObject("nextparam");
        	JSONArray nextParamArray = nextParamJSONObj.getJSONArray("param");
        	int[] nextParamValues = new int[nextParamArray.length()];
        	for(int j = 0; j < nextParamArray.length(); j++) {
        		JSONObject nextParam = nextParamArray.getJSONObject(j);
        		// "pos" is 1-based, and the value is parsed from a string.
        		nextParamValues[nextParam.getInt("pos") - 1] = PrefsHelper.parseInt(
        				nextParam.getString("value"));
        	}
        	
        	// Entry setzen
        	entry.title = data.getString("title");
        	entry.nextParamValues = nextParamValues;
        	
		}catch (JSONException e) {
			e.printStackTrace();
			entry.nextParamValues = new int[0];
		}
		
		return entry;
	}
	
	public long[] getFilterValues() {
		return filterValues;
	}
	
	public int[] getNextParamValues() {
		return nextParamValues;
	}
	
	@Override
	public String toString() {
		// Needs both arrays to be non-null.
		String rst = "ID: " + id + " / ";
		rst += "Title: " + title + " / ";
		rst += "Filter: ";
		rst += "[";
		for(int i = 0; i < filterValues.length; i++) {
			rst += filterValues[i] + ", ";
		}
		rst += "] / ";
		rst += "NextParams: ";
		rst += "[";
		for(int i = 0; i < nextParamValues.length; i++) {
			rst += nextParamValues[i] + ", ";
		}
		rst += "]";
		return rst;
	}
}
