/*
 * Immutable pair of an integer id and a text, created only from a JSON object with "id" and "text"
 * fields.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IdText {
    private final int id;
    private final String text;

    public static IdText fromJson(JSONObject json) {
        IdText idText;
        try {
            int id = json.getInt("id");
            String text = json.getString("text");
            idText = new IdText(id, text);
        } catch (JSONException e) {
            idText = new IdText(0, "");
        }
        return idText;
    }
    
    private IdText(final int id, final String text) {
        super();
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }
}
