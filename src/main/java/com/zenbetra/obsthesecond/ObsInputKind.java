/*
 * Describes an OBS input kind by name plus the settings it reports. processSettings builds those
 * settings from a JSON object that maps setting names to default values. Each setting keeps its
 * key, the Java class name of the parsed value and the value itself.
 */
package com.zenbetra.obsthesecond;

import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONObject;

public class ObsInputKind {
    private String name = "";
    private String reqId = "";

    private ArrayList<ObsInputKindSetting> settings = new ArrayList<>();

    public ObsInputKind(String inputKind) {
        name = inputKind;
    }

    public void setSettingsReqId(String id) {
        reqId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSettingsReqId() {
        return reqId;
    }

    public ArrayList<ObsInputKindSetting> getSettings() {
        return settings;
    }

    /**
     * Stores the given list itself, so later processSettings calls append to the caller's list.
     */
    public void setSettings(ArrayList<ObsInputKindSetting> settings) {
        this.settings = settings;
    }

    /**
     * Appends without clearing, so a second call duplicates every setting; order follows
     * JSONObject's HashMap iteration, not the JSON text.
     */
    public void processSettings(JSONObject settingsJson) {
        for (Object obj : settingsJson.entrySet())
        {
            // get the name and object
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)obj;
            String key = (String) entry.getKey();
            Object value = entry.getValue();

            // get the java class from the response (e.g., String, Double, Long)
            String type = "null";
            // A JSON null yields type "null" and a null default value.
            if (value != null)
                type = value.getClass().getSimpleName();

            // add the setting
            ObsInputKindSetting setting = new ObsInputKindSetting();
            setting.setName(key);
            setting.setType(type);
            setting.setDefaultValue(value);
            settings.add(setting);
        }
    }
}
