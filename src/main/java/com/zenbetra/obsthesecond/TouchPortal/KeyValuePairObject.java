package com.zenbetra.obsthesecond.TouchPortal;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * A named value of any type, collected into request fields for OBS.
 */
public class KeyValuePairObject {
    private final String key;
    private final Object value;

    public KeyValuePairObject(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Alternating key, value, key, value... as OBS.sendRequest takes them.
     */
    public static Object[] toArray(ArrayList<KeyValuePairObject> list) {
        Object[] result = new Object[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            result[i * 2] = list.get(i).key;
            result[i * 2 + 1] = list.get(i).value;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject toJson(ArrayList<KeyValuePairObject> list) {
        JSONObject result = new JSONObject();
        for (KeyValuePairObject pair : list) {
            result.put(pair.key, pair.value);
        }
        return result;
    }
}
