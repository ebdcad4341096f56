/*
 * Holds one stop's names, number, description, type and city name, all fixed by the constructor
 * and never changed afterwards.
 */
package de.norlalin.htd.android.lib.client.dao;

public class StopInfo {

	protected int number = 0;
	protected int type = 0;
	protected String name = "";
	protected String shortName = "";
	protected String cityName = "";
	protected String longName = "";
	protected String description = "";
	
	/**
	 * Arguments come in the order name, shortName, longName, number, description, type, cityName,
	 * which differs from the field order.
	 */
	public StopInfo(String name, String shortName, String longName, int number, String description, int type, String cityName){
		this.name = name;
		this.shortName = shortName;
		this.longName = longName;
		this.number = number;
		this.description = description;
		this.type = type;
		this.cityName = cityName;
	}
	
	public String getLongName() {
		return longName;
	}
	
	public int getNumber() {
		return this.number;		
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getShortName() {
		return this.shortName;
	}
	
	public int getType() {
		return this.type;
	}
	
	@Override
	public String toString(){
		// Joins fields with " # " after three leading spaces, e.g. "   Hbf # HB # Hauptbahnhof #
		// 12 # Gleis 1 # 4"; cityName is left out.
		return "   " + name + " # " + shortName + " # " + longName + " # " + number + " # " + description + " # " + type;
	}
    
}
