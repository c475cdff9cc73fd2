/*
 * Static helpers with no state of their own. convertStringToInt parses strictly and turns any
 * failure into DataIntegerParsingFailException. The two transform helpers parse leniently, logging
 * bad values and skipping them. sleep absorbs its exceptions.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.DataIntegerParsingFailException;
import com.zenbetra.obsthesecond.TouchPortal.KeyValuePairObject;
import com.zenbetra.obsthesecond.TouchPortal.Logger;

import java.util.ArrayList;

public class Tools {
	
	/**
	 * Returns the parsed value or throws, so "42" gives 42, while null, "", "4.2" or "3000000000"
	 * throw; the input and the log strings are passed to the exception unchanged.
	 */
	public static int convertStringToInt(String val, String... log) throws DataIntegerParsingFailException {
		int result = -1;
		
		try {
			result = Integer.parseInt(val);
		} catch (Exception e) {
			throw new DataIntegerParsingFailException(val, log);
		}
		
		return result;
	}

	/**
	 * A null or blank value adds nothing; "2.5" appends the pair key=2.5, and text that does not
	 * parse is logged and skipped without throwing. The collection must not be null when the value
	 * is set.
	 */
	public static void addDoubleTransformAttributeIfSet(String key, String value, ArrayList<KeyValuePairObject> collection) {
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
	 * Works like the double variant but parses an int, so "7" appends 7 while "7.0" is logged and
	 * skipped.
	 */
	public static void addIntegerTransformAttributeIfSet(String key, String value, ArrayList<KeyValuePairObject> collection) {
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

	// convenience wrapper with exception handling for Thread.sleep
	public static void sleep(int millis) {
		// An interrupt ends the sleep early and the thread's interrupt flag is set again for the
		// caller. A negative value throws IllegalArgumentException, which is discarded.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
		
		}
	}
}
