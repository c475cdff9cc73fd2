/*
 * Starts the plugin process and turns incoming Touch Portal messages into calls on the OBS,
 * ConnectionManager and Logger classes. main builds a TouchPortalCommunicator around an anonymous
 * TpMessageListener, runs it on its own thread, links it to ConnectionManager, pushes the local
 * font list into a choice list and then blocks until that thread ends. Action and connector
 * callbacks read their option values through getData, keyed by option id, and dispatch on the
 * action or connector id string. Pairing and settings messages feed connection values into
 * ConnectionManager and request a single reconnect only after all values have been read. The
 * static tpComm field is shared between main and the list-change callback that refreshes choice
 * lists.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.KeyValuePair;
import com.zenbetra.obsthesecond.TouchPortal.Logger;
import com.zenbetra.obsthesecond.TouchPortal.TouchPortalCommunicator;
import com.zenbetra.obsthesecond.TouchPortal.TpMessageListener;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds the entry point and one static helper; all message handling lives in the listener built
 * inside main.
 */
public class Main {

    public static final String PLUGIN_ID = "com.zenbetra.obsthesecond";
    /**
     * Assigned in main before the communicator thread starts, so callbacks running on that thread,
     * such as the list-change handler calling updateChoiceList, see it set; it is null until main
     * runs.
     */
    public static TouchPortalCommunicator tpComm = null;
    public static final String TAG = "OBS-theSecond";

    /**
     * Steps run in this order: build the communicator, start its thread, link it to
     * ConnectionManager, push the font list, then join, which blocks main until the communicator's
     * run method returns.
     */
    public static void main(String[] args)  {
        System.setProperty("file.encoding","UTF-8");
        // Every callback lives in this anonymous listener; several of them refer to the static
        // tpComm, whose assignment on this line completes before the thread that delivers messages
        // is started.
        tpComm = new TouchPortalCommunicator(new TpMessageListener() {

            // Runs when Touch Portal asks the plugin to close; any exception from
            // ConnectionManager.close is caught and logged, so the callback still returns normally
            // and logs its closing message afterwards.
            @Override
            public void onCloseMsgReceived() {
                Logger.get().log("Closing down plugin...");

                try {
                    ConnectionManager.get().close();

                } catch (Exception e) {
                    Logger.get().logError("Error during closing plugin: " + e.getMessage());
                }

                Logger.get().log("Closing down plugin SUCCESS!");
            }

            // Dispatches a triggered action by its actionId to one call on OBS or on a looked-up
            // scene or input; each case pulls its options with getData, which yields an empty
            // string when an option is absent from the message, so later toLowerCase calls then
            // pass an empty string on.
            @Override
            public void onActionMsgReceived(JSONObject data) {
                // A message without an actionId only gets logged as invalid in the else branch and
                // nothing is executed.
                if (data.containsKey("actionId")) {

                    // Matching is exact and case-sensitive, as with any String switch; an id not
                    // listed here falls to the default case and is logged as a warning.
                    switch ((String)data.get("actionId")) {
                        case "tpObsTheSecondAction001":
                            String selectedProgramScene = getData(data, "obs2Scenes");
                            Logger.get().log("Action triggered - Switch Program Scene: " + selectedProgramScene, true);
                            OBS.doSwitchScene(selectedProgramScene);
                            break;

                        case "tpObsTheSecondAction002":
                            String optionStreamingState = getData(data, "obs2StreamStates");
                            Logger.get().log("Action triggered - Set Stream State: " + optionStreamingState, true);
                            // The chosen option text is lowercased before it is passed on, so a
                            // value such as "Start" reaches doChangeStreamState as "start"; the
                            // record, virtual cam and studio mode cases below do the same.
                            OBS.doChangeStreamState(optionStreamingState.toLowerCase());
                            break;

                        case "tpObsTheSecondAction003":
                            String optionRecordState = getData(data, "obs2RecordingStates");
                            Logger.get().log("Action triggered - Set Record State: " + optionRecordState, true);
                            OBS.doChangeRecordState(optionRecordState.toLowerCase());
                            break;

                        case "tpObsTheSecondAction005":
                            String optionVirtualCamState = getData(data, "obs2VirtualCamStates");
                            Logger.get().log("Action triggered - Set Virtual Cam State: " + optionVirtualCamState, true);
                            OBS.doChangeVirtualCamState(optionVirtualCamState.toLowerCase());
                            break;

                        case "tpObsTheSecondAction010":
                            String selectedProfile = getData(data, "obs2Profiles");
                            Logger.get().log("Action triggered - Switch Profile: " + selectedProfile, true);
                            OBS.doChangeProfile(selectedProfile);
                            break;

                        case "tpObsTheSecondAction015":
                            String selectedPreviewScene = getData(data, "obs2Scenes");
                            Logger.get().log("Action triggered - Switch Preview Scene: " + selectedPreviewScene, true);
                            OBS.doSwitchPreviewScene(selectedPreviewScene);
                            break;

                        case "tpObsTheSecondAction016":
                            // Same call as action 001, but the scene name comes from the
                            // obs2RawScene option instead of obs2Scenes; action 019 does the same
                            // for the preview scene.
                            String selectedProgramSceneRaw = getData(data, "obs2RawScene");
                            Logger.get().log("Action triggered - Switch Program Scene (RAW): " + selectedProgramSceneRaw, true);
                            OBS.doSwitchScene(selectedProgramSceneRaw);
                            break;

                        case "tpObsTheSecondAction017":
                            String selectSetStudioModeAction = getData(data, "obs2SetStudioMode");
                            Logger.get().log("Action triggered - Set Studio Mode to: " + selectSetStudioModeAction, true);
                            OBS.doSetStudioMode(selectSetStudioModeAction.toLowerCase());
                            break;

                        case "tpObsTheSecondAction018":
                            Logger.get().log("Action triggered - Trigger Studio Mode Transition. ", true);
                            // Takes no options, so getData is not called for this action.
                            OBS.doTriggerStudioModeTransition();
                            break;

                        case "tpObsTheSecondAction019":
                            String selectedPreviewSceneRAW = getData(data, "obs2RawScene");
                            Logger.get().log("Action triggered - Switch Preview Scene (RAW): " + selectedPreviewSceneRAW, true);
                            OBS.doSwitchPreviewScene(selectedPreviewSceneRAW);
                            break;

                        case "tpObsTheSecondAction020":
                            // Three options are read: the visibility choice, the scene name and
                            // the item name; the scene is looked up by name first and the other
                            // two are handed to it unchanged.
                            String visOption = getData(data, "obs2SceneItemVis");
                            String visScene = getData(data, "obs2Scenes");
                            String visSceneItem = getData(data, "obs2SceneItems");
                            Logger.get().log("Action triggered - Switch Visbility of Scene item: " + visSceneItem, true);

                            // A null result means the lookup found no scene with that name; the
                            // error is logged and the action ends without a visibility change.
                            ObsScene scene = OBS.getSceneFromName(visScene);
                            if (scene != null) {
                                scene.setSceneItemVisibility(visOption, visSceneItem);
                            }
                            else {
                                Logger.get().logError("Could not find scene in scenes collection with name " + visScene);
                            }
                            break;

                        case "tpObsTheSecondAction021":
                            String transScene = getData(data, "obs2Scenes");
                            String transSceneItem = getData(data, "obs2SceneItemsForTransform");
                            Logger.get().log("Action triggered - Transform Scene Item: " + transSceneItem, true);

                            ObsScene sceneTransform = OBS.getSceneFromName(transScene);

                            if (sceneTransform != null) {
                                // The item name and all thirteen transform values are passed as
                                // the raw option strings from getData; no parsing or range check
                                // is done here, and options missing from the message arrive as
                                // empty strings.
                                sceneTransform.doTransform(transSceneItem,
                                        getData(data, "obs2TransformSceneItemWidth"),
                                        getData(data, "obs2TransformSceneItemHeight"),
                                        getData(data, "obs2TransformSceneItemSourceWidth"),
                                        getData(data, "obs2TransformSceneItemSourceHeight"),
                                        getData(data, "obs2TransformSceneItemScaleX"),
                                        getData(data, "obs2TransformSceneItemScaleY"),
                                        getData(data, "obs2TransformSceneRotation"),
                                        getData(data, "obs2TransformSceneItemCropLeft"),
                                        getData(data, "obs2TransformSceneItemCropTop"),
                                        getData(data, "obs2TransformSceneItemCropRight"),
                                        getData(data, "obs2TransformSceneItemCropBottom"),
                                        getData(data, "obs2TransformSceneItemPosX"),
                                        getData(data, "obs2TransformSceneItemPosY")
                                );
                            }
                            else {
                                Logger.get().logError("Could not find scene in scenes collection with name " + transScene);
                            }

                            break;

                        case "tpObsTheSecondAction022":
                            // Builds a screenshot request: the source name may be one of the
                            // placeholder entries handled below, and width, height and quality
                            // arrive as text that is parsed and checked before anything is sent.
                            String screenshotSource = getData(data, "obs2AllSources");
                            String screenshotFormat = getData(data, "obs2screenshotFormat");
                            String screenshotFile = getData(data, "obs2screenshotFile");

                            String screenshotWidth = getData(data, "obs2screenshotWidth");
                            String screenshotHeight = getData(data, "obs2screenshotHeight");
                            String screenshotQuality = getData(data, "obs2screenshotQuality");

                            // Placeholder entries are matched after trimming and lowercasing, so "
                            // < Current Program Scene > " is replaced by the name held in
                            // OBS.currentProgramSceneName; any other name falls to default and is
                            // kept exactly as given, untrimmed.
                            switch (screenshotSource.trim().toLowerCase()) {
                                case "< current program scene >":
                                    screenshotSource = OBS.currentProgramSceneName;
                                    break;
                                case "< current preview scene >":
                                    screenshotSource = OBS.currentPreviewSceneName;
                                    break;
                                case "-= scenes =-":
                                case "-= scene items =-":
                                case "-= inputs =-":
                                    Logger.get().logError("You have selected a source category identifier as the source. These are not valid sources and are used to structure the selector only.");
                                    Logger.get().logError("Screenshot action cannot be exected.");
                                    // This return leaves onActionMsgReceived entirely, not just
                                    // the inner switch, so no screenshot is requested when a
                                    // category header entry was picked.
                                    return;
                                default:
                                    break;
                            }

                            // A blank or whitespace-only quality option leaves this at -1 without
                            // any warning.
                            int quality = -1; // OBS's default.
                            boolean isValid = true;
                            if (screenshotQuality != null && !screenshotQuality.trim().isEmpty()) {
                                try {
                                    quality = Integer.parseInt(screenshotQuality.trim());

                                    // The allowed range is -1 to 100 inclusive, so "100" and "-1"
                                    // pass while "101" marks the value invalid; text that does not
                                    // parse, such as "high", lands in the catch below and is
                                    // marked invalid too.
                                    if (quality < -1 || quality > 100) {
                                        isValid = false;
                                    }

                                } catch (Exception e) {
                                    isValid = false;
                                }

                                // Unlike width and height, a bad quality does not stop the action:
                                // it falls back to -1 with a warning. The flag has to be set back
                                // to true because the width and height checks below reuse it and
                                // would otherwise abort on the earlier quality error.
                                if (!isValid) {
                                    Logger.get().logWarn("Given quality value is not a valid number or does not fall in the allowed range: -1 <-> 100");
                                    Logger.get().logWarn("Quality set it -1, meaning default behavior");
                                    quality = -1;
                                    isValid = true; // resetting so screenshot can still be taken.
                                }
                            }

                            // Width is optional and stays -1 when blank; when given it must parse
                            // and lie between 8 and 4096 inclusive, so "1920" is accepted while
                            // "4" or "5000" make the whole action return with an error.
                            int sWidth = -1; // OBS's default.
                            if (screenshotWidth != null && !screenshotWidth.trim().isEmpty()) {
                                try {
                                    sWidth = Integer.parseInt(screenshotWidth.trim());

                                    if (sWidth < 8 || sWidth > 4096) {
                                        isValid = false;
                                    }

                                } catch (Exception e) {
                                    isValid = false;
                                }

                                // Returning here ends the handler, so neither the height check nor
                                // the screenshot call runs.
                                if (!isValid) {
                                    Logger.get().logError("Given width value is not a valid number or does not fall in the allowed range: 8 <-> 4096");
                                    Logger.get().logError("Screenshot action cannot be exected.");
                                    return;
                                }
                            }

                            int sHeight = -1; // OBS's default.
                            // Height follows the same rules as width: blank keeps -1, otherwise 8
                            // to 4096 inclusive; isValid is still true at this point because any
                            // width failure has already returned.
                            if (screenshotHeight != null && !screenshotHeight.trim().isEmpty()) {
                                try {
                                    sHeight = Integer.parseInt(screenshotHeight.trim());

                                    if (sHeight < 8 || sHeight > 4096) {
                                        isValid = false;
                                    }

                                } catch (Exception e) {
                                    isValid = false;
                                }

                                if (!isValid) {
                                    Logger.get().logError("Given height value is not a valid number or does not fall in the allowed range: 8 <-> 4096");
                                    Logger.get().logError("Screenshot action cannot be exected.");
                                    return;
                                }
                            }

                            // Reached only when every number that was given passed its check; the
                            // file path and format strings are forwarded without checks.
                            Logger.get().log("Action triggered - Save screenshot: " + screenshotSource + " -> " + screenshotFile, true);
                            OBS.doSaveScreenshot(screenshotSource, screenshotFile, screenshotFormat, sWidth, sHeight, quality);
                            break;

                        case "tpObsTheSecondAction023":
                            String inputMuteOption = getData(data, "obs2Option");
                            String inputMuteInput = getData(data, "obs2Inputs");
                            Logger.get().log("Action triggered - Change Mute State of Input: " + inputMuteInput, true);

                            // The input is looked up by name; when none matches, only an error is
                            // logged and the mute option is not applied.
                            ObsInput muteInput = OBS.getInputByName(inputMuteInput);
                            if (muteInput != null) {
                                muteInput.doMuteState(inputMuteOption);
                            }
                            else {
                                Logger.get().logError("Could not find Input in collection with name " + inputMuteInput);
                            }
                            break;

                        case "tpObsTheSecondAction024":
                            // Volume arrives as the option's text and is handed to doVolumeChange
                            // unchanged; the connector handler below calls the same method with a
                            // number converted to text.
                            String inputVolume = getData(data, "obs2Volume");
                            String inputVolumeInput = getData(data, "obs2Inputs");
                            Logger.get().log("Action triggered - Change Volume of Input: " + inputVolumeInput, true);

                            ObsInput volumeInput = OBS.getInputByName(inputVolumeInput);
                            if (volumeInput != null) {
                                volumeInput.doVolumeChange(inputVolume);
                            }
                            else {
                                Logger.get().logError("Could not find Input in collection with name " + inputVolumeInput);
                            }
                            break;

                        case "tpObsTheSecondAction025":
                            // Follows the same lookup-then-apply pattern as mute and volume, using
                            // doAudioBalanceChange with the raw option text.
                            String inputBalance = getData(data, "obs2Balance");
                            String inputBalanceInput = getData(data, "obs2Inputs");
                            Logger.get().log("Action triggered - Change Volume of Input: " + inputBalanceInput, true);

                            ObsInput balanceInput = OBS.getInputByName(inputBalanceInput);
                            if (balanceInput != null) {
                                balanceInput.doAudioBalanceChange(inputBalance);
                            }
                            else {
                                Logger.get().logError("Could not find Input in collection with name " + inputBalanceInput);
                            }
                            break;

                        case "tpObsTheSecondAction026":
                            String transition = getData(data, "obs2SceneTransitions");
                            Logger.get().log("Action triggered - Set Current Scene Transition: " + transition, true);
                            OBS.doSetCurrentTransition(transition);
                            break;

                        case "tpObsTheSecondAction027":
                            // The duration is forwarded as the raw option text, with no parsing at
                            // this point.
                            String transitionDuration = getData(data, "obs2TransitionDuration");
                            Logger.get().log("Action triggered - Set Current Scene Transition Duration: " + transitionDuration, true);
                            OBS.doSetCurrentTransitionDuration(transitionDuration);
                            break;

                        case "tpObsTheSecondAction028":
                            // obs2Filter is the choice list that onListChangeMsgReceived refills
                            // for this action whenever obs2AllSources changes, so the filter names
                            // offered depend on the chosen source.
                            String filterOption = getData(data, "obs2Option");
                            String filterSource = getData(data, "obs2AllSources");
                            String filterName = getData(data, "obs2Filter");

                            Logger.get().log("Action triggered - Change Source Filter: " + filterSource + " -> "+ filterName, true);
                            OBS.doFilterChange(filterOption, filterSource, filterName);
                            break;

                        case "tpObsTheSecondAction029":
                            String recDir = getData(data, "obs2RecDir");
                            Logger.get().log("Action triggered - Change Recording Directory to " + recDir, true);
                            OBS.doChangeRecordDirectory(recDir);
                            break;

                        case "tpObsTheSecondAction030":
                            String hotkeyName = getData(data, "obs2Hotkeys");
                            Logger.get().log("Action triggered - Trigger Hotkey by Name " + hotkeyName, true);
                            OBS.doTriggerHotkeyByName(hotkeyName);
                            break;

                        case "tpObsTheSecondAction031":
                            String hotkeyId = getData(data, "obs2HotkeyIds");
                            String hotkeyShift = getData(data, "obs2Shift");
                            String hotkeyControl = getData(data, "obs2Control");
                            String hotkeyAlt = getData(data, "obs2Alt");

                            Logger.get().log("Action triggered - Trigger Hotkey by ID " + hotkeyId, true);
                            // Each modifier becomes a boolean by a case-insensitive match on
                            // "yes", so "Yes" or "YES" set the flag and any other text, including
                            // the empty string for a missing option, clears it.
                            OBS.doTriggerHotkeyBySequence(hotkeyId,
                                    hotkeyShift.equalsIgnoreCase("yes"),
                                    hotkeyControl.equalsIgnoreCase("yes"),
                                    hotkeyAlt.equalsIgnoreCase("yes")
                            );
                            break;

                        case "tpObsTheSecondAction032":
                            String chapterName = getData(data, "obs2Chapter");

                            Logger.get().log("Action triggered - Create Chapter with Name " + chapterName, true);
                            OBS.doCreateChapter(chapterName);
                            break;

                        case "tpObsTheSecondAction033":
                            String inputName = getData(data, "obs2Inputs");
                            String action = getData(data, "obs2MediaSourceAction");

                            Logger.get().log("Action triggered - Trigger action on Media Source input " + inputName, true);

                            OBS.doMediaSourceAction(inputName, action);
                            break;

                        case "tpObsTheSecondAction034":
                            // The creation actions 034 to 036 log nothing themselves and pass
                            // every option, including position, size and scale, as raw text, with
                            // the target scene name first in each call.
                            OBS.doCreateSourceImage(
                                    getData(data, "obs2Scenes"),
                                    getData(data, "obs2Name"),
                                    getData(data, "obs2ImagePath"),
                                    getData(data, "obs2LocX"),
                                    getData(data, "obs2LocY"),
                                    getData(data, "obs2Width"),
                                    getData(data, "obs2Height")
                            );
                            break;

                        case "tpObsTheSecondAction035":
                            OBS.doCreateSourceVideo(
                                    getData(data, "obs2Scenes"),
                                    getData(data, "obs2Name"),
                                    getData(data, "obs2VideoPath"),
                                    getData(data, "obs2LocX"),
                                    getData(data, "obs2LocY"),
                                    getData(data, "obs2ScaleX"),
                                    getData(data, "obs2ScaleY"),
                                    getData(data, "obs2Chromakey")
                            );
                            break;

                        case "tpObsTheSecondAction036":
                            OBS.doCreateSourceText(
                                    getData(data, "obs2Scenes"),
                                    getData(data, "obs2Name"),
                                    getData(data, "obs2Text"),
                                    getData(data, "obs2LocX"),
                                    getData(data, "obs2LocY"),
                                    getData(data, "obs2Fonts"),
                                    getData(data, "obs2Size"),
                                    getData(data, "obs2Color")
                            );
                            break;

                        case "tpObsTheSecondAction037":
                            // This removal and the two actions after it identify the source only
                            // by the obs2Name option.
                            OBS.doRemoveSource(
                                    getData(data, "obs2Name")
                            );
                            break;

                        case "tpObsTheSecondAction038":
                            OBS.doSetMonitoringType(getData(data, "obs2Name"), getData(data, "obs2MonitoringType"));
                            break;

                        case "tpObsTheSecondAction039":
                            OBS.doSetSourceVolumeByName(getData(data, "obs2Name"), getData(data, "obs2Volume"));
                            break;

                        default:
                            // The full message JSON is logged so the unrecognised id can be seen
                            // in the log.
                            Logger.get().logWarn("Unknown action triggered: " + data.toJSONString());
                            break;
                    }

                }
                else {
                    Logger.get().logError("Incoming action message invalid: " + data.toJSONString() );
                }


            }

            // Handles connector value changes; only tpObsConnector001 is acted on and any other
            // connector id falls to the empty default case.
            @Override
            public void onConnectorChangeMsgReceived(JSONObject data) {
                Logger.get().log("Incoming Connector Value: " + data.toJSONString(), false);

                if (data.containsKey("connectorId")) {
                    switch ((String) data.get("connectorId")) {
                        case "tpObsConnector001":
                            // The target input comes from the connector's obs2Inputs data entry,
                            // read the same way as action options.
                            String input = getData(data, "obs2Inputs");

                            // A valueDecimal field takes precedence over value: the dial path
                            // passes its number on unchanged, while the slider path shifts it
                            // first.
                            if (data.containsKey("valueDecimal")) {
                                // The value is turned into text and parsed back, so both a JSON
                                // Long and a Double are accepted; for example a Long 12 becomes
                                // 12.0 and reaches doVolumeChange as "12.0".
                                double newVolume = Double.parseDouble(data.get("valueDecimal") + "");
                                Logger.get().log("Connector (Dial) triggered - Change Input Volume: " + input + " -> " + newVolume, true);

                                ObsInput volumeInput = OBS.getInputByName(input);
                                if (volumeInput != null) {
                                    volumeInput.doVolumeChange(newVolume + "");
                                }
                                else {
                                    Logger.get().logError("Could not find Input in collection with name " + input);
                                }
                            }
                            else if (data.containsKey("value")) {
                                // json-simple parses whole numbers as Long, which is what this
                                // cast expects.
                                long newVolume = (Long) data.get("value");
                                // Worked example: a slider value of 80 becomes -20 and 100 becomes
                                // 0; the result is passed on as text such as "-20".
                                newVolume = newVolume - 100; // slider value is offset by 100.
                                Logger.get().log("Connector (Slider) triggered - Change Input Volume: " + input + " -> " + newVolume, true);

                                ObsInput volumeInput = OBS.getInputByName(input);
                                if (volumeInput != null) {
                                    volumeInput.doVolumeChange(newVolume + "");
                                }
                                else {
                                    Logger.get().logError("Could not find Input in collection with name " + input);
                                }
                            }

                            break;

                        default:
                            break;
                    }
                }
            }

            // Only logs the message; the short connector ids are not stored.
            @Override
            public void onShortConnectorIdMsgReceived(JSONObject data) {
                Logger.get().log("Ignored incoming Connector Short Connector ids: " + data.toJSONString() + " but no connectors have been implemented.", true);
            }

            // Refreshes dependent choice lists while an action is being edited: changedKeys says
            // which option was changed and values holds the current option values, so a new scene
            // or source choice refills the list that depends on it.
            @Override
            public void onListChangeMsgReceived(String actionId, String instanceId, ArrayList<KeyValuePair> values, ArrayList<String> changedKeys, JSONObject data) {
                ObsScene scene;
                switch (actionId) {

                    case "tpObsTheSecondAction020":
                        // Work is done only when the scene option itself changed, so edits to the
                        // action's other options leave the item list as it is.
                        if (changedKeys.contains("obs2Scenes")) {
                            scene = null;

                            // Every obs2Scenes pair is handled, and each one found as a scene
                            // pushes its item names to obs2SceneItems; an unknown scene name
                            // leaves the list unchanged.
                            for (KeyValuePair pair : values) {

                                // Only handle the scenes so the source items list is populated.
                                if (pair.getKey().equalsIgnoreCase("obs2Scenes")) {
                                    scene = OBS.getSceneFromName(pair.getValue());
                                    // Update the dropdown
                                    if (scene != null) {
                                        tpComm.updateChoiceList("obs2SceneItems", scene.getSceneItemNames());
                                    }
                                }
                            }
                        }
                        break;

                    case "tpObsTheSecondAction021":
                        // Same steps as action 020, but the item names go to
                        // obs2SceneItemsForTransform, the list read by the transform action.
                        if (changedKeys.contains("obs2Scenes")) {
                            scene = null;

                            for (KeyValuePair pair : values) {

                                // Only handle the scenes so the source items list is populated.
                                if (pair.getKey().equalsIgnoreCase("obs2Scenes")) {
                                    scene = OBS.getSceneFromName(pair.getValue());
                                    // Update the dropdown
                                    if (scene != null) {
                                        tpComm.updateChoiceList("obs2SceneItemsForTransform", scene.getSceneItemNames());
                                    }
                                }

                            }
                        }
                        break;

                    case "tpObsTheSecondAction028":

                        if (changedKeys.contains("obs2AllSources")) {
                            for (KeyValuePair pair : values) {
                                // Check if given source is in the list of inputs or scenes.
                                if (pair.getKey().equalsIgnoreCase("obs2AllSources")) {
                                    // Scene names are checked before inputs, so a name used by
                                    // both a scene and an input gets the scene's filters.
                                    scene = OBS.getSceneFromName(pair.getValue());

                                    if (scene != null) {
                                        tpComm.updateChoiceList("obs2Filter", scene.getFilterStrings());
                                        // This return leaves the whole method after the first
                                        // successful update, so later pairs are not examined.
                                        return;
                                    }

                                    ObsInput input = OBS.getInputByName(pair.getValue());
                                    if (input != null) {
                                        tpComm.updateChoiceList("obs2Filter", input.getFilterStrings());
                                        return;
                                    }

                                    // Reached when the name matches neither a scene nor an input;
                                    // the filter list is not updated in that case.
                                    Logger.get().logWarn("Could not populate the filter list as the source '" + pair.getValue() +"' is not found as a scene or an input.");
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onBroadcastReceived(JSONObject data) {
                Logger.get().log("Ignored incoming Broadcast event, no broadcast implementations.", true);
            }

            @Override
            public void onNotificationOptionClickedReceived(JSONObject data) {
                Logger.get().log("Ignored incoming Notification Option clicked event, no notification implementations.", true);
            }

            // Runs after pairing; applies the settings array the message carries and reconnects
            // once at the end if any connection value changed. A message without a settings entry
            // changes nothing.
            @Override
            public void onPairedMsgReceived(JSONObject data) {
                Logger.get().log("Paired with Touch Portal. Processing settings...", false);

                // Records whether any update call reported a change, so a message that changes IP,
                // port and password triggers one reconnect rather than three.
                boolean needsReconnectCheck = false;
                if (data.containsKey("settings")) {
                    JSONArray settingsArray = (JSONArray) data.get("settings");

                    // Each array element is an object whose keys are setting names; every key of
                    // every element is checked, and names not listed in the switch are ignored.
                    for (int i=0;i<settingsArray.size();i++) {

                        JSONObject value = (JSONObject)settingsArray.get(i);
                        Set<String> keys = value.keySet();

                        for (String key: keys) {

                            Object keyValue = value.get(key);
                            switch (key) {
                                case "OBS Websocket IP Address":
                                    String wsIpAddress = (String)keyValue;
                                    // A true result from updateIp, updatePort or updatePassword
                                    // marks that a reconnect is needed; false leaves the flag as
                                    // it was.
                                    if (ConnectionManager.get().updateIp(wsIpAddress)) {
                                        Logger.get().log("Settings - Updated IP Address");
                                        needsReconnectCheck = true;
                                    }
                                    break;

                                case "OBS Websocket Port":
                                    String wsPort = (String)keyValue;
                                    if (ConnectionManager.get().updatePort(wsPort)) {
                                        Logger.get().log("Settings - Updated Port");
                                        needsReconnectCheck = true;
                                    }
                                    break;

                                case "OBS Websocket Password":
                                    String wsPassword = (String)keyValue;
                                    if (ConnectionManager.get().updatePassword(wsPassword)) {
                                        Logger.get().log("Settings - Updated Password");
                                        needsReconnectCheck = true;
                                    }
                                    break;

                                // Any text other than "on", in any letter case, turns extended
                                // logging off, so "ON" enables it while "off" or "" disable it.
                                case "Enable Extended logging":
                                    String logOption = (String) keyValue;
                                    if (logOption.equalsIgnoreCase("on")) {
                                        Logger.get().setExtensiveLogging(true);
                                    }
                                    else {
                                        Logger.get().setExtensiveLogging(false);
                                    }
                                    break;

                                default:
                                    break;

                            }
                        }
                    }

                    Logger.get().log("Paired with Touch Portal. Settings Processed.", false);
                    // The reconnect is requested only after the loop, so every changed value has
                    // already been passed to its update call when forceRefreshAndReconnect runs.
                    if (needsReconnectCheck) {
                        Logger.get().log("Paired with Touch Portal. Received updated connection data, applying and reconnecting...", false);
                        ConnectionManager.get().forceRefreshAndReconnect();
                    }
                }
            }

            // Same processing as pairing, but the settings come from the values array of a
            // settings update message; a message without values changes nothing.
            @Override
            public void onSettingsUpdateReceived(JSONObject json) {
                Logger.get().log("Getting settings.", true);
                boolean needsReconnectCheck = false;
                if (json.containsKey("values")) {
                    JSONArray valuesArray = (JSONArray) json.get("values");

                    for (int i=0;i<valuesArray.size();i++) {

                        JSONObject value = (JSONObject)valuesArray.get(i);
                        Set<String> keys = value.keySet();

                        for (String key: keys) {

                            Object keyValue = value.get(key);
                            switch (key) {
                                case "OBS Websocket IP Address":
                                    String wsIpAddress = (String)keyValue;
                                    if (ConnectionManager.get().updateIp(wsIpAddress)) {
                                        Logger.get().log("Settings - Updated IP Address");
                                        needsReconnectCheck = true;
                                    }
                                    break;

                                case  "OBS Websocket Port":
                                    String wsPort = (String)keyValue;
                                    if (ConnectionManager.get().updatePort(wsPort)) {
                                        Logger.get().log("Settings - Updated Port");
                                        needsReconnectCheck = true;
                                    }
                                    break;

                                case  "OBS Websocket Password":
                                    String wsPassword = (String)keyValue;
                                    if (ConnectionManager.get().updatePassword(wsPassword)) {
                                        Logger.get().log("Settings - Updated Password");
                                        needsReconnectCheck = true;
                                    }
                                    break;

                                case  "Enable Extended logging":
                                    String logOption = (String)keyValue;
                                    if (logOption.equalsIgnoreCase("on")) {
                                        Logger.get().setExtensiveLogging(true);
                                    }
                                    else {
                                        Logger.get().setExtensiveLogging(false);
                                    }
                                    break;

                                default:
                                    break;

                            }
                        }

                    }


                    // As in pairing, one reconnect covers all changed values, and the log text is
                    // the same as the pairing one.
                    if (needsReconnectCheck) {
                        Logger.get().log("Paired with Touch Portal. Received updated connection data, applying and reconnecting...", false);
                        ConnectionManager.get().forceRefreshAndReconnect();
                    }
                }
            }
        });
        // The communicator runs on its own thread, so main can go on to link it and push the font
        // list while messages are handled.
        Thread tpThread = new Thread(tpComm);
        tpThread.start();

        ConnectionManager.get().link(tpComm);

        try {
            // This is only the fonts installed on the system this plugin is ran on.
            // So if OBS is located on a different host, the fonts available might not always be the correct ones.
            // This way the "drop-down" list does get populated with some options but they might not work as intended necessarily.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Font family names found on this machine become the obs2Fonts choices read by the
            // text source action 036.
            ArrayList<String> fontNames = new ArrayList<>(Arrays.asList(ge.getAvailableFontFamilyNames()));
            tpComm.updateChoiceList("obs2Fonts", fontNames);
        }
        catch (Exception e) {
            // The failure is logged and startup continues, so the plugin still runs, just without
            // font choices.
            Logger.get().logError("Could not retrieve list of Fonts, all actions with fonts cannot be added due to this.");
        }

        // Blocks main until the communicator's run method returns; an interruption is caught and
        // only logged.
        try {
            tpThread.join();
        }
        catch (Exception e) {
            Logger.get().logError("Failing to properly set up the Touch Portal communicator protocol.");
        }
    }

    /**
     * Get the value of the selected action option in Touch Portal.
     *
     * @param data The JSON containing the selected action option data.
     * @param key The name of the option key.
     * @return The value of the selected option value or empty String if it was not found.
     */
    protected static String getData(JSONObject data, String key) {

        // Expects the message to hold a JSON array named data, made of objects with id and value
        // fields, as the action and connector messages handled here do.
        if (data.containsKey("data")) {
            JSONArray arr = (JSONArray)data.get("data");

            // Entries are scanned in order and the first id that matches key, ignoring case, wins,
            // so key "obs2scenes" finds an entry with id "obs2Scenes".
            for (int i=0;i<arr.size();i++) {
                JSONObject obj = (JSONObject) arr.get(i);

                if (obj.containsKey("id")) {
                    String id = (String)obj.get("id");

                    if (id.equalsIgnoreCase(key)) {
                        // The value is cast to String; a matching entry that has no value field
                        // yields null rather than the empty string.
                        return (String) obj.get("value");
                    }
                }
            }

        }

        // Reached when there is no data array or no entry matches, so getData(msg, "obs2Volume")
        // on a message without that option returns "".
        return "";
    }

}
