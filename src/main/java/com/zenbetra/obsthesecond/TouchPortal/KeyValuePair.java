package com.zenbetra.obsthesecond.TouchPortal;

/**
 * One id and its value, as Touch Portal reports a changed list selection.
 */
public class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
