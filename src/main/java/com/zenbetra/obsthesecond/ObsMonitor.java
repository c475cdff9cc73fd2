/*
 * Holds one monitor's name, index, size and position, read by from() from a JSON object. Numeric
 * fields are read as long because json-simple parses whole numbers as Long. Keys absent from the
 * JSON leave the defaults: "" for the name and -1 for each number.
 */
package com.zenbetra.obsthesecond;

import org.json.simple.JSONObject;

public class ObsMonitor {
    private String monitorName = "";
    /**
     * Every numeric field defaults to -1, so a reported value of -1 and a missing key look the
     * same.
     */
    private long monitorIndex = -1;
    private long monitorWidth = -1;
    private long monitorHeight = -1;
    private long monitorPositionX = -1;
    private long monitorPositionY = -1;

    /**
     * Each present value is cast straight to long. A decimal such as 1920.5 parses as Double and
     * throws ClassCastException, and a JSON null throws NullPointerException on unboxing.
     */
    public static ObsMonitor from(JSONObject json) {
        ObsMonitor newMonitor = new ObsMonitor();

        if (json.containsKey("monitorIndex"))
            newMonitor.setMonitorIndex((long) json.get("monitorIndex"));

        if (json.containsKey("monitorName"))
            newMonitor.setMonitorName((String) json.get("monitorName"));

        if (json.containsKey("monitorWidth"))
            newMonitor.setMonitorWidth((long) json.get("monitorWidth"));

        if (json.containsKey("monitorHeight"))
            newMonitor.setMonitorHeight((long) json.get("monitorHeight"));

        if (json.containsKey("monitorPositionX"))
            newMonitor.setMonitorPositionX((long) json.get("monitorPositionX"));

        if (json.containsKey("monitorPositionY"))
            newMonitor.setMonitorPositionY((long) json.get("monitorPositionY"));

        return newMonitor;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public long getMonitorIndex() {
        return monitorIndex;
    }

    public void setMonitorIndex(long monitorIndex) {
        this.monitorIndex = monitorIndex;
    }

    public long getMonitorWidth() {
        return monitorWidth;
    }

    public void setMonitorWidth(long monitorWidth) {
        this.monitorWidth = monitorWidth;
    }

    public long getMonitorHeight() {
        return monitorHeight;
    }

    public void setMonitorHeight(long monitorHeight) {
        this.monitorHeight = monitorHeight;
    }

    public long getMonitorPositionX() {
        return monitorPositionX;
    }

    public void setMonitorPositionX(long monitorPositionX) {
        this.monitorPositionX = monitorPositionX;
    }

    public long getMonitorPositionY() {
        return monitorPositionY;
    }

    public void setMonitorPositionY(long monitorPositionY) {
        this.monitorPositionY = monitorPositionY;
    }
}
