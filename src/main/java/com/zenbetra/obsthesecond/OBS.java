/*
 * Keeps one shared, in-memory copy of the OBS state (profiles, scene collections, scenes,
 * transitions, inputs, hotkeys, monitors, image formats and the stream, record, studio mode and
 * virtual cam flags) and turns Touch Portal actions into OBS websocket requests. The update and
 * set methods take values that arrive from OBS, store them in the static fields and push them to
 * Touch Portal as choice lists, states or new dynamic states through the TouchPortalCommunicator
 * passed in. The do methods only build requests. sendRequest wraps a request name and JSON data in
 * an ObsMessage, queues it on ConnectionManager and returns the message id. The source creation
 * methods then poll trackingIds under that id for a scene item id before they send follow-up
 * transform, filter and enable requests. A second path sends vendor requests through
 * sendVendorMessage with a fixed vendor name.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.ObsStates.RecordingAction;
import com.zenbetra.obsthesecond.ObsStates.RecordingState;
import com.zenbetra.obsthesecond.ObsStates.StreamingState;
import com.zenbetra.obsthesecond.TouchPortal.KeyValuePairObject;
import com.zenbetra.obsthesecond.TouchPortal.Logger;
import com.zenbetra.obsthesecond.TouchPortal.StringEnum;
import com.zenbetra.obsthesecond.TouchPortal.TouchPortalCommunicator;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Every member is static, so all callers share one copy of this state. The lists are cleared and
 * refilled in place and never reassigned, so any reference to them sees the new contents.
 */
public class OBS {

    public static ArrayList<String>         profiles = new ArrayList<String>();
    public static ArrayList<String>         sceneCollections = new ArrayList<String>();

    /**
     * Scenes are looked up by name, by scene-item request id and by filter request id. setScenes
     * replaces the contents.
     */
    public static ArrayList<ObsScene>           scenes = new ArrayList<ObsScene>();

    public static ArrayList<ObsSceneTransition> sceneTransitions = new ArrayList<ObsSceneTransition>();

    /**
     * Inputs are looked up by name, uuid and the mute, volume and filter request ids. setInputs
     * replaces the contents.
     */
    public static ArrayList<ObsInput>       inputs = new ArrayList<ObsInput>();
    public static ArrayList<String>         hotkeys = new ArrayList<String>();
    public static ArrayList<String>         supportedImageFormats = new ArrayList<String>();
    public static ArrayList<ObsMonitor>     monitors = new ArrayList<ObsMonitor>();
    
    /**
     * This list only grows, through addInputKind, which skips names already present in any letter
     * case. Nothing in this class clears it.
     */
    public static ArrayList<ObsInputKind>   inputKinds = new ArrayList<ObsInputKind>();

    
    public static   String                      currentProfile = "";
    public static   String                      currentSceneCollection = "";
    public static   String                      currentProgramSceneName = "";
    public static   String                      currentPreviewSceneName = "";
    public static   String                      currentScene = "";
    /**
     * "-" stands until the first updateBacktrackState call. Stored values are lower-cased and
     * compared ignoring case.
     */
    public static   String                      backtrackState = "-";
    public static   String                      studioMode = "-";
    
    /**
     * Starting at INIT means the first update that maps to any other state is pushed to Touch
     * Portal.
     */
    public static RecordingState recordingState = RecordingState.INIT;
    public static StreamingState streamingState = StreamingState.INIT;

    /**
     * doSetStudioMode's toggle reads this flag, so a toggle is only as current as the last
     * updateStudioModeState call.
     */
    public static boolean studioModeState = false;
    public static boolean virtualCamState = false;

    /**
     * An empty JSONObject is sent rather than no data. The returned id is the one the queued
     * message carries, which the create-source methods use as the key into trackingIds.
     */
    public static String sendRequest(String requestName) {
        ObsMessage msg = new ObsMessage(requestName, new JSONObject());
        ConnectionManager.get().addToQueue(msg);
        return msg.getId();
    }

    /**
     * Request fields are passed as alternating key / value pairs.
     */
    public static String sendRequest(String requestName, Object ... requestFields) {

        // A varargs call with no extra arguments gives an empty array, so it lands here as well as
        // a null array.
        if (requestFields == null || (requestFields.length < 1))
            return sendRequest(requestName);

        // An odd count means one key has no value, so every pair is dropped and the request still
        // goes out with no data. For example, ("a", 1, "b") has length 3, and 3 % 2 = 1.
        if ((requestFields.length % 2) != 0) {
            Logger.get().logError("Cannot send request because the parameters are not properly set. Key Value pairs are broken. Trying to send without data...");
            return sendRequest(requestName);
        }

        JSONObject data = new JSONObject();

        // Index i holds the key and i + 1 its value. A key that is not a String skips only its own
        // pair and the rest are still sent. A repeated key keeps the later value, because
        // JSONObject is a map.
        for (int i = 0; i < requestFields.length; i += 2) {
            if (!(requestFields[i] instanceof String))
                Logger.get().logError("Cannot send request because the parameters are not properly set. Key is not a string. Ignoring this key value pair.");
            else
                data.put((String) requestFields[i], requestFields[i + 1]);
        }
        
        ObsMessage msg = new ObsMessage(requestName, data);
        ConnectionManager.get().addToQueue(msg);
        return msg.getId();
    }

    /**
     * The caller's list is copied into the shared list, and the shared list is what gets pushed as
     * the choices.
     */
    public static void setProfiles(ArrayList<String> newProfiles, TouchPortalCommunicator tpCommRef) {
        profiles.clear();
        profiles.addAll(newProfiles);
        tpCommRef.updateChoiceList("obs2Profiles", profiles);
    }

    /**
     * Only asks OBS to switch. currentProfile is set solely by updateCurrentProfile.
     */
    public static void doChangeProfile(String selectedProfile) {
        OBS.sendRequest("SetCurrentProfile", "profileName", selectedProfile);
    }

    public static void updateCurrentProfile(String newProfile, TouchPortalCommunicator tpCommRef) {
        
        // A null name keeps the previous profile and sends nothing to Touch Portal or the log.
        if (newProfile == null)
            return;

        currentProfile = newProfile;

        tpCommRef.updateState("com.zenbetra.obsthesecond.state_current_profile", currentProfile);
        Logger.get().log("Switched Profile to: "+newProfile, true);
    }

    /**
     * Same copy-then-push pattern as setProfiles, for the collection names.
     */
    public static void setSceneCollection(ArrayList<String> newCollection, TouchPortalCommunicator tpCommRef) {
        sceneCollections.clear();
        sceneCollections.addAll(newCollection);
        tpCommRef.updateChoiceList("obs2SceneCollections", sceneCollections);
    }

    /**
     * A null name leaves the stored collection and the Touch Portal state unchanged.
     */
    public static void updateCurrentSceneCollection(String newSceneCollection, TouchPortalCommunicator tpCommRef) {
        
        if (newSceneCollection == null)
            return;

        currentSceneCollection = newSceneCollection;

        tpCommRef.updateState("com.zenbetra.obsthesecond.state_current_scene_collection", currentSceneCollection);
        Logger.get().log("Switched Scene Collection to: "+newSceneCollection, true);
    }

    /**
     * The scenes must be stored before updateAllSourcesState runs, because that method rebuilds
     * the combined list from the shared scenes list.
     */
    public static void setScenes(ArrayList<ObsScene> newscenes, TouchPortalCommunicator tpCommRef) {
        scenes.clear();
        scenes.addAll(newscenes);
        tpCommRef.updateChoiceList("obs2Scenes", getSceneStrings());
        updateAllSourcesState(tpCommRef);
    }

    /**
     * Builds one flat list with fixed marker entries. With scenes A and B, one scene item X and
     * one input Mic, the result is "< Current Program Scene >", "< Current Preview Scene >", "-=
     * SCENES =-", A, B, "-= SCENE ITEMS =-", X, "-= INPUTS =-", Mic. Nothing removes duplicates,
     * so a name can appear in several sections.
     */
    public static void updateAllSourcesState(TouchPortalCommunicator tpCommRef) {

        ArrayList<String> list = new ArrayList<String>();

        list.add("< Current Program Scene >");
        list.add("< Current Preview Scene >");
        list.add("-= SCENES =-");
        list.addAll(getSceneStrings());
        list.add("-= SCENE ITEMS =-");
        list.addAll(getAllSceneItemsStrings());
        list.add("-= INPUTS =-");
        list.addAll(getInputsStringsSimple());

        tpCommRef.updateChoiceList("obs2AllSources", list);
    }

    /**
     * Names are returned in the same order as the scenes list.
     */
    private static ArrayList<String> getSceneStrings() {
        
        ArrayList<String> scenelist = new ArrayList<String>();

        for (ObsScene scene : scenes)
            scenelist.add(scene.getName());

        return scenelist;
    }

    public static void updateCurrentProgramScene(String newProgramScene, TouchPortalCommunicator tpCommRef) {
        
        // A null name is ignored, so the last known program scene stays in both the field and
        // Touch Portal.
        if (newProgramScene == null)
            return;
        
        currentProgramSceneName = newProgramScene;

        tpCommRef.updateState("com.zenbetra.obsthesecond.state_current_program_scene", newProgramScene);
        Logger.get().log("Switched Program Scene to: "+newProgramScene, true);
    }

    public static void updateCurrentPreviewScene(String newPreviewScene, TouchPortalCommunicator tpCommRef) {
        
        // A null name is ignored, exactly as for the program scene.
        if (newPreviewScene == null)
            return;

        currentPreviewSceneName = newPreviewScene;
        tpCommRef.updateState("com.zenbetra.obsthesecond.state_current_preview_scene", newPreviewScene);
        Logger.get().log("Switched Preview Scene to: "+newPreviewScene, true);
    }
    
    /**
     * Only the request is sent. currentProgramSceneName changes solely through
     * updateCurrentProgramScene.
     */
    public static void doSwitchScene(String selectedProgramScene) {
        OBS.sendRequest("SetCurrentProgramScene", "sceneName", selectedProgramScene);
    }

    public static void doSwitchPreviewScene(String selectedPreviewScene) {
        OBS.sendRequest("SetCurrentPreviewScene", "sceneName", selectedPreviewScene);
    }

    /**
     * Returns the first scene whose name matches ignoring case. It returns null when nothing
     * matches, including when value is null, because equalsIgnoreCase(null) is false.
     */
    public static ObsScene getSceneFromName(String value) {

        for (ObsScene scene : scenes) 
            if (scene.getName().equalsIgnoreCase(value))
                return scene;

        return null;
    }

    /**
     * The transition objects are stored, and only their names are pushed as choices.
     */
    public static void setSceneTransitions(ArrayList<ObsSceneTransition> newsceneTransitions, TouchPortalCommunicator tpCommRef) {
        sceneTransitions.clear();
        sceneTransitions.addAll(newsceneTransitions);
        tpCommRef.updateChoiceList("obs2SceneTransitions", getSceneTransitionStrings());
    }

    private static ArrayList<String> getSceneTransitionStrings() {
        
        ArrayList<String> sceneTransitionList = new ArrayList<String>();

        for (ObsSceneTransition transition : sceneTransitions)
            sceneTransitionList.add(transition.getTransitionName());

        return sceneTransitionList;
    }

    public static void doSetCurrentTransition(String transition) {
        OBS.sendRequest("SetCurrentSceneTransition", "transitionName", transition);
    }

    public static void doSetCurrentTransitionDuration(String transitionDuration) {
        
        // -1 is never sent. Any parse failure returns before the request goes out.
        int duration = -1;
        
        try {
            // "300" becomes 300. "1.5", "" and null all throw NumberFormatException, which is
            // caught below. Negative numbers are not rejected here.
            duration = Integer.parseInt(transitionDuration);
        }
        catch (Exception ex) {
            Logger.get().logError("Can't tranform given '"+transitionDuration+"' into a number. Action not executed.");
            return;
        }

        OBS.sendRequest("SetCurrentSceneTransitionDuration", "transitionDuration", duration);
    }

    /**
     * Every scene whose scene-item request id matches gets the item, not just the first, so one
     * dynamic state is created per match. The state id is "siv-" plus the source uuid, with the
     * value "visible" or "hidden" taken from isEnabled.
     */
    public static void addItemToScene(String requestId, ObsSceneItem sceneItem, TouchPortalCommunicator tpCommRef) {

        for (ObsScene scene : scenes)
            
            if (scene.getRequestIdSceneItems().equalsIgnoreCase(requestId)) {
                scene.addSceneItem(sceneItem);
                tpCommRef.createState("siv-"+sceneItem.getSourceUuid(), sceneItem.getSourceName(), sceneItem.isEnabled() ? "visible" : "hidden", "Scene Item Visibility");
            }
    }

    /**
     * Item names are concatenated scene by scene in list order, so items with the same name in
     * different scenes all appear.
     */
    public static ArrayList<String> getAllSceneItemsStrings() {
        
        ArrayList<String> result = new ArrayList<String>();

        for (ObsScene scene : scenes)
            result.addAll(scene.getSceneItemNames());

        return result;
    }

    /**
     * The choice list is built from the shared copy. Then each input gets two dynamic states keyed
     * by its uuid: "inputmutestate-<uuid>" set to muted or unmuted, and "inputvolume-<uuid>"
     * holding the dB value as text. For example, -6.5 becomes "-6.5".
     */
    public static void setInputs(ArrayList<ObsInput> newInputs, TouchPortalCommunicator tpCommRef) {
        inputs.clear();
        inputs.addAll(newInputs);
        tpCommRef.updateChoiceList("obs2Inputs", getInputsStrings());

        for (ObsInput input : newInputs) {
            tpCommRef.createState("inputmutestate-"+input.getInputUuid(), input.getInputName() + " - Muted State", (input.isMuted() ? "muted" : "unmuted"), "Input Mute State");
            tpCommRef.createState("inputvolume-"+input.getInputUuid(), input.getInputName() + " - Volume (dB)", input.getVolumeDb()+"", "Input Volume (dB)");
        }
    }

    private static ArrayList<String> getInputsStrings() {
        
        ArrayList<String> inputList = new ArrayList<String>();

        for (ObsInput input : inputs)
            inputList.add(input.getInputName());

        return inputList;
    }

    private static ArrayList<String> getInputsStringsSimple() {
        
        ArrayList<String> inputList = new ArrayList<String>();

        for (ObsInput input : inputs)
            inputList.add(input.getInputName());

        return inputList;
    }

    /**
     * Every input whose mute request id matches ignoring case is updated, and the input itself
     * pushes its state through tpCommRef.
     */
    public static void updateInputMuteState(String requestId, boolean isMuted, TouchPortalCommunicator tpCommRef) {
        
        for (ObsInput input : inputs)

            if (input.getReqIdForMute().equalsIgnoreCase(requestId))
                input.updateMuted(isMuted, tpCommRef);
    }

    /**
     * The multiplier is only stored on the input. The dB value goes through updateVolume, which
     * also receives tpCommRef.
     */
    public static void updateInputVolumeState(String requestId, double volMul, double volDb, TouchPortalCommunicator tpCommRef) {
        
        for (ObsInput input : inputs)

            if (input.getReqIdForVolume().equalsIgnoreCase(requestId)) {
                input.setVolumeMul(volMul);
                input.updateVolume(volDb, tpCommRef);
            }
    }

    /**
     * The first kind seen under a name wins. A later kind with the same name in any letter case is
     * discarded, not merged.
     */
    public static void addInputKind(ObsInputKind kind) {
        
        for (ObsInputKind inputKind : inputKinds)
            if (inputKind.getName().equalsIgnoreCase(kind.getName()))
                return;
        
        inputKinds.add(kind);
    }

    /**
     * Every kind whose settings request id matches receives the settings JSON.
     */
    public static void processInputKind(String reqId, JSONObject settingsJson) {
        
        for (ObsInputKind inputKind : inputKinds)
            if (inputKind.getSettingsReqId().equalsIgnoreCase(reqId)) {
                inputKind.processSettings(settingsJson);
            }
    }

    /**
     * Returns the first case-insensitive match, or null.
     */
    public static ObsInput getInputByName(String name) {
        
        for (ObsInput input : inputs)
            if (input.getInputName().equalsIgnoreCase(name))
                return input;

        return null;
    }

    /**
     * Uuids are compared ignoring case. The method returns null when nothing matches.
     */
    public static ObsInput getInputByUuid(String uuid) {
        
        for (ObsInput input : inputs)
            if (input.getInputUuid().equalsIgnoreCase(uuid))
                return input;

        return null;
    }

    /**
     * The local filter object is needed only for bookkeeping and for toggle. The "on" and "off"
     * options send their request even when no local filter is found. Any option other than on, off
     * or toggle does nothing.
     */
    public static void doFilterChange(String filterOption, String filterSource, String filterName) {
        
        ObsScene referenceScene = getSceneFromName(filterSource);
        ObsInput referenceInput = getInputByName(filterSource);
        // A scene takes precedence over an input with the same name. If neither is known, filter
        // is null.
        ObsSourceFilter filter = referenceScene != null ? referenceScene.getFilterByName(filterName)
                : referenceInput != null ? referenceInput.getFilterByName(filterName) : null;

        switch (filterOption.toLowerCase()) {

            case "on": {
                // The local flag is set before the request is sent, without waiting for OBS to
                // confirm.
                if (filter != null) filter.setEnabled(true);
                OBS.sendRequest("SetSourceFilterEnabled", "sourceName", filterSource, "filterName", filterName, "filterEnabled", true);
                break;
            }

            case "off": {
                if (filter != null) filter.setEnabled(false);
                OBS.sendRequest("SetSourceFilterEnabled", "sourceName", filterSource, "filterName", filterName, "filterEnabled", false);
                break;
            }

            case "toggle": {
                // Toggle computes the new value from the local flag, so it cannot run without a
                // known filter.
                if (filter == null) {
                    Logger.get().logError("Could not find filter '" + filterName + "' on a scene or input with name " + filterSource);
                    break;
                }

                // For example, a local flag of true becomes false, and false is what gets sent.
                filter.setEnabled(!filter.isEnabled());
                OBS.sendRequest("SetSourceFilterEnabled", "sourceName", filterSource, "filterName", filterName, "filterEnabled", filter.isEnabled());
                break;
            }
        }
    }

    /**
     * Scenes are searched before inputs, and the search stops at the first match. A filter whose
     * request id matches nothing is dropped without a log entry.
     */
    public static void addFilterToSource(String requestId, ObsSourceFilter filterItem, TouchPortalCommunicator tpCommRef) {
        
        for (ObsScene scene : scenes)
            if (scene.getRequestIdForFilters().equalsIgnoreCase(requestId)) {
                scene.addFilter(filterItem);
                return;
            }

        for (ObsInput input : inputs)
            if (input.getReqIdForFilters().equalsIgnoreCase(requestId)) {
                input.addFilter(filterItem);
                return;
            }
    }

    /**
     * Two choice lists are pushed: the hotkey names received from OBS, and the fixed key ids from
     * ObsKeys used by doTriggerHotkeyBySequence.
     */
    public static void setHotkeyList(ArrayList<String> newKeys, TouchPortalCommunicator tpCommRef) {
        hotkeys.clear();
        hotkeys.addAll(newKeys);
        tpCommRef.updateChoiceList("obs2Hotkeys", hotkeys);
        tpCommRef.updateChoiceList("obs2HotkeyIds", ObsKeys.hotkeys);
    }

    public static void doTriggerHotkeyByName(String hotkeyName) {
        OBS.sendRequest("TriggerHotkeyByName", "hotkeyName", hotkeyName);
    }

    public static void doTriggerHotkeyBySequence(String hotkeyId, boolean isShift, boolean isCtrl, boolean isAlt) {
        System.err.println("hotkeyId: "+hotkeyId+", isShift:"+isShift+", isCtrl:"+isCtrl+", isAlt:"+isAlt);
        // The modifiers travel as a nested object with shift, control and alt booleans under
        // "keyModifiers".
        JSONObject modifiers = new JSONObject();
        modifiers.put("shift", isShift);
        modifiers.put("control", isCtrl);
        modifiers.put("alt", isAlt);
        OBS.sendRequest("TriggerHotkeyByKeySequence", "keyId", hotkeyId, "keyModifiers", modifiers);
    }

    public static void updateStreamingState(String newState, TouchPortalCommunicator tpCommRef) {
        
        // The raw string is mapped to an enum through StringEnum before it is compared.
        StreamingState newStreamState = StringEnum.fromString(StreamingState.class, newState);
        
        // Only a real change is pushed and logged, so repeated identical updates cause no Touch
        // Portal traffic.
        if (streamingState != newStreamState) {

            streamingState = newStreamState;
            tpCommRef.updateState("com.zenbetra.obsthesecond.state_streaming", newStreamState.getValue());
            Logger.get().log("Update - Stream state: "+streamingState.getValue(), true);
        }
    }

    /**
     * Matching ignores letter case. Any value other than start, stop or toggle sends nothing.
     */
    public static void doChangeStreamState(String state) {
        
        switch(state.toLowerCase()) {
            
            case "start": {
                OBS.sendRequest("StartStream");
                break;
            }

            case "stop": {
                OBS.sendRequest("StopStream");
                break;
            }

            case "toggle": {
                OBS.sendRequest("ToggleStream");
                break;
            }
        }
    }

    /**
     * Unlike the stream and record updates, this pushes and logs on every call, even when the
     * value is unchanged.
     */
    public static void updateVirtualCamState(boolean isEnabled, TouchPortalCommunicator tpCommRef) {
        
        virtualCamState = isEnabled;
        tpCommRef.updateState("com.zenbetra.obsthesecond.state_virtual_cam", (isEnabled ? "enabled" : "disabled"));
        Logger.get().log("Update - Virtual Cam: "+(isEnabled ? "enabled" : "disabled"), true);
    }

    /**
     * Only start and stop are recognised, in any letter case. There is no toggle here.
     */
    public static void doChangeVirtualCamState(String state) {
        
        switch (state.toLowerCase()) {
            
            case "start": {
                OBS.sendRequest("StartVirtualCam");
                break;
            }

            case "stop": {
                OBS.sendRequest("StopVirtualCam");
                break;
            }
        }
    }

    public static void updateRecordingState(String newState, TouchPortalCommunicator tpCommRef) {
        
        // Same change-only push as updateStreamingState.
        RecordingState newRecState = StringEnum.fromString(RecordingState.class, newState);

        if (recordingState != newRecState) {
            recordingState = newRecState;
            tpCommRef.updateState("com.zenbetra.obsthesecond.state_record", newRecState.getValue());
            Logger.get().log("Update - Recording state: "+recordingState.getValue(), true);
        }
    }

    /**
     * The action string is mapped to RecordingAction first. Note that UNPAUSE is sent as
     * "ResumeRecord".
     */
    public static void doChangeRecordState(String state) {
        
        RecordingAction newState = StringEnum.fromString(RecordingAction.class, state);

        switch (newState) {

            case START: {
                OBS.sendRequest("StartRecord");
                break;
            }

            case STOP: {
                OBS.sendRequest("StopRecord");
                break;
            }

            case TOGGLE: {
                OBS.sendRequest("ToggleRecord");
                break;
            }

            case PAUSE: {
                OBS.sendRequest("PauseRecord");
                break;
            }

            case UNPAUSE: {
                OBS.sendRequest("ResumeRecord");
                break;
            }
        }
    }

    public static void updateStudioModeState(boolean isEnabled, TouchPortalCommunicator tpCommRef) {
        
        // The cached flag is updated first, so a toggle made right after this reflects the new
        // value.
        studioModeState = isEnabled;

        tpCommRef.updateState("com.zenbetra.obsthesecond.state_current_studio_mode", isEnabled ? "enabled" : "disabled");
        Logger.get().log("Update - Studio Mode: "+(isEnabled ? "enabled" : "disabled"), true);
    }

    public static void doSetStudioMode(String selectSetStudioModeAction) {

        // The action must match exactly and in lower case. "Enable" sends nothing.
        switch (selectSetStudioModeAction) {
            
            case "enable": {
                OBS.sendRequest("SetStudioModeEnabled", "studioModeEnabled", true);
                break;
            }

            case "disable": {
                OBS.sendRequest("SetStudioModeEnabled", "studioModeEnabled", false);
                break;
            }

            case "toggle": {
                // For example, with the initial false, the first toggle asks OBS to enable studio
                // mode.
                OBS.sendRequest("SetStudioModeEnabled", "studioModeEnabled", ! studioModeState);
                break;
            }
        }
    }

    public static void doTriggerStudioModeTransition() {
        OBS.sendRequest("TriggerStudioModeTransition");
    }

    /**
     * Same copy-then-push pattern. Only the monitor names reach Touch Portal.
     */
    public static void addMonitors(ArrayList<ObsMonitor> newmonitors, TouchPortalCommunicator tpCommRef) {
        monitors.clear();
        monitors.addAll(newmonitors);
        tpCommRef.updateChoiceList("obs2Monitors", getMonitorStrings());
    }

    private static ArrayList<String> getMonitorStrings() {
        ArrayList<String> result = new ArrayList<String>();

        for (ObsMonitor monitor : monitors)
            result.add(monitor.getMonitorName());

        return result;
    }

    public static void doSaveScreenshot(String screenshotSource, String screenshotFile, String screenshotFormat, int sWidth, int sHeight, int quality) {
    
        // Source name, format and file path are always sent. The size and quality entries are
        // optional.
        ArrayList<KeyValuePairObject> args = new ArrayList<KeyValuePairObject>();

        args.add(new KeyValuePairObject("sourceName", screenshotSource));
        args.add(new KeyValuePairObject("imageFormat", screenshotFormat));
        args.add(new KeyValuePairObject("imageFilePath", screenshotFile));

        // A width or height of -1 or below omits that key. For example, 1920 and -1 send only
        // imageWidth=1920.
        if (sWidth > -1)
            args.add(new KeyValuePairObject("imageWidth", sWidth));
        
        if (sHeight > -1)
            args.add(new KeyValuePairObject("imageHeight", sHeight));

        // The cutoff is -2, not -1, so a quality of -1 is still sent, while -2 and below omit the
        // key.
        if (quality > -2)
            args.add(new KeyValuePairObject("imageCompressionQuality", quality));

        // The pairs go through KeyValuePairObject.toArray into the varargs parameter, so
        // sendRequest's even-length and String-key checks apply to its result.
        OBS.sendRequest("SaveSourceScreenshot", KeyValuePairObject.toArray(args));
    }

    public static void setSupportedImageFormats(JSONArray response, TouchPortalCommunicator tpCommRef) {
        
        // The list is cleared before parsing, so a failure leaves it empty or holding only the
        // entries copied before the error.
        supportedImageFormats.clear();

        try {

            // Each element is cast to String. The first element that is not a String ends the loop
            // through the catch below.
            for (int i=0; i<response.size(); i++)
                supportedImageFormats.add((String)response.get(i));
        }
        catch (Exception ex) {
            Logger.get().logError("Failed to get supported image formats information from websocket. Parseing failed. Reason: "+ex.getMessage());
        }

        // The raw response array is pushed, not the copied list, so Touch Portal receives it even
        // when copying failed partway.
        tpCommRef.updateChoiceList("obs2screenshotFormat", response);
    }

    public static void doChangeRecordDirectory(String recDir) {
       OBS.sendRequest("SetRecordDirectory", "recordDirectory", recDir);
    }

    public static void doCreateChapter(String chapterName) {
        OBS.sendRequest("CreateRecordChapter", "chapterName", chapterName);
    }

    /**
     * Six lower-cased action words map to OBS media action constants. Any other word sends
     * nothing.
     */
    public static void doMediaSourceAction(String inputName, String action) {
    
        switch (action.toLowerCase()) {
            
            case "play": {
                OBS.sendRequest("TriggerMediaInputAction", "inputName", inputName, "mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY");
                break;
            }

            case "pause": {
                OBS.sendRequest("TriggerMediaInputAction", "inputName", inputName, "mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE");
                break;
            }

            case "stop": {
                OBS.sendRequest("TriggerMediaInputAction", "inputName", inputName, "mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_STOP");
                break;
            }

            case "restart": {
                OBS.sendRequest("TriggerMediaInputAction", "inputName", inputName, "mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART");
                break;
            }

            case "next": {
                OBS.sendRequest("TriggerMediaInputAction", "inputName", inputName, "mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_NEXT");
                break;
            }
            
            case "previous": {
                OBS.sendRequest("TriggerMediaInputAction", "inputName", inputName, "mediaAction", "OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PREVIOUS");
                break;
            }
        }
    }

    /**
     * This goes through the vendor request with the payload {"scene": name}. currentScene is not
     * changed here, only by updateCurrentScene.
     */
    public static void switchScene(String scene) {
        JSONObject data = new JSONObject();
        data.put("scene", scene);
        sendVendorMessage("switch_scene", data);
        Logger.get().log("Executed Request for Switching scene to " + scene);
    }

    /**
     * The message is wrapped as a "CallVendorRequest" with a fixed vendor name and the command as
     * requestType. requestData is omitted entirely when it is null. Unlike sendRequest, the
     * message id is not returned.
     */
    public static void sendVendorMessage(String command, JSONObject requestData) {
        JSONObject data = new JSONObject();
        data.put("vendorName", "aitum-vertical-canvas");
        data.put("requestType", command);
        
        if (requestData != null)
            data.put("requestData", requestData);

        ObsMessage msg = new ObsMessage("CallVendorRequest", data);
        Logger.get().log("Sending vendor request to OBS: "+msg.toJSONString(), true);
        ConnectionManager.get().addToQueue(msg);
    }

    /**
     * This is the vendor-request counterpart of doChangeStreamState. A null option or an unknown
     * option is logged instead of being ignored silently.
     */
    public static void setStreamState(String option) {
        
        if (option == null) {
            Logger.get().logError("Could not change the Stream state because the option was not specified");
            return;
        }

        switch (option.toLowerCase()) {
            
            case "start":
                OBS.sendVendorMessage("start_streaming", null);
                Logger.get().log("Executed Request to start Streaming");
                break;

            case "stop":
                OBS.sendVendorMessage("stop_streaming", null);
                Logger.get().log("Executed Request to stop Streaming");
                break;

            case "toggle":
                OBS.sendVendorMessage("toggle_streaming", null);
                Logger.get().log("Executed Request to toggle Streaming");
                break;

            default:
                Logger.get().logError("Could not change the Stream state because an invalid option was specified.");
        }
    }

    /**
     * Vendor-request counterpart of doChangeVirtualCamState, with the same null and unknown-option
     * logging as setStreamState.
     */
    public static void setVirtualCamState(String option) {

        if (option == null) {
            Logger.get().logError("Could not change the Virtual Cam state because the option was not specified");
            return;
        }

        switch (option.toLowerCase()) {
            
            case "start":
                OBS.sendVendorMessage("start_virtual_camera", null);
                Logger.get().log("Executed Request to start virtual cam");
                break;

            case "stop":
                OBS.sendVendorMessage("stop_virtual_camera", null);
                Logger.get().log("Executed Request to stop virtual cam");
                break;

            default:
                Logger.get().logError("Could not change the Virtual Cam state because an invalid option was specified.");
        }
    }

    /**
     * The chapter goes through the vendor request under the key "chapter_name", whereas
     * doCreateChapter sends a plain CreateRecordChapter request.
     */
    public static void setChapter(String chapter) {
        JSONObject data = new JSONObject();
        data.put("chapter_name", chapter);
        sendVendorMessage("add_chapter", data);
        Logger.get().log("Executed Request to add a chapter with name " + chapter);
    }

    /**
     * This is a plain request, so its reply arrives in the regular response format. The two
     * methods below use vendor requests.
     */
    public static void requestScenes() {
        sendRequest("GetSceneList");
        Logger.get().log("Requesting scenes");
    }

    public static void requestCurrentScene() {
        sendVendorMessage("current_scene", null);
        Logger.get().log("Requesting current scene state");
    }

    public static void requestCurrentStatus() {
        sendVendorMessage("status", null);
        Logger.get().log("Requesting current status");
    }

    /**
     * Unlike the other update methods, there is no null check and no change check, so every call
     * is stored and pushed.
     */
    public static void updateCurrentScene(String newScene, TouchPortalCommunicator tpCommRef) {
        currentScene = newScene;
        tpCommRef.updateState("com.zenbetra.obsthesecond.current_scene", newScene);
    }

    public static void updateBacktrackState(String newState, TouchPortalCommunicator tpCommRef) {

        // A stored "active" and a new "ACTIVE" count as equal, so nothing is pushed. Both the
        // field and the Touch Portal state get the lower-cased value.
        if (!backtrackState.equalsIgnoreCase(newState)) {
            backtrackState = newState.toLowerCase();
            tpCommRef.updateState("com.zenbetra.obsthesecond.state_backtrack", newState.toLowerCase());
            Logger.get().log("Update - Backtrack state: "+backtrackState, true);
        }
    }

    public static void setSpecialInputs(Object specialInputs, TouchPortalCommunicator tpCommRef) {
        throw new UnsupportedOperationException("Unimplemented method 'setSpecialInputs'");
    }

    /**
     * Requests go out in a fixed order. The input is created hidden, the method waits for its
     * scene item id, sends the transform, pauses 100 ms, then enables the item. This way the
     * source is shown only after its transform request has been sent.
     */
    public static void doCreateSourceImage(String sceneName, String sourceName, String filePath, String xStr, String yStr, String scaleXStr, String scaleYStr) {

        JSONObject settings = new JSONObject();
        settings.put("file", filePath);

        String id = sendRequest("CreateInput",
                                                "sceneName", sceneName,
                                                "inputName", sourceName,
                                                "inputKind", "image_source",
                                                "inputSettings", settings,
                                                "sceneItemEnabled", false
                                                );

        // Blocks the calling thread for up to 5 seconds. The returned text is parsed as the long
        // sceneItemId for both follow-up requests.
        String sceneItem = waitForTrackingIdValue(id);

        if (sceneItem != null) {
            
            Logger.get().log("Created [Source] "+sourceName+" [from Scene] "+sceneName+" [File] "+filePath);

            ArrayList<KeyValuePairObject> transformsToProcess = new ArrayList<KeyValuePairObject>();
            
            // Scale and position are each handed to Tools.addDoubleTransformAttributeIfSet, which
            // decides per value whether it joins the transform.
            Tools.addDoubleTransformAttributeIfSet("scaleX", scaleXStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("scaleY", scaleYStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("positionX", xStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("positionY", yStr, transformsToProcess);
            
            sendRequest("SetSceneItemTransform",
                        "sceneName", sceneName,
                        "sceneItemId", Long.parseLong(sceneItem),
                        "sceneItemTransform", KeyValuePairObject.toJson(transformsToProcess)
                        );

            Tools.sleep(100);

            sendRequest("SetSceneItemEnabled",
                        "sceneName", sceneName,
                        "sceneItemId", Long.parseLong(sceneItem),
                        "sceneItemEnabled", true
                        );

            Logger.get().log("Created Source is transformed and shown [Source] "+sourceName+" [from Scene] "+sceneName+" [Location] "+xStr+", "+yStr+" [Scale] "+scaleXStr+" - "+scaleYStr);
        }
        else
            Logger.get().logError("Could not create [Source] "+sourceName+" [from Scene] "+sceneName+" [File] "+filePath);
    }

    /**
     * Same create-hidden, transform, then enable sequence as the image method, with a 50 ms pause
     * instead of 100. An optional chroma key filter is added before the enable step. The filter is
     * named after the source, so "Intro" gets "Intro-chromakey".
     */
    public static void doCreateSourceVideo(String sceneName, String sourceName, String filePath, String xStr, String yStr, String scaleXStr, String scaleYStr, String chromaKey) {
        
        JSONObject settings = new JSONObject();
        // The settings point the media source at a local file and clear it when playback ends.
        settings.put("local_file", filePath);
        settings.put("is_local_file", true);
        settings.put("clear_on_media_end", true);

        String id = sendRequest("CreateInput",
                                "sceneName", sceneName,
                                "inputName", sourceName,
                                "inputKind", "ffmpeg_source",
                                "inputSettings", settings,
                                "sceneItemEnabled", false
                                );

        String sceneItem = waitForTrackingIdValue(id);

        if (sceneItem != null) {
            
            Logger.get().log("Created [Source] "+sourceName+" [from Scene] "+sceneName+" [File] "+filePath);

            ArrayList<KeyValuePairObject> transformsToProcess = new ArrayList<KeyValuePairObject>();

            Tools.addDoubleTransformAttributeIfSet("scaleX", scaleXStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("scaleY", scaleYStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("positionX", xStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("positionY", yStr, transformsToProcess);

            sendRequest("SetSceneItemTransform",
                                                "sceneName", sceneName,
                                                "sceneItemId", Long.parseLong(sceneItem),
                                                "sceneItemTransform", KeyValuePairObject.toJson(transformsToProcess)
                                                );

            Tools.sleep(50);

            // "none" in any letter case skips the chroma key filter. Any other value is
            // lower-cased and used as the key colour type. A null chromaKey throws
            // NullPointerException here, after the source already exists.
            if (! chromaKey.equalsIgnoreCase("none")) {

                JSONObject chromaSettings = new JSONObject();
                chromaSettings.put("key_color_type", chromaKey.toLowerCase());

                sendRequest("CreateSourceFilter",
                            "sourceName", sourceName,
                            "filterName", sourceName+"-chromakey",
                            "filterKind", "chroma_key_filter",
                            "filterSettings", chromaSettings
                            );

                Tools.sleep(50);
            }

            sendRequest("SetSceneItemEnabled",
                        "sceneName", sceneName,
                        "sceneItemId", Long.parseLong(sceneItem),
                        "sceneItemEnabled", true
                        );

            Logger.get().log("Created Source is transformed and shown [Source] "+sourceName+" [from Scene] "+sceneName+" [Location] "+xStr+", "+yStr+" [Scale] "+scaleXStr+" - "+scaleYStr);
        }
        else
            Logger.get().logError("Could not create [Source] "+sourceName+" [from Scene] "+sceneName+" [File] "+filePath);
    }
    
    /**
     * size is parsed before any request is sent, so a non-numeric size throws before anything is
     * created. color goes through toObsColor.
     */
    public static void doCreateSourceText(String sceneName, String sourceName, String text, String xStr, String yStr, String font, String size, String color) {
        
        JSONObject fonts = new JSONObject();
        fonts.put("face", font);
        fonts.put("size", Integer.parseInt(size));

        JSONObject settings = new JSONObject();
        settings.put("text", text);
        settings.put("color", OBS.toObsColor(color));
        settings.put("font", fonts);

        // This is the default kind. The loop below replaces it with the last known kind, in list
        // order, whose name contains "text_gdiplus".
        String inputKind = "text_gdiplus_v3"; 
        
        for (ObsInputKind kind : OBS.inputKinds)
            if (kind.getName().contains("text_gdiplus"))
                inputKind = kind.getName();

        String id = sendRequest("CreateInput",
                                "sceneName", sceneName,
                                "inputName", sourceName,
                                "inputKind", inputKind,
                                "inputSettings", settings,
                                "sceneItemEnabled", false
                                );


        String sceneItem = waitForTrackingIdValue(id);

        if (sceneItem != null) {
            
            Logger.get().log("Created [Source] "+sourceName+" [from Scene] "+sceneName+" [Text] "+text);

            /**
             * Registers the new scene item locally so it can be selected before the next refresh.
             */
            try {
                // The local item is created disabled with only its id and source name. Any failure
                // here is logged, and the transform and enable steps still run.
                ObsScene createdScene = OBS.getSceneFromName(sceneName);

                if (createdScene != null) {
                    ObsSceneItem obsSceneItem = new ObsSceneItem();
                    obsSceneItem.setEnabled(false);
                    obsSceneItem.setId(Long.parseLong(sceneItem));
                    obsSceneItem.setSourceName(sourceName);
                    createdScene.addSceneItem(obsSceneItem);
                }
                else
                    System.out.println("No scene found to add the just created scene item to.");
            }
            catch (Exception ex) {
                Logger.get().logError("Could not add the scene item internally due to an error, can't be selected normally. Issue: "+ex.getMessage());
            }

            ArrayList<KeyValuePairObject> transformsToProcess = new ArrayList<KeyValuePairObject>();

            // Only position is applied to text sources, not scale.
            Tools.addDoubleTransformAttributeIfSet("positionX", xStr, transformsToProcess);
            Tools.addDoubleTransformAttributeIfSet("positionY", yStr, transformsToProcess);

            sendRequest("SetSceneItemTransform",
                                                "sceneName", sceneName,
                                                "sceneItemId", Long.parseLong(sceneItem),
                                                "sceneItemTransform", KeyValuePairObject.toJson(transformsToProcess)
                                                );

            Tools.sleep(50);

            sendRequest("SetSceneItemEnabled",
                        "sceneName", sceneName,
                        "sceneItemId", Long.parseLong(sceneItem),
                        "sceneItemEnabled", true
                        );

            Logger.get().log("Created Source is transformed and shown [Source] "+sourceName+" [from Scene] "+sceneName+" [Location] "+xStr+", "+yStr);
        }
        else
            Logger.get().logError("Could not create [Source] "+sourceName+" [from Scene] "+sceneName+" [Text] "+text);
    }

    /**
     * Values are stored under request ids and removed when they are read, so each value is
     * consumed by one waiter. The ConcurrentHashMap allows filling and draining from different
     * threads.
     */
    public static ConcurrentHashMap<String, String> trackingIds = new ConcurrentHashMap<String, String>();

    /**
     * Polls for the value stored under the given request id for up to 5 seconds; null if none arrived.
     */
    private static String waitForTrackingIdValue(String id) {
        
        // Polls every 50 ms for up to 5000 ms, which is about 100 attempts. A value that arrives
        // after the timeout stays in the map.
        long start = System.currentTimeMillis();
        String result = null;

        while (System.currentTimeMillis() - start < 5000) {
            result = trackingIds.remove(id);

            if (result != null)
                break;

            Tools.sleep(50);
        }

        return result;
    }

    /**
     * Converts an RRGGBB hex string (optional '#', trailing alpha ignored) into OBS's BGR integer.
     */
    public static int toObsColor(String hex) {
        // At least six hex digits must remain after the trim and the '#' removal.
        hex = hex.trim().replace("#","");

        if (hex.length() == 8)
            hex = hex.substring(0, 6);

        int r = Integer.parseInt(hex.substring(0,2), 16);
        int g = Integer.parseInt(hex.substring(2,4), 16);
        int b = Integer.parseInt(hex.substring(4,6), 16);
        // "#FF8000" gives r=255, g=128 and b=0. That yields (0<<16)|(128<<8)|255 = 33023, which is
        // 0x0080FF.
        return (b << 16) | (g << 8) | r;
    }

    /**
     * The input is removed by name, which removes it wherever it is used.
     */
    public static void doRemoveSource(String name) {
       sendRequest("RemoveInput", "inputName", name);
       Logger.get().log("Requested to remove source/scene item/input: " + name);
    }

    public static void doSetMonitoringType(String name, String monitorType) {
        
        // Any text other than the two recognised labels, in any letter case, falls back to no
        // monitoring.
        String monitorCodename = "OBS_MONITORING_TYPE_NONE";

        if (monitorType.equalsIgnoreCase("Monitor Only"))
            monitorCodename = "OBS_MONITORING_TYPE_MONITOR_ONLY";
        else if (monitorType.equalsIgnoreCase("Monitor and Output"))
            monitorCodename = "OBS_MONITORING_TYPE_MONITOR_AND_OUTPUT";

        sendRequest("SetInputAudioMonitorType", "inputName", name, "monitorType", monitorCodename);
        Logger.get().log("Requested to change Monitoring Type to " + monitorType + " for item/input: " + name);
    }

    public static void doSetSourceVolumeByName(String name, String volumeString) {
        
        // 0.0 is never sent. A parse failure returns first.
        Double volume = 0.0;

        try {
            volume = Double.parseDouble(volumeString);
        }
        catch (Exception ex) {
            Logger.get().logError("Could not set volume [Source] "+name+" [Volume] "+volumeString+" [Reason] "+ex.getMessage());
            return;
        }

        // The limits are inclusive. "-6" is sent as -6.0, "26" passes, "30" and "-101" are
        // rejected and logged, and "abc" is already rejected at parse time.
        if (volume < -100.0 || volume > 26.0) {
            Logger.get().logError("Could not set volume [Source] "+name+" [Volume] "+volumeString+" [Reason] The specified volume (dB) is outside of the allowed range of -100 to 26.");
            return;
        }

        sendRequest("SetInputVolume", "inputName", name, "inputVolumeDb", volume);
        Logger.get().log("Requested to Set Volume to " + volumeString + " for item/input: " + name);
    }
}
