package com.zenbetra.obsthesecond;

/**
 * One default setting of an input kind: its name, the Java type of its value, and the value.
 */
public class ObsInputKindSetting {
    private String name = "";
    private String type = "";
    private Object defaultValue = null;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
