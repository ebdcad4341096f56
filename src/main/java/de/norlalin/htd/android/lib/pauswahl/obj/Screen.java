package de.norlalin.htd.android.lib.pauswahl.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only created through fromJson, which requires both "title" and "screenItem".
 */
public class Screen {
	/** Titel des aktuellen Screens */
	private String 				m_title = "";
	/** Liste der Items */
	private List<ScreenItem> 	m_items = new ArrayList<>();

    /**
	 * Konstruktor
	 * @param title
	 */
	private Screen(String title) {
		m_title = title;
	}
	
	/**
	 * Erzeugt eine neue Instanz aus dem JSON Objekt
	 * @param data
	 * @return Instanz der Screen-Klasse
	 */
	public static Screen fromJson(JSONObject data) {
		// Any failure, including a checked JSONException, is rethrown unchanged without a throws
		// clause.
		try {
			Screen list = new Screen(data.getString("title"));
			JSONArray itemList = data.getJSONArray("screenItem");
			for(int i = 0; i < itemList.length(); i++) {
				ScreenItem item = ScreenItem.fromJson(itemList.getJSONObject(i));
				list.addItem(item);
			}

			return list;
		}catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Fuegt ein neues Item hinzu
	 * @param item
	 */
	private void addItem(ScreenItem item) {
		m_items.add(item);
	}
	
	/**
	 * Returns the internal list, not a copy.
	 */
	public List<ScreenItem> getItems() {
		return m_items;
	}
	
	@Override
	public String toString() {
		return "Screen1 [m_title=" + m_title + ", m_items=" + m_items + "]";
	}

	/** Wirft die Exception unverpackt weiter */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is unchecked, so the original throwable propagates. The return type only
		// lets callers write "throw".
		throw (T) t;
	}
}
