/*
 * Holds one scene transition's uuid, kind, name and two flags, parsed from a JSON object. from
 * copies only the keys that are present, so absent keys keep an empty string or false. There is no
 * other behavior; callers read the values through the getters or change them through the setters.
 */
package com.zenbetra.obsthesecond;

import org.json.simple.JSONObject;

public class ObsSceneTransition {
	
	/*********************************************************************************************/
	/** Private members                                                                         **/
	/*********************************************************************************************/
	
	private String transitionUuid = "";
	private String transitionKind = "";
	private String transitionName = "";
	/**
	 * Both flags default to false, so a JSON object without these keys reads as neither fixed nor
	 * configurable.
	 */
	private boolean transitionFixed = false;
	private boolean transitionConfigurable = false;
	
	/*********************************************************************************************/
	/** Static methods                                                                          **/
	/*********************************************************************************************/
	
	// Creates a new OBS scene transition from a JSON object (most likely received via obs-websocket) and returns it. 
	public static ObsSceneTransition from(JSONObject json) {
		// Each present key is copied through its setter, one key at a time; the order of the steps
		// does not matter because each key writes its own field.
		ObsSceneTransition newSceneTransition = new ObsSceneTransition();
		
		if(json.containsKey("transitionUuid")) 	{ newSceneTransition.setTransitionUuid((String) json.get("transitionUuid")); }
		if(json.containsKey("transitionKind")) 	{ newSceneTransition.setTransitionKind((String) json.get("transitionKind")); }
		if(json.containsKey("transitionName")) 	{ newSceneTransition.setTransitionName((String) json.get("transitionName")); }
		// A Boolean cast on a JSON null throws NullPointerException when it is unboxed, and a
		// value of another type throws ClassCastException.
		if(json.containsKey("transitionFixed")) 	{ newSceneTransition.setTransitionFixed((Boolean) json.get("transitionFixed")); }
		if(json.containsKey("transitionConfigurable")) 	{ newSceneTransition.setTransitionConfigurable((Boolean) json.get("transitionConfigurable")); }
		
		return newSceneTransition;
	}	
	
	/*********************************************************************************************/
	/** Getters & Setters                                                                       **/
	/*********************************************************************************************/
	
	public String getTransitionUuid() {
		return transitionUuid;
	}

	public void setTransitionUuid(String transitionUuid) {
		this.transitionUuid = transitionUuid;
	}

	public String getTransitionKind() {
		return transitionKind;
	}

	public void setTransitionKind(String transitionKind) {
		this.transitionKind = transitionKind;
	}

	public String getTransitionName() {
		return transitionName;
	}

	public void setTransitionName(String transitionName) {
		this.transitionName = transitionName;
	}

	public boolean isTransitionFixed() {
		return transitionFixed;
	}

	public void setTransitionFixed(boolean transitionFixed) {
		this.transitionFixed = transitionFixed;
	}

	public boolean isTransitionConfigurable() {
		return transitionConfigurable;
	}

	public void setTransitionConfigurable(boolean transitionConfigurable) {
		this.transitionConfigurable = transitionConfigurable;
	}


}
