/*
 * Groups three string-keyed enums and a converter from OBS output-state names to lowercase state
 * strings. Each enum constant registers its key with EnumMappings as it is constructed, so the
 * mappings exist once the enum class has loaded.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.EnumMappings;
import com.zenbetra.obsthesecond.TouchPortal.StringEnum;

public class ObsStates {

	public enum StreamingState implements StringEnum {
		INIT("-"),
		STARTED("started"),
		STARTING("starting"), 
		STOPPING("stopping"),
		STOPPED("stopped");

		StreamingState(String key) {
			// Runs once per constant while the enum class initializes; StreamingState and
			// RecordingState register the same keys, such as "started", for their own constants.
			EnumMappings.register(this, key);
		}
	}

	public enum RecordingState implements StringEnum {
		INIT("-"),
		STARTED("started"),
		STARTING("starting"), 
		STOPPING("stopping"),
		STOPPED("stopped"),
		PAUSED("paused"),
		RESUMED("resumed");

		RecordingState(String key) {
			EnumMappings.register(this, key);
		}
	}
	
	public enum RecordingAction implements StringEnum {
		START("start"),
		STOP("stop"), 
		TOGGLE("toggle"),
		PAUSE("pause"),
		UNPAUSE("unpause");

		RecordingAction(String key) {
			EnumMappings.register(this, key);
		}
	}	
	
	
	
	
	
	
	/*********************************************************************************************/
	/** Static methods                                                                          **/
	/*********************************************************************************************/
	
	public static String convertObsOutputStateToInternalStates(String obsOutputState) {
		
		String state = "";
		
		// A null argument throws NullPointerException, because a switch on a String does.
		switch (obsOutputState) {
			case "OBS_WEBSOCKET_OUTPUT_UNKNOWN":
				state = "unknown";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_STARTING":
				state = "starting";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_STARTED":
				state = "started";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_STOPPING":
				state = "stopping";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_STOPPED":
				state = "stopped";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_RECONNECTING":
				state = "reconnecting";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_RECONNECTED":
				state = "reconnected";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_PAUSED":
				state = "paused";
				break;
				
			case "OBS_WEBSOCKET_OUTPUT_RESUMED":
				state = "resumed";
				break;
		
			// Any name not listed leaves the result as an empty string, so
			// "OBS_WEBSOCKET_OUTPUT_FOO" returns "".
			default:
				break;
		}
		
		return state;
	}

}
