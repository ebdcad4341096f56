/*
 * A first-screen list row built from JSON: title, optional icon and color, and the ids of the
 * entries it refers to, ordered by their 1-based positions. fromJson parses and validates, and the
 * private constructor stores the values without change.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.ListItem;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenItem implements ListItem {
	/** Titel des Items */
	private String 		m_title = "";
	/** Icon für das Item */
	private String 		m_icon = "";	
	/** Farbe für das Item */
	private String 		m_color = "";
	/** Referenzeiten auf den Screen 2 */
	private int[] 		m_refEntries = null;
	
	/**
	 * Erstellt ein neues Item mit einem JSONObject
	 * @param data 
	 * @return Instanz der ScreenItem-Klasse
	 */
	public static ScreenItem fromJson(JSONObject data) {
		try {
			String icon  = null;
			String color = null;
		
			// The array length fixes the size; each entry lands at "pos" minus one. Example: pos 2
			// value 5 and pos 1 value 7 give {7,5}.
			JSONArray jsonEntryList = data.getJSONArray("entry");
			int[] entryIds = new int[jsonEntryList.length()];
			for(int i = 0; i < jsonEntryList.length(); i++) {
				JSONObject jsonEntry = jsonEntryList.getJSONObject(i);
				int pos = jsonEntry.getInt("pos") - 1;
				// Out-of-range positions are logged and skipped, leaving that slot 0; a repeated
				// position overwrites the earlier value.
				if(pos >= 0 && pos < entryIds.length)
					entryIds[pos] = jsonEntry.getInt("value");
				else 
					AppLog.error("Screen1Item", "Ungültige Position des Items: " + 
							jsonEntry.toString());
			}
			
			String title = data.getString("title");
			
			// Icon and color stay null when the key is missing or holds JSON null.
			if(!data.isNull("icon"))
				icon = data.getString("icon");
			
			if(!data.isNull("color"))
				color = data.getString("color");
			
			ScreenItem item = new ScreenItem(title, icon, color, entryIds);
			
			return item;
		}catch (Throwable t) {
			// Any failure, including checked JSON exceptions, is rethrown as is, without a wrapper
			// or a throws clause.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Konstruktor der Screen-Item-Klasse.
	 * @param title
	 * @param icon
	 * @param color
	 * @param refEntriesScreen2
	 */
	private ScreenItem(String title, String icon, String color,	int[] refEntriesScreen2) {
		super();
		m_title = title;
		m_icon = icon;
		m_color = color;
		m_refEntries = refEntriesScreen2;
	}

	@Override
	public String getTitle() {
		return m_title;
	}

	@Override
	public String getIcon() {
		return m_icon;
	}
	
	@Override
	public String getColor() {
		return m_color;
	}

	public int[] getRefEntries() {
		return m_refEntries;
	}

	@Override
	public String toString() {
		return "Screen1Item [m_title=" + m_title + ", m_icon=" + m_icon
				+ ", m_color=" + m_color + ", m_refEntriesScreen2="
				+ Arrays.toString(m_refEntries) + "]";
	}

	/** Wirft die Exception unverpackt weiter */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased, so the original throwable propagates unchanged.
		throw (T) t;
	}
	
}
