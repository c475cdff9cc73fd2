package com.zenbetra.obsthesecond.TouchPortal;

/**
 * A value that should have been a whole number was not.
 */
public class DataIntegerParsingFailException extends Exception {

    public DataIntegerParsingFailException(String value, String... log) {
        super("Could not parse '" + value + "' as a number. " + String.join(" ", log));
    }
}
