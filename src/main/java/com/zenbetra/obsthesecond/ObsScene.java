/*
 * Models one OBS scene built from a JSON object, keeping the scene items and filters that callers
 * add to it in insertion order. Lookups by name (ignoring case) or by id scan these lists and
 * return the first match, or null. The visibility and transform actions resolve an item by name
 * and send a request carrying this scene's name and the item's id through OBS.sendRequest.
 * updateSceneItemVisibility instead pushes an item's visible or hidden state through the given
 * TouchPortalCommunicator. Items and filters must be added before any action or lookup can find
 * them.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.KeyValuePairObject;
import com.zenbetra.obsthesecond.TouchPortal.Logger;
import com.zenbetra.obsthesecond.TouchPortal.TouchPortalCommunicator;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ObsScene {
	
	/*********************************************************************************************/
	/** Private members                                                                         **/
	/*********************************************************************************************/
	
	private String uuid = "";
	/**
	 * Sent as sceneName in every request this class builds and shown in its log messages.
	 */
	private String name = "";
	/**
	 * Stays -1 until set from JSON or through the setter.
	 */
	private long sceneIndex = -1;
	/**
	 * Request ids are stored and returned exactly as given, and stay empty until set; nothing in
	 * this class reads them.
	 */
	private String reqIdSceneItems = "";
	private String reqIdFilters = "";
	
	/**
	 * Both lists keep insertion order and allow duplicates, because the add methods append without
	 * checking.
	 */
	private ArrayList<ObsSceneItem> sceneItems = new ArrayList<ObsSceneItem>();
	private ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();
	
	/*********************************************************************************************/
	/** Static methods                                                                          **/
	/*********************************************************************************************/
	
	// Creates a new OBS scene from a JSON object (most likely received via obs-websocket) and returns it. 
	public static ObsScene from(JSONObject json) {
		// Keys missing from the JSON leave the field defaults in place, for example an empty name
		// and a sceneIndex of -1.
		ObsScene newScene = new ObsScene();
		
	    // A value of another type makes the cast throw ClassCastException, and nothing here
	    // catches it.
	    if(json.containsKey("sceneUuid")) 	{ newScene.setUuid((String) json.get("sceneUuid")); }
	    if(json.containsKey("sceneName")) 	{ newScene.setName((String) json.get("sceneName")); }
	    // json-simple parses whole numbers as Long, so the cast succeeds; a JSON null value fails
	    // when it is unboxed to long, with NullPointerException.
	    if(json.containsKey("sceneIndex")) 	{ newScene.setSceneIndex((Long) json.get("sceneIndex")); }
	    
		return newScene;
	}	
	
	public void addSceneItem(ObsSceneItem sceneItem) {
		// If two items share a source name, name lookups return the one added first.
		sceneItems.add(sceneItem); 
		Logger.get().log("Added Item to Scene '" + this.name + "' called '" + sceneItem.getSourceName() + "' with ID " + sceneItem.getId() + " at index " + sceneItem.getIndex());
	}


	/*********************************************************************************************/
	/** Getters & Setters                                                                       **/
	/*********************************************************************************************/
	public String getUuid() {
		return uuid;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public long getSceneIndex() {
		return sceneIndex;
	}


	public void setSceneIndex(long sceneIndex) {
		this.sceneIndex = sceneIndex;
	}


	public void setRequestIdSceneItems(String id) {
		this.reqIdSceneItems = id;
	}
	public String getRequestIdSceneItems() {
		return this.reqIdSceneItems;
	}
	
	public ArrayList<String> getSceneItemNames(){
		 ArrayList<String> result = new ArrayList<String>();
		 
		 for (ObsSceneItem item : sceneItems) {
			 result.add(item.getSourceName());
		 }
		 
		 return result;
	}
	/**
	 * Returns the first item whose source name equals the argument ignoring case, so "camera"
	 * finds "Camera"; returns null when there is none, and callers must check.
	 */
	public ObsSceneItem getSceneItemByName(String name) {
		for (ObsSceneItem item : sceneItems) {
			if(item.getSourceName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		
		return null;
	}
	/**
	 * Ids are compared exactly and the first match wins; an item parsed without sceneItemId keeps
	 * id -1, so a search for -1 can match it.
	 */
	public ObsSceneItem getSceneItemById(long id) {
		for (ObsSceneItem item : sceneItems) {
			if(item.getId() == id) {
				return item;
			}
		}
		
		return null;
	}
	
	public void setSceneItemVisibility(String visOption, String visSceneItem) {
		// Only "Enable", in any letter case, gives true; any other value, such as "Disable" or "",
		// hides the item, and a null option throws NullPointerException.
		boolean isVisible = visOption.equalsIgnoreCase("Enable");
		ObsSceneItem item = getSceneItemByName(visSceneItem);
		
		// When the name is not found, the error is only logged and no request is sent.
		if(item != null) {
	    	OBS.sendRequest("SetSceneItemEnabled", 
	                   "sceneName", this.name,
	                   "sceneItemId", item.getId(),
	                   "sceneItemEnabled", isVisible);			
	    	
		} else {
			Logger.get().logError("This scene ("+this.name+") does not contain a scene item with the name " + visSceneItem);
		}
	}
	
	public void updateSceneItemVisibility(long sceneItemId, boolean isActive, TouchPortalCommunicator tpCommRef) {
		ObsSceneItem item = getSceneItemById(sceneItemId);
		
		if(item != null) {
			// The state id is "siv-" followed by the source uuid, so a source with uuid "abc" sets
			// state "siv-abc" to "visible" or "hidden".
			tpCommRef.updateState("siv-" + item.getSourceUuid(), isActive ? "visible" : "hidden");
			
		} else {
			Logger.get().logError("This scene ("+this.name+") does not contain a scene item with the id " + sceneItemId + ", cannot update visibility state from OBS event.");
		}		
	}

	
	/**
	 * A null or blank value is skipped silently; a value that does not parse is logged and skipped
	 * without throwing, so the other attributes still go through. For example, "1.5" adds the pair
	 * width=1.5 and "abc" only logs.
	 */
	private void addDoubleTransformAttributeIfSet(String key, String value, ArrayList<KeyValuePairObject> collection) {
		if(value != null && !value.trim().isEmpty() ){
			try {
				double val = Double.parseDouble(value);
				KeyValuePairObject newPair = new KeyValuePairObject(key, val);
				collection.add(newPair);
				
			} catch (Exception e) {
				Logger.get().logError("Failed to process '" + key + "' for transform scene item action, will be ignored. Reason: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Works like the double variant but uses parseInt, so a decimal such as "10.5" is logged and
	 * skipped.
	 */
	private void addIntegerTransformAttributeIfSet(String key, String value, ArrayList<KeyValuePairObject> collection) {
		if(value != null && !value.trim().isEmpty() ){
			try {
				int val = Integer.parseInt(value);
				KeyValuePairObject newPair = new KeyValuePairObject(key, val);
				collection.add(newPair);
				
			} catch (Exception e) {
				Logger.get().logError("Failed to process '" + key + "' for transform scene item action, will be ignored. Reason: " + e.getMessage());
			}
		}
	}
	
	public void doTransform(String transSceneItem, String width, String height, String sourceWidth, String sourceHeight, String scaleX, String scaleY, String rotation, String cropLeft, String cropTop, String cropRight, String cropBottom, String posX, String posY) {
		
		ObsSceneItem item = getSceneItemByName(transSceneItem);
		
		if(item != null) {
			// Holds only the attributes that parsed, in the order of the calls below, and that
			// order is the one handed to toJson.
			ArrayList<KeyValuePairObject> transformsToProcess = new ArrayList<KeyValuePairObject>();
			
			addDoubleTransformAttributeIfSet("width", width, transformsToProcess);
			addDoubleTransformAttributeIfSet("height", height, transformsToProcess);
			addDoubleTransformAttributeIfSet("sourceWidth", sourceWidth, transformsToProcess);
			addDoubleTransformAttributeIfSet("sourceHeight", sourceHeight, transformsToProcess);
			addDoubleTransformAttributeIfSet("scaleX", scaleX, transformsToProcess);
			addDoubleTransformAttributeIfSet("scaleY", scaleY, transformsToProcess);
			addDoubleTransformAttributeIfSet("rotation", rotation, transformsToProcess);
			// The posX and posY arguments are sent under the keys positionX and positionY.
			addDoubleTransformAttributeIfSet("positionX", posX, transformsToProcess);
			addDoubleTransformAttributeIfSet("positionY", posY, transformsToProcess);

			// Crop values are parsed as integers, while every other attribute is parsed as a
			// double.
			addIntegerTransformAttributeIfSet("cropLeft", cropLeft, transformsToProcess);
			addIntegerTransformAttributeIfSet("cropTop", cropTop, transformsToProcess);
			addIntegerTransformAttributeIfSet("cropRight", cropRight, transformsToProcess);
			addIntegerTransformAttributeIfSet("cropBottom", cropBottom, transformsToProcess);
			
			// If every argument is empty or invalid, no request is sent and an error is logged; if
			// only rotation is "90", one pair, rotation=90.0, is sent.
			if(transformsToProcess.size() > 0) {
				OBS.sendRequest("SetSceneItemTransform", 
		                   "sceneName", this.name,
		                   "sceneItemId", item.getId(),
		                   "sceneItemTransform", KeyValuePairObject.toJson(transformsToProcess));
				
			} else {
				Logger.get().logError("Called the action for Transform Scene Item but no transforms are set. Action is not executed.");
			}
			
		} else {
			Logger.get().logError("Called the action for Transform Scene Item but could not find the scene item in this scene. Action is not executed.");
		}
		
	}
	
	public void setRequestIdFilters(String reqIdFilters) {
		this.reqIdFilters = reqIdFilters;
	}
	public String getRequestIdForFilters() {
		return this.reqIdFilters;
	}
	public ArrayList<String> getFilterStrings() {
		// Prints the filter count to stderr on every call.
		System.err.println("getFilterStrings size=" + filters.size());
		 ArrayList<String> result = new ArrayList<String>();
		 
		 for(ObsSourceFilter filter : filters) {
			 result.add(filter.getFilterName());
		 }
		 
		 return result;
	}
	/**
	 * Matches case-insensitively; null when the scene has no filter with that name.
	 */
	public ObsSourceFilter getFilterByName(String filterName) {
		for(ObsSourceFilter filter : filters) {
			if(filter.getFilterName().equalsIgnoreCase(filterName)) {
				return filter;
			}
		}
		return null;
	}
	/**
	 * Appends without a duplicate check, so a second filter with the same name is never returned
	 * by getFilterByName.
	 */
	public void addFilter(ObsSourceFilter filterItem) {
		System.err.println("Scene (" + this.name + ") addFilter name=" + filterItem.getFilterName());
		filters.add(filterItem);
	}
}
