/*
 * Resolves color strings stored per key into Android color ints, falling back to the caller's
 * default when the key is missing or mapped to null, or when Color.parseColor rejects the string.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.graphics.Color;

import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ColorUtils;

import java.util.HashMap;

public class ColorMap {
	protected HashMap<String,String> colorNames = new HashMap<String,String>();
	
	
	public int getColor(String key, int defColor){
		String colorName = null;
		if (this.colorNames != null){
			colorName = (this.colorNames.containsKey(key) ?
				this.colorNames.get(key) :
			null);
		}
		if (colorName != null){
			try {
				// Color.parseColor accepts forms such as "#RRGGBB" or names like "red"; on
				// IllegalArgumentException the error is logged and defColor is returned unchanged.
				defColor = Color.parseColor(colorName);							
			}catch (IllegalArgumentException e){
            	AppLog.error(ColorUtils.class.getSimpleName(), "Invalid color name: " + key + " - " + colorName);
            }
		}
		return defColor;
	}

}
