/*
 * Holds one source filter's index, kind, name and enabled flag, parsed from a JSON object.
 * ObsScene stores these objects and matches them by filterName, ignoring case. from copies only
 * the keys that are present.
 */
package com.zenbetra.obsthesecond;

import org.json.simple.JSONObject;

public class ObsSourceFilter {
	
	/*********************************************************************************************/
	/** Private members                                                                         **/
	/*********************************************************************************************/
	
	private long filterIndex = -1;
	private String filterKind = "";
	private String filterName = "";
	/**
	 * Defaults to false when filterEnabled is absent.
	 */
	private boolean isEnabled = false;
	
	
	
	/*********************************************************************************************/
	/** Static methods                                                                          **/
	/*********************************************************************************************/
	
	// Creates a new OBS source filter from a JSON object (most likely received via obs-websocket) and returns it. 
	public static ObsSourceFilter from(JSONObject json) {
		ObsSourceFilter newFilter = new ObsSourceFilter();
		
	    // filterIndex arrives from json-simple as Long; a JSON null throws NullPointerException on
	    // unboxing, and a value of another type throws ClassCastException.
	    if(json.containsKey("filterIndex")) 	{ newFilter.setFilterIndex((Long) json.get("filterIndex")); }
	    if(json.containsKey("filterKind")) 		{ newFilter.setFilterKind((String) json.get("filterKind")); }
	    if(json.containsKey("filterName")) 			{ newFilter.setFilterName((String) json.get("filterName")); }
	    if(json.containsKey("filterEnabled")) 			{ newFilter.setEnabled((Boolean) json.get("filterEnabled")); }
		
		return newFilter;
	}	
	
	

	/*********************************************************************************************/
	/** Getters & Setters                                                                       **/
	/*********************************************************************************************/
	
	public long getFilterIndex() {
		return filterIndex;
	}


	public void setFilterIndex(long filterIndex) {
		this.filterIndex = filterIndex;
	}


	public String getFilterKind() {
		return filterKind;
	}


	public void setFilterKind(String filterKind) {
		this.filterKind = filterKind;
	}


	public String getFilterName() {
		return filterName;
	}


	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}


	public boolean isEnabled() {
		return isEnabled;
	}


	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}


}
