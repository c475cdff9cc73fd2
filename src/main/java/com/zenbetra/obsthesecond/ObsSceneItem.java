/*
 * Holds the data of one scene item, parsed from a JSON object, so that ObsScene can find items by
 * source name or id and can build state ids from the source uuid. from copies only the keys that
 * are present, and absent keys keep the field defaults. inputKind is never set from JSON; it
 * changes only through its setter.
 */
package com.zenbetra.obsthesecond;

import org.json.simple.JSONObject;

public class ObsSceneItem {
	
	/*********************************************************************************************/
	/** Private members                                                                         **/
	/*********************************************************************************************/	
	
	private String sourceUuid = "";
	private String sourceName = "";
	/**
	 * Stays -1 until sceneItemId is parsed, and ObsScene.getSceneItemById compares against this
	 * value.
	 */
	private long id = -1;
	private long index = -1;
	private String type = "";
	/**
	 * Stays null until setInputKind is called, so readers must allow for null.
	 */
	private ObsInputKind inputKind = null;
	/**
	 * Defaults to true when sceneItemEnabled is absent, unlike ObsSourceFilter, whose enabled flag
	 * defaults to false.
	 */
	private boolean isEnabled = true;
	private boolean isLocked = false;
	private String blendMode = "";
	
	/*********************************************************************************************/
	/** Static methods                                                                          **/
	/*********************************************************************************************/	
	
	// Creates a new OBS scene item from a JSON object (most likely received via obs-websocket) and returns it. 
	public static ObsSceneItem from(JSONObject json) {	
		ObsSceneItem item = new ObsSceneItem();
		
		// Each cast throws ClassCastException if the JSON value has another type.
		if(json.containsKey("sourceName")) 			{ item.setSourceName((String) json.get("sourceName")); }
		if(json.containsKey("sourceType")) 			{ item.setType((String) json.get("sourceType")); }
		if(json.containsKey("sourceUuid")) 			{ item.setSourceUuid((String) json.get("sourceUuid")); }
		if(json.containsKey("sceneItemBlendMode")) 	{ item.setBlendMode((String) json.get("sceneItemBlendMode")); }	
		// Numeric values arrive from json-simple as Long; a JSON null makes the unboxing into the
		// long setter throw NullPointerException, and the same holds for the Boolean fields below.
		if(json.containsKey("sceneItemId")) 		{ item.setId((Long) json.get("sceneItemId")); }
		if(json.containsKey("sceneItemIndex")) 		{ item.setIndex((Long) json.get("sceneItemIndex")); }
		if(json.containsKey("sceneItemEnabled")) 	{ item.setEnabled((Boolean) json.get("sceneItemEnabled")); }
		if(json.containsKey("sceneItemLocked")) 	{ item.setLocked((Boolean) json.get("sceneItemLocked")); }	
		
		return item;
	}
		
	
	/*********************************************************************************************/
	/** Getters & Setters                                                                       **/
	/*********************************************************************************************/

	public String getSourceUuid() {
		return sourceUuid;
	}

	public void setSourceUuid(String sourceUuid) {
		this.sourceUuid = sourceUuid;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ObsInputKind getInputKind() {
		return inputKind;
	}

	public void setInputKind(ObsInputKind inputKind) {
		this.inputKind = inputKind;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public String getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
	}	
	
}
