/*
 * The tests run in their fixed @Order sequence and share one plugin, one Touch Portal socket and
 * one ObsStandIn state, so each test starts from what earlier ones left. Each test sends Touch
 * Portal messages through the harness, then waits either for a state update sent back to Touch
 * Portal or for a change in ObsStandIn's state. awaitState matches any message received since
 * start, so a value already sent once matches at once; repeats are therefore checked on ObsStandIn
 * directly. The closePlugin test ends Main and must stay last.
 */
package com.zenbetra.obsthesecond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.ObsStandIn.findOrNull;
import static stubs.ObsStandIn.obj;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One test per job of the plugin, run from Main as Touch Portal starts it, against the OBS stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginJobsTest extends PluginHarness {

    /**
     * The first message Touch Portal gets must be the pair message, since the communicator writes
     * it under its lock before any queued line. Lists compared with equals must match ObsStandIn's
     * state exactly, in order. obs2AllSources, obs2Hotkeys and obs2HotkeyIds are only checked to
     * contain some entries.
     */
    @Test
    @Order(1)
    void startPairsAndPushesFontsThenPairingFetchesOBSState() {
        assertEquals("pair", fromPlugin.get(0).get("type"));
        assertEquals(Main.PLUGIN_ID, fromPlugin.get(0).get("id"));
        // Only the presence of a font list is checked, not its entries.
        choices("obs2Fonts");

        assertEquals(List.of("Default", "Streaming"), choices("obs2Profiles"));
        assertEquals(List.of("Main Collection", "Podcast"), choices("obs2SceneCollections"));
        assertEquals(List.of("Live", "Break"), choices("obs2Scenes"));
        assertTrue(choices("obs2AllSources").containsAll(List.of("Live", "Camera", "Logo", "Desktop Audio")));
        assertEquals(List.of("Fade", "Cut"), choices("obs2SceneTransitions"));
        assertEquals(List.of("Camera", "Mic", "Logo", "Desktop Audio"), choices("obs2Inputs"));
        assertTrue(choices("obs2Hotkeys").contains("OBSBasic.StartStreaming"));
        assertTrue(choices("obs2HotkeyIds").contains("OBS_KEY_A"));
        assertEquals(List.of("Screen 0"), choices("obs2Monitors"));
        assertEquals(List.of("png", "jpg", "bmp"), choices("obs2screenshotFormat"));

        String state = "com.zenbetra.obsthesecond.state_";
        awaitState(state + "current_profile", "Default");
        awaitState(state + "current_scene_collection", "Main Collection");
        awaitState(state + "current_program_scene", "Live");
        awaitState(state + "current_preview_scene", "Live");
        awaitState(state + "streaming", "stopped");
        awaitState(state + "record", "stopped");
        awaitState(state + "virtual_cam", "disabled");
        awaitState(state + "current_studio_mode", "enabled");

        // Per-input and per-scene-item states are created under a prefix followed by the source's
        // uuid, so these ids depend on the uuids in ObsStandIn's state.
        Set<String> created = fromPlugin.stream().filter(m -> "createState".equals(m.get("type")))
                .map(m -> (String) m.get("id")).collect(Collectors.toSet());
        assertTrue(created.containsAll(List.of("inputmutestate-" + MIC_UUID, "inputvolume-" + MIC_UUID, "siv-" + CAMERA_UUID)));
        // the answered mute state and volume replace the created defaults
        awaitState("inputmutestate-" + MIC_UUID, "Muted");
        awaitState("inputvolume-" + MIC_UUID, "-12.5");
    }

    /**
     * Each of these three message types is expected to leave its own line in the captured standard
     * output; the wait ends once all three are there.
     */
    @Test
    @Order(2)
    void ignoredMessagesAreLogged() throws Exception {
        send("{\"type\":\"broadcast\",\"event\":\"pageChange\"}");
        send("{\"type\":\"notificationOptionClicked\",\"notificationId\":\"n\",\"optionId\":\"o\"}");
        send("{\"type\":\"shortConnectorIdNotification\",\"shortId\":\"s1\",\"connectorId\":\"c\"}");
        await("ignore lines", () -> output().contains("Ignored incoming Broadcast event")
                && output().contains("Ignored incoming Notification Option clicked event")
                && output().contains("Ignored incoming Connector Short Connector ids"));
    }

    /**
     * The switch is checked twice: in the state sent to Touch Portal and in ObsStandIn's
     * currentProgramScene.
     */
    @Test
    @Order(3)
    void action001SwitchesProgramScene() throws Exception {
        action("001", "obs2Scenes", "Break");
        awaitState("com.zenbetra.obsthesecond.state_current_program_scene", "Break");
        assertEquals("Break", obsState("currentProgramScene"));
    }

    /**
     * Start and the first Toggle each give a value not sent before, so awaitState can see them.
     * The second Toggle would send started again, which matched already, so it and Stop are
     * checked on ObsStandIn's streaming flag.
     */
    @Test
    @Order(4)
    void action002ChangesStreamState() throws Exception {
        action("002", "obs2StreamStates", "Start");
        awaitState("com.zenbetra.obsthesecond.state_streaming", "started");
        action("002", "obs2StreamStates", "Toggle");
        awaitState("com.zenbetra.obsthesecond.state_streaming", "stopped");
        action("002", "obs2StreamStates", "Toggle");
        await("stream toggled on", () -> Boolean.TRUE.equals(obsState("streaming")));
        action("002", "obs2StreamStates", "Stop");
        await("stream stopped", () -> Boolean.FALSE.equals(obsState("streaming")));
    }

    /**
     * Start, Pause, Unpause and the first Toggle each give a new record value. The second Toggle
     * and Stop would repeat values, so they are checked on the recording flag.
     */
    @Test
    @Order(5)
    void action003ChangesRecordState() throws Exception {
        String state = "com.zenbetra.obsthesecond.state_record";
        action("003", "obs2RecordingStates", "Start");
        awaitState(state, "started");
        action("003", "obs2RecordingStates", "Pause");
        awaitState(state, "paused");
        action("003", "obs2RecordingStates", "Unpause");
        awaitState(state, "resumed");
        action("003", "obs2RecordingStates", "Toggle");
        awaitState(state, "stopped");
        action("003", "obs2RecordingStates", "Toggle");
        await("recording", () -> Boolean.TRUE.equals(obsState("recording")));
        action("003", "obs2RecordingStates", "Stop");
        await("recording stopped", () -> Boolean.FALSE.equals(obsState("recording")));
    }

    /**
     * The initial fetch already sent disabled for the virtual camera, so Stop is checked on
     * ObsStandIn's flag.
     */
    @Test
    @Order(6)
    void action005ChangesVirtualCamState() throws Exception {
        action("005", "obs2VirtualCamStates", "Start");
        awaitState("com.zenbetra.obsthesecond.state_virtual_cam", "enabled");
        action("005", "obs2VirtualCamStates", "Stop");
        await("virtual cam stopped", () -> Boolean.FALSE.equals(obsState("virtualCam")));
    }

    @Test
    @Order(7)
    void action010SwitchesProfile() throws Exception {
        action("010", "obs2Profiles", "Streaming");
        awaitState("com.zenbetra.obsthesecond.state_current_profile", "Streaming");
        assertEquals("Streaming", obsState("currentProfile"));
    }

    @Test
    @Order(8)
    void action015SwitchesPreviewScene() throws Exception {
        action("015", "obs2Scenes", "Break");
        awaitState("com.zenbetra.obsthesecond.state_current_preview_scene", "Break");
    }

    @Test
    @Order(9)
    void action016SwitchesProgramSceneByTypedName() throws Exception {
        action("016", "obs2RawScene", "Live");
        awaitState("com.zenbetra.obsthesecond.state_current_program_scene", "Live");
    }

    /**
     * Traced through earlier tests: order 3 put Break on program, order 8 put Break on preview,
     * and order 9 put Live back on program. The transition therefore leaves Break on program and
     * Live on preview.
     */
    @Test
    @Order(10)
    void action018TransitionsPreviewToProgram() throws Exception {
        action("018");
        await("transition", () -> "Break".equals(obsState("currentProgramScene")) && "Live".equals(obsState("currentPreviewScene")));
    }

    /**
     * After the transition the preview is Live, so this moves it back to Break.
     */
    @Test
    @Order(11)
    void action019SwitchesPreviewSceneByTypedName() throws Exception {
        action("019", "obs2RawScene", "Break");
        await("preview Break", () -> "Break".equals(obsState("currentPreviewScene")));
    }

    /**
     * Studio mode starts enabled, so only Disable gives a new state. Enable keeps it on, and the
     * final Toggle turns it off.
     */
    @Test
    @Order(12)
    void action017SetsStudioMode() throws Exception {
        String state = "com.zenbetra.obsthesecond.state_current_studio_mode";
        action("017", "obs2SetStudioMode", "Disable");
        awaitState(state, "disabled");
        action("017", "obs2SetStudioMode", "Toggle");
        await("studio mode on", () -> Boolean.TRUE.equals(obsState("studioMode")));
        action("017", "obs2SetStudioMode", "Enable");
        action("017", "obs2SetStudioMode", "Toggle");
        await("studio mode off", () -> Boolean.FALSE.equals(obsState("studioMode")));
    }

    /**
     * The Camera item of Live is hidden, and its siv- state, keyed by the Camera source's uuid,
     * reports hidden.
     */
    @Test
    @Order(13)
    void action020SetsSceneItemVisibility() throws Exception {
        action("020", "obs2SceneItemVis", "Disable", "obs2Scenes", "Live", "obs2SceneItems", "Camera");
        awaitState("siv-" + CAMERA_UUID, "hidden");
        assertEquals(false, sceneItem("Live", "Camera").get("sceneItemEnabled"));
    }

    /**
     * Values typed as strings must reach OBS with different number types: rotation 90 as the
     * double 90.0, and crop 4 as the long 4.
     */
    @Test
    @Order(14)
    void action021TransformsSceneItem() throws Exception {
        action("021", "obs2Scenes", "Live", "obs2SceneItemsForTransform", "Mic", "obs2TransformSceneRotation", "90",
                "obs2TransformSceneItemCropLeft", "4");
        await("transform", () -> ((JSONObject) sceneItem("Live", "Mic").get("sceneItemTransform")).get("rotation").equals(90.0));
        assertEquals(4L, ((JSONObject) sceneItem("Live", "Mic").get("sceneItemTransform")).get("cropLeft"));
    }

    /**
     * An empty quality value is sent along with a width of 320 and a height of 200.
     */
    @Test
    @Order(15)
    void action022SavesScreenshot() throws Exception {
        File file = File.createTempFile("screenshot", ".png");
        // Deleting the new temp file leaves a free path that only the plugin's screenshot can
        // fill.
        file.delete();
        action("022", "obs2AllSources", "Camera", "obs2screenshotFormat", "png", "obs2screenshotFile", file.getPath(),
                "obs2screenshotWidth", "320", "obs2screenshotHeight", "200", "obs2screenshotQuality", "");
        // ImageIO.read throws, or returns null, while the file is missing or partly written; both
        // count as not yet. A width of 320 shows that the requested size was used.
        await("screenshot file", () -> {
            try {
                return ImageIO.read(file).getWidth() == 320;
            } catch (java.io.IOException | NullPointerException partlyWritten) {
                return false;
            }
        });
        Files.delete(file.toPath());
    }

    /**
     * Mic starts muted, so Toggle gives the new state Unmuted. Muted was sent by the initial
     * fetch, so Mute and Unmute are checked on the inputMuted flag.
     */
    @Test
    @Order(16)
    void action023ChangesInputMute() throws Exception {
        action("023", "obs2Option", "Toggle", "obs2Inputs", "Mic");
        awaitState("inputmutestate-" + MIC_UUID, "Unmuted");
        action("023", "obs2Option", "Mute", "obs2Inputs", "Mic");
        await("muted", () -> Boolean.TRUE.equals(obsState("inputs", "inputName", "Mic", "inputMuted")));
        action("023", "obs2Option", "Unmute", "obs2Inputs", "Mic");
        await("unmuted", () -> Boolean.FALSE.equals(obsState("inputs", "inputName", "Mic", "inputMuted")));
    }

    /**
     * The volume -6 comes back as the state -6.0. The Mic volume connector gets -6.0 as a Double,
     * which is the non-slider branch of updateConnector, where the value is not rounded.
     */
    @Test
    @Order(17)
    void action024SetsInputVolume() throws Exception {
        action("024", "obs2Volume", "-6", "obs2Inputs", "Mic");
        awaitState("inputvolume-" + MIC_UUID, "-6.0");
        await("connector", () -> fromPlugin.stream().anyMatch(m -> "connectorUpdate".equals(m.get("type"))
                && "pc_com.zenbetra.obsthesecond_tpObsConnector001|obs2Inputs=Mic".equals(m.get("connectorId"))
                && Double.valueOf(-6.0).equals(m.get("value"))));
    }

    @Test
    @Order(18)
    void action025SetsInputAudioBalance() throws Exception {
        action("025", "obs2Balance", "0.25", "obs2Inputs", "Mic");
        await("balance", () -> Double.valueOf(0.25).equals(obsState("inputs", "inputName", "Mic", "inputAudioBalance")));
    }

    @Test
    @Order(19)
    void action026SetsSceneTransition() throws Exception {
        action("026", "obs2SceneTransitions", "Cut");
        await("transition Cut", () -> "Cut".equals(obsState("currentTransition")));
    }

    /**
     * The string 750 must reach OBS as the whole number 750, a Long.
     */
    @Test
    @Order(20)
    void action027SetsTransitionDuration() throws Exception {
        action("027", "obs2TransitionDuration", "750");
        await("duration", () -> Long.valueOf(750).equals(obsState("transitionDuration")));
    }

    /**
     * Input filters and scene filters sit in different ObsStandIn lists, hence the list and key
     * arguments. Toggle flips whatever the last explicit On or Off set: Blur goes on, off, on,
     * off, and Scene Color goes off, then on.
     */
    @Test
    @Order(21)
    void action028ChangesSourceFilter() throws Exception {
        action("028", "obs2Option", "Toggle", "obs2AllSources", "Camera", "obs2Filter", "Blur");
        await("Blur on", () -> Boolean.TRUE.equals(filterEnabled("inputs", "inputName", "Camera", "Blur")));
        action("028", "obs2Option", "Toggle", "obs2AllSources", "Camera", "obs2Filter", "Blur");
        await("Blur off", () -> Boolean.FALSE.equals(filterEnabled("inputs", "inputName", "Camera", "Blur")));
        action("028", "obs2Option", "On", "obs2AllSources", "Camera", "obs2Filter", "Blur");
        await("Blur on again", () -> Boolean.TRUE.equals(filterEnabled("inputs", "inputName", "Camera", "Blur")));
        action("028", "obs2Option", "Toggle", "obs2AllSources", "Camera", "obs2Filter", "Blur");
        await("Blur toggled off after On", () -> Boolean.FALSE.equals(filterEnabled("inputs", "inputName", "Camera", "Blur")));
        action("028", "obs2Option", "Off", "obs2AllSources", "Live", "obs2Filter", "Scene Color");
        await("Scene Color off", () -> Boolean.FALSE.equals(filterEnabled("scenes", "sceneName", "Live", "Scene Color")));
        action("028", "obs2Option", "Toggle", "obs2AllSources", "Live", "obs2Filter", "Scene Color");
        await("Scene Color toggled on after Off", () -> Boolean.TRUE.equals(filterEnabled("scenes", "sceneName", "Live", "Scene Color")));
    }

    /**
     * The directory path goes to OBS unchanged.
     */
    @Test
    @Order(22)
    void action029SetsRecordDirectory() throws Exception {
        action("029", "obs2RecDir", "/srv/recordings");
        await("record directory", () -> "/srv/recordings".equals(obsState("recordDirectory")));
    }

    /**
     * awaitRequest returns the first TriggerHotkeyByName request after the mark, and its
     * hotkeyName must be the chosen name.
     */
    @Test
    @Order(23)
    void action030TriggersHotkeyByName() throws Exception {
        int mark = obs.requests.size();
        action("030", "obs2Hotkeys", "OBSBasic.StartRecording");
        assertEquals("OBSBasic.StartRecording", awaitRequest(mark, "TriggerHotkeyByName").get("hotkeyName"));
    }

    /**
     * Shift Yes and Alt lowercase yes both give true, and No gives false, so the yes check ignores
     * case. The key id passes through unchanged.
     */
    @Test
    @Order(24)
    void action031TriggersHotkeyByKeySequence() throws Exception {
        int mark = obs.requests.size();
        action("031", "obs2HotkeyIds", "OBS_KEY_F5", "obs2Shift", "Yes", "obs2Control", "No", "obs2Alt", "yes");
        JSONObject request = awaitRequest(mark, "TriggerHotkeyByKeySequence");
        assertEquals("OBS_KEY_F5", request.get("keyId"));
        JSONObject modifiers = (JSONObject) request.get("keyModifiers");
        assertEquals(List.of(true, false, true), List.of(modifiers.get("shift"), modifiers.get("control"), modifiers.get("alt")));
    }

    /**
     * Recording is started before the chapter action and stopped after it, so later tests begin
     * with recording off.
     */
    @Test
    @Order(25)
    void action032CreatesRecordChapter() throws Exception {
        action("003", "obs2RecordingStates", "Start");
        action("032", "obs2Chapter", "Intro");
        await("chapter", () -> ((JSONArray) obsState("recordChapters")).contains("Intro"));
        action("003", "obs2RecordingStates", "Stop");
    }

    /**
     * The choice Restart reaches OBS as RESTART.
     */
    @Test
    @Order(26)
    void action033TriggersMediaInputAction() throws Exception {
        action("033", "obs2Inputs", "Logo", "obs2MediaSourceAction", "Restart");
        await("media action", () -> "RESTART".equals(obsState("inputs", "inputName", "Logo", "lastMediaAction")));
    }

    /**
     * X 100 and Y 50 become positions 100.0 and 50.0, and width 0.5 becomes scaleX 0.5, while the
     * height is left empty. The new input is an image_source whose file setting is the given path;
     * the order-30 test removes it.
     */
    @Test
    @Order(27)
    void action034CreatesImageSource() throws Exception {
        action("034", "obs2Scenes", "Live", "obs2Name", "Banner", "obs2ImagePath", "/img/banner.png", "obs2LocX", "100",
                "obs2LocY", "50", "obs2Width", "0.5", "obs2Height", "");
        await("banner shown", () -> Boolean.TRUE.equals(sceneItem("Live", "Banner").get("sceneItemEnabled")));
        assertEquals("image_source", obsState("inputs", "inputName", "Banner", "inputKind"));
        assertEquals("/img/banner.png", ((JSONObject) obsState("inputs", "inputName", "Banner", "inputSettings")).get("file"));
        JSONObject transform = (JSONObject) sceneItem("Live", "Banner").get("sceneItemTransform");
        assertEquals(List.of(100.0, 50.0, 0.5), List.of(transform.get("positionX"), transform.get("positionY"), transform.get("scaleX")));
    }

    /**
     * The chroma key filter is named after the source with -chromakey appended, and the choice
     * Green becomes the key colour type green.
     */
    @Test
    @Order(28)
    void action035CreatesVideoSourceWithChromaKey() throws Exception {
        action("035", "obs2Scenes", "Break", "obs2Name", "Clip", "obs2VideoPath", "/video/clip.mp4", "obs2LocX", "0",
                "obs2LocY", "0", "obs2ScaleX", "1", "obs2ScaleY", "1", "obs2Chromakey", "Green");
        await("clip shown", () -> Boolean.TRUE.equals(sceneItem("Break", "Clip").get("sceneItemEnabled")));
        assertEquals("ffmpeg_source", obsState("inputs", "inputName", "Clip", "inputKind"));
        JSONObject filter = (JSONObject) ((JSONArray) obsState("inputs", "inputName", "Clip", "filters")).get(0);
        assertEquals("Clip-chromakey", filter.get("filterName"));
        assertEquals("green", ((JSONObject) filter.get("filterSettings")).get("key_color_type"));
    }

    /**
     * The colour text #FF8000FF must be stored as the integer 33023, and the size 48 as the long
     * 48.
     */
    @Test
    @Order(29)
    void action036CreatesTextSource() throws Exception {
        action("036", "obs2Scenes", "Live", "obs2Name", "Title", "obs2Text", "Hello", "obs2LocX", "10", "obs2LocY", "20",
                "obs2Fonts", "DejaVu Sans", "obs2Size", "48", "obs2Color", "#FF8000FF");
        await("title shown", () -> Boolean.TRUE.equals(sceneItem("Live", "Title").get("sceneItemEnabled")));
        JSONObject settings = (JSONObject) obsState("inputs", "inputName", "Title", "inputSettings");
        assertEquals("Hello", settings.get("text"));
        assertEquals(33023L, settings.get("color"));
        assertEquals(48L, ((JSONObject) settings.get("font")).get("size"));
    }

    /**
     * Banner exists only because the order-27 test created it. Once it is gone, obsState finds no
     * input of that name and returns null.
     */
    @Test
    @Order(30)
    void action037RemovesSource() throws Exception {
        action("037", "obs2Name", "Banner");
        await("banner removed", () -> obsState("inputs", "inputName", "Banner", "inputName") == null);
    }

    /**
     * The choice text Monitor and Output maps to OBS_MONITORING_TYPE_MONITOR_AND_OUTPUT.
     */
    @Test
    @Order(31)
    void action038SetsAudioMonitoringType() throws Exception {
        action("038", "obs2Name", "Mic", "obs2MonitoringType", "Monitor and Output");
        await("monitoring", () -> "OBS_MONITORING_TYPE_MONITOR_AND_OUTPUT".equals(obsState("inputs", "inputName", "Mic", "monitorType")));
    }

    /**
     * The source is found by name, and the volume state then uses Desktop Audio's uuid.
     */
    @Test
    @Order(32)
    void action039SetsSourceVolumeByName() throws Exception {
        action("039", "obs2Name", "Desktop Audio", "obs2Volume", "-3");
        awaitState("inputvolume-a1d0c6e8-0004-4000-8000-00000000000d", "-3.0");
    }

    /**
     * Action id 999 matches no action, and an action message without an actionId is invalid; each
     * must log its own line.
     */
    @Test
    @Order(33)
    void unknownAndInvalidActionsAreLogged() throws Exception {
        action("999");
        send("{\"type\":\"action\",\"data\":[]}");
        await("logged", () -> output().contains("Unknown action triggered") && output().contains("Incoming action message invalid"));
    }

    /**
     * A slider value of 75 is expected to set the Mic volume to -25.0, and a decimal value of -7.5
     * to pass through as -7.5.
     */
    @Test
    @Order(34)
    void connectorSetsInputVolumeAsSliderAndDial() throws Exception {
        send("{\"type\":\"connectorChange\",\"connectorId\":\"tpObsConnector001\",\"value\":75,\"data\":[{\"id\":\"obs2Inputs\",\"value\":\"Mic\"}]}");
        awaitState("inputvolume-" + MIC_UUID, "-25.0");
        send("{\"type\":\"connectorChange\",\"connectorId\":\"tpObsConnector001\",\"valueDecimal\":-7.5,\"data\":[{\"id\":\"obs2Inputs\",\"value\":\"Mic\"}]}");
        awaitState("inputvolume-" + MIC_UUID, "-7.5");
    }

    /**
     * choices returns the newest list of that id. An older list may already exist, so each wait
     * repeats until the newest one matches. Break holds only Logo, Mic has only Noise Gate, and
     * Live has only Scene Color.
     */
    @Test
    @Order(35)
    void listChangesFillSceneItemAndFilterLists() throws Exception {
        listChange("020", "obs2Scenes", "Break");
        await("items", () -> choices("obs2SceneItems").equals(List.of("Logo")));
        listChange("021", "obs2Scenes", "Break");
        await("items for transform", () -> choices("obs2SceneItemsForTransform").equals(List.of("Logo")));
        listChange("028", "obs2AllSources", "Mic");
        await("input filters", () -> choices("obs2Filter").equals(List.of("Noise Gate")));
        listChange("028", "obs2AllSources", "Live");
        await("scene filters", () -> choices("obs2Filter").equals(List.of("Scene Color")));
    }

    /**
     * These changes are made directly on ObsStandIn rather than sent by the plugin, so the
     * plugin's states can only follow through what OBS reports. Camera was hidden by the order-13
     * test, so visible is a new value.
     */
    @Test
    @Order(36)
    void obsEventsUpdateStates() {
        obs.answer("SetCurrentSceneCollection", "window", obj("sceneCollectionName", "Podcast"));
        awaitState("com.zenbetra.obsthesecond.state_current_scene_collection", "Podcast");
        obs.answer("SetSceneItemEnabled", "window", obj("sceneName", "Live", "sceneItemId", 1L, "sceneItemEnabled", true));
        awaitState("siv-" + CAMERA_UUID, "visible");
        obs.answer("ToggleInputMute", "window", obj("inputName", "Desktop Audio"));
        awaitState("inputmutestate-a1d0c6e8-0004-4000-8000-00000000000d", "Muted");

        int mark = obs.requests.size();
        // The new scene's uuid is read from ObsStandIn's answer, so the next wait can find the
        // plugin's filter request for that scene.
        String uuid = (String) ((JSONObject) obs.answer("CreateScene", "window", obj("sceneName", "Intro")).get("responseData")).get("sceneUuid");
        await("scene added", () -> choices("obs2Scenes").contains("Intro"));
        // the new scene's filters are asked for after its items, so its fetch is answered by then
        await("scene fetched", () -> obs.requests.stream().anyMatch(d -> "GetSourceFilterList".equals(d.get("requestType"))
                && uuid.equals(((JSONObject) d.get("requestData")).get("sourceUuid"))));
        obs.answer("RemoveScene", "window", obj("sceneName", "Intro"));
        await("scene removed", () -> !choices("obs2Scenes").contains("Intro"));
        // Adding or removing the scene must make the plugin ask for the scene list again after the
        // mark.
        awaitRequest(mark, "GetSceneList");
    }

    /**
     * Closing every connection with code 1001 must lead to exactly one new identified client and a
     * full fetch. The three actions sent while disconnected must not add connections, and no close
     * with code 4007 may appear in the output.
     */
    @Test
    @Order(37)
    void closedConnectionIsRetried() throws Exception {
        int identified = count("[OBS stand-in] client identified");
        int mark = obs.requests.size();
        obs.getConnections().forEach(c -> c.close(1001, "Going away"));
        // requests made while the connection is down do not go ahead of the next Identify
        for (int i = 0; i < 3; i++) {
            action("026", "obs2SceneTransitions", "Fade");
        }
        await("reconnected", () -> count("[OBS stand-in] client identified") == identified + 1);
        awaitFetch(mark);
        assertEquals(0, count("connection closed (4007"));
    }

    /**
     * Resending the same settings must send no request, and the output must still hold just one
     * applying and reconnecting line. A wrong password is refused at least twice, yet logged as an
     * authentication failure only once. The right password then gives exactly one new identified
     * client.
     */
    @Test
    @Order(38)
    void settingsUpdateReconnectsOnChangeOnly() throws Exception {
        int identified = count("[OBS stand-in] client identified");
        String settings = "{\"type\":\"settings\",\"values\":[{\"OBS Websocket IP Address\":\"127.0.0.1\"},{\"OBS Websocket Port\":\""
                + OBS_PORT + "\"},{\"OBS Websocket Password\":\"%s\"}]}";
        assertSendsNothing(() -> send(String.format(settings, PASSWORD)));
        assertEquals(1, count("applying and reconnecting"));

        send(String.format(settings, "wrong"));
        await("two refused tries", () -> count("[OBS stand-in] wrong authentication") >= 2);
        assertEquals(1, count("Authentication failed..."));

        int mark = obs.requests.size();
        send(String.format(settings, PASSWORD));
        await("reconnected", () -> count("[OBS stand-in] client identified") == identified + 1);
        awaitFetch(mark);

        // a changed address reconnects once, after any reconnect still pending from the refused tries
        mark = obs.requests.size();
        send("{\"type\":\"settings\",\"values\":[{\"OBS Websocket IP Address\":\"localhost\"}]}");
        awaitFetch(mark);
        // After the address change, ObsStandIn must be left with exactly one open connection.
        await("one connection", () -> obs.getConnections().size() == 1);
    }

    /**
     * On closePlugin, Main must return within 30 seconds and close its OBS connection. It must
     * also leave no live non-daemon thread named with the pool- prefix that Executors' default
     * thread factory gives.
     */
    @Test
    @Order(39)
    void closePluginClosesOBSConnectionAndEndsMain() throws Exception {
        send("{\"type\":\"closePlugin\",\"pluginId\":\"com.zenbetra.obsthesecond\"}");
        mainThread.join(30_000);
        assertFalse(mainThread.isAlive());
        await("OBS connection closed", () -> obs.getConnections().isEmpty());
        await("plugin threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && !t.isDaemon() && t.getName().startsWith("pool-")));
    }

    /**
     * ObsStandIn stays up for the whole class and is stopped only after the last test.
     */
    @AfterAll
    static void stopStandIn() throws Exception {
        obs.stop();
    }

    /**
     * Holds ObsStandIn's lock while reading its state, as the harness helpers do. Returns null
     * when the item is missing; a caller that chains get then throws, which await counts as not
     * yet.
     */
    private static JSONObject sceneItem(String scene, String source) {
        synchronized (obs) {
            return findOrNull((JSONArray) obsState("scenes", "sceneName", scene, "sceneItems"), "sourceName", source);
        }
    }

    /**
     * Returns null when the filter is missing, and Boolean.TRUE.equals or Boolean.FALSE.equals on
     * null is false, so the wait goes on.
     */
    private static Object filterEnabled(String list, String key, String source, String filter) {
        synchronized (obs) {
            JSONObject found = findOrNull((JSONArray) obsState(list, key, source, "filters"), "filterName", filter);
            return found == null ? null : found.get("filterEnabled");
        }
    }

    /**
     * Builds a listChange message with instance id 1. The communicator turns its listId and value
     * into a single key-value pair for the listener.
     */
    private static void listChange(String action, String listId, String value) throws Exception {
        send("{\"type\":\"listChange\",\"actionId\":\"tpObsTheSecondAction" + action + "\",\"listId\":\"" + listId
                + "\",\"instanceId\":\"1\",\"value\":\"" + value + "\"}");
    }
}
