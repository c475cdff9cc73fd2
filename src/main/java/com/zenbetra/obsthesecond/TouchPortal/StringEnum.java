package com.zenbetra.obsthesecond.TouchPortal;

/**
 * An enum whose constants carry a string key, registered through EnumMappings.
 */
public interface StringEnum {

    default String getValue() {
        return EnumMappings.keyOf(this);
    }

    /**
     * The constant of the given enum registered under the key, or null when none is.
     */
    static <T extends Enum<T> & StringEnum> T fromString(Class<T> type, String key) {
        for (T constant : type.getEnumConstants()) {
            if (constant.getValue().equals(key)) {
                return constant;
            }
        }
        return null;
    }
}
