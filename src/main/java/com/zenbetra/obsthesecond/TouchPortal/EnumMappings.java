package com.zenbetra.obsthesecond.TouchPortal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The string keys of StringEnum constants, registered by each constant's constructor.
 */
public class EnumMappings {
    private static final Map<StringEnum, String> keys = new ConcurrentHashMap<>();

    public static void register(StringEnum constant, String key) {
        keys.put(constant, key);
    }

    public static String keyOf(StringEnum constant) {
        return keys.get(constant);
    }
}
