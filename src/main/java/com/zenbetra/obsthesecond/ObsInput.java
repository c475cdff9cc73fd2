/*
 * Models one OBS input on the client side: identity strings read from JSON, cached mute and volume
 * state, request ids and a list of source filters. Outgoing actions turn an option or text value
 * into a request type plus name/value pairs for OBS.sendRequest, and each one addresses the input
 * by inputName. Incoming updates store the new value locally and push it to Touch Portal under ids
 * built from inputUuid, so that UUID needs to be set before updateMuted or updateVolume runs.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.Logger;
import com.zenbetra.obsthesecond.TouchPortal.TouchPortalCommunicator;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ObsInput {

    /**
     * Strings start empty rather than null, so getters return "" for anything from() did not find;
     * a setter or a JSON null value can still store null.
     */
    private String inputKind = "";
    private String unversionedInputKind = "";
    private String inputUuid = "";
    private String inputName = "";
    private String reqIdForMute = "";
    private String reqIdForVolume = "";
    private String reqIdFilters = "";

    private boolean isMuted = false;
    /**
     * volumeMul changes only through setVolumeMul; updateVolume refreshes volumeDb alone.
     */
    private double volumeMul = 0.0;
    private double volumeDb = 0.0;

    /**
     * Grows only through addFilter, keeps insertion order and never removes or deduplicates
     * entries.
     */
    private ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();

    /**
     * Copies only those of the four identity keys that are present; absent keys keep their ""
     * default, and each value is cast to String, so a non-string value throws ClassCastException.
     */
    public static ObsInput from(JSONObject json) {
        ObsInput newInput = new ObsInput();

        if (json.containsKey("inputKind"))
            newInput.setInputKind((String) json.get("inputKind"));

        if (json.containsKey("unversionedInputKind"))
            newInput.setUnversionedInputKind((String) json.get("unversionedInputKind"));

        if (json.containsKey("inputUuid"))
            newInput.setInputUuid((String) json.get("inputUuid"));

        if (json.containsKey("inputName"))
            newInput.setInputName((String) json.get("inputName"));

        return newInput;
    }

    public String getInputKind() {
        return inputKind;
    }

    public void setInputKind(String inputKind) {
        this.inputKind = inputKind;
    }

    public String getUnversionedInputKind() {
        return unversionedInputKind;
    }

    public void setUnversionedInputKind(String unversionedInputKind) {
        this.unversionedInputKind = unversionedInputKind;
    }

    public String getInputUuid() {
        return inputUuid;
    }

    public void setInputUuid(String inputUuid) {
        this.inputUuid = inputUuid;
    }

    public String getInputName() {
        return inputName;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public void setReqIdForMute(String id) {
        reqIdForMute = id;
    }

    public String getReqIdForMute() {
        return reqIdForMute;
    }

    public void setReqIdForVolume(String volId) {
        reqIdForVolume = volId;
    }

    public String getReqIdForVolume() {
        return reqIdForVolume;
    }

    public void setRequestIdFilters(String reqIdFilters) {
        this.reqIdFilters = reqIdFilters;
    }

    public String getReqIdForFilters() {
        return reqIdFilters;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public double getVolumeMul() {
        return volumeMul;
    }

    public void setVolumeMul(double volumeMul) {
        this.volumeMul = volumeMul;
    }

    public double getVolumeDb() {
        return volumeDb;
    }

    public void setVolumeDb(double volumeDb) {
        this.volumeDb = volumeDb;
    }

    /**
     * Case-insensitive, so "Mute" and "MUTE" both send SetInputMute with true; "toggle" sends
     * ToggleInputMute, and any other option sends nothing. option must be non-null. The cached
     * isMuted is untouched here and changes only through updateMuted or setMuted.
     */
    public void doMuteState(String option) {
        switch (option.toLowerCase()) {
            case "mute":
                OBS.sendRequest("SetInputMute", "inputName",
                        inputName, "inputMuted",
                        true);
                break;
            case "unmute":
                OBS.sendRequest("SetInputMute", "inputName",
                        inputName, "inputMuted",
                        false);
                break;
            case "toggle":
                OBS.sendRequest("ToggleInputMute", "inputName",
                        inputName);
                break;
        }
    }

    /**
     * Caches the flag and publishes it under an id built from the UUID, e.g. UUID "a1" gives state
     * "inputmutestate-a1" with value "Muted" or "Unmuted".
     */
    public void updateMuted(boolean isMuted, TouchPortalCommunicator tpCommRef) {
        this.isMuted = isMuted;
        tpCommRef.updateState("inputmutestate-" + getInputUuid(), isMuted ? "Muted" : "Unmuted");
    }

    public void doVolumeChange(String inputVolume) {
        // the value is always sent to OBS as dB
        Double volume = -999.0;

        // Parse failures, including a null string, are caught and logged, and the method returns
        // without sending; e.g. "-6.5" sends -6.5 while "loud" sends nothing.
        try {
            volume = Double.parseDouble(inputVolume);
        } catch (Exception e) {
            Logger.get()
                    .logError("Failed to convert '" + inputVolume + "' to a number. Cannot change the volume. Action not executed.");
            return;
        }

        OBS.sendRequest("SetInputVolume", "inputName", inputName,
                "inputVolumeDb", volume);
    }

    /**
     * volume is unboxed into volumeDb, so it must be non-null. The state value is the Double's
     * string form, e.g. -6.5 becomes "-6.5", and the connector id is the fixed prefix with
     * inputName appended.
     */
    public void updateVolume(Double volume, TouchPortalCommunicator tpCommRef) {
        volumeDb = volume;
        tpCommRef.updateState("inputvolume-" + getInputUuid(), volume + "");
        tpCommRef.updateConnector("pc_com.zenbetra.obsthesecond_tpObsConnector001|obs2Inputs="
                + inputName, volume, "dial");
    }

    /**
     * Same parse-or-log pattern as doVolumeChange, sending the parsed number as inputAudioBalance
     * with no range check here.
     */
    public void doAudioBalanceChange(String inputBalance) {
        Double audioBalance = -999.0;

        try {
            audioBalance = Double.parseDouble(inputBalance);
        } catch (Exception e) {
            Logger.get()
                    .logError("Failed to convert '" + inputBalance
                            + "' to a number. Cannot change the audio balance. Action not executed.");
            return;
        }

        OBS.sendRequest("SetInputAudioBalance", "inputName", inputName,
                "inputAudioBalance", audioBalance);
    }

    /**
     * Builds a fresh list of names in insertion order, empty when no filters were added.
     */
    public ArrayList<String> getFilterStrings() {
        ArrayList<String> result = new ArrayList<>();

        for (ObsSourceFilter filter : filters) {
            result.add(filter.getFilterName());
        }

        return result;
    }

    /**
     * Matches case-insensitively; null when the input has no filter with that name.
     */
    public ObsSourceFilter getFilterByName(String filterName) {
        for (ObsSourceFilter filter : filters) {
            if (filter.getFilterName().equalsIgnoreCase(filterName)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * No duplicate check: two filters with the same name are both kept, and getFilterByName then
     * returns the earlier one.
     */
    public void addFilter(ObsSourceFilter filterItem) {
        filters.add(filterItem);
    }
}
