/*
 * Drives the plugin through the harness's action and settings messages and checks which OBS
 * requests come out, or that none do. Most tests read obs.requests.size() before acting and pass
 * that mark to awaitRequest or awaitFetch, so the match is taken from that point on. The tests run
 * in @Order sequence against one static server, and later tests build on earlier ones. Test 1
 * leaves Break as the preview scene. Test 5 points the plugin at another port and back, breaking
 * the connection, so it runs last. stop() then deletes the screenshot file and stops the server.
 */
package com.zenbetra.obsthesecond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rules the jobs rest on, checked through Main against the OBS stand-in: what is refused,
 * resolved or corrected before a request reaches OBS.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginRulesTest extends PluginHarness {

    /**
     * The screenshot file sits in the system temp directory. Every screenshot call writes to it,
     * and stop() deletes it after the last test.
     */
    private static final String SHOT = new File(System.getProperty("java.io.tmpdir"), "rules-shot.png").getPath();

    /**
     * Sends action 022 with the format fixed to png. Callers pass "" for width, height or quality
     * to test what the plugin does when a field is left blank.
     */
    private static void screenshot(String source, String width, String height, String quality) throws Exception {
        action("022", "obs2AllSources", source, "obs2screenshotFormat", "png", "obs2screenshotFile", SHOT,
                "obs2screenshotWidth", width, "obs2screenshotHeight", height, "obs2screenshotQuality", quality);
    }

    @Test
    @Order(1)
    void screenshotRefusesHeadersAndBadSizesResolvesPlaceholdersAndFallsBackToDefaultQuality() throws Exception {
        // "-= SCENE ITEMS =-" is a list header rather than a source, so the plugin must send no
        // request for it.
        assertSendsNothing(() -> screenshot("-= SCENE ITEMS =-", "", "", ""));
        // A width of 7 is one below the smallest size the test accepts later (8), and 5000 is
        // above the largest (4096). Each must be refused before reaching OBS.
        assertSendsNothing(() -> screenshot("Camera", "7", "", ""));
        assertSendsNothing(() -> screenshot("Camera", "", "5000", ""));

        // The preview scene is set to Break, and the test waits for the plugin's state to show it.
        // Only then can the placeholder below resolve to a real scene name.
        action("015", "obs2Scenes", "Break");
        awaitState("com.zenbetra.obsthesecond.state_current_preview_scene", "Break");
        int mark = obs.requests.size();
        // Width 8 and height 4096 are the exact bounds and pass unchanged. Quality 150 is outside
        // -1 to 100, so the plugin must fall back to -1, the default checked below.
        screenshot(" < CURRENT PREVIEW SCENE >", "8", "4096", "150");
        JSONObject request = awaitRequest(mark, "SaveSourceScreenshot");
        assertEquals("Break", request.get("sourceName"));
        // json-simple parses whole JSON numbers as Long, so each integer field is compared with a
        // long literal.
        assertEquals(-1L, request.get("imageCompressionQuality"));
        assertEquals(8L, request.get("imageWidth"));
        assertEquals(4096L, request.get("imageHeight"));
    }

    @Test
    @Order(2)
    void sourceVolumeIsSentOnlyWithinMinus100To26Decibels() throws Exception {
        // 26.5 is just above the top of the accepted range, and "loud" is not a number. Neither
        // may produce a request.
        assertSendsNothing(() -> action("039", "obs2Name", "Mic", "obs2Volume", "26.5"));
        assertSendsNothing(() -> action("039", "obs2Name", "Mic", "obs2Volume", "loud"));
        int mark = obs.requests.size();
        action("039", "obs2Name", "Mic", "obs2Volume", "-100");
        // The lower bound -100 itself is sent. It is compared with the Double -100.0, so the
        // plugin must send it as a decimal number even though the text had no decimal point.
        assertEquals(-100.0, awaitRequest(mark, "SetInputVolume").get("inputVolumeDb"));
    }

    @Test
    @Order(3)
    void transformSkipsBlankDropsBadNumbersAndSendsCropsAsIntegers() throws Exception {
        int mark = obs.requests.size();
        // Width is blank and skipped, ScaleX "wide" is not a number and dropped, and CropTop "1.5"
        // is dropped because crops must be whole. Only positionX 12.5 (as Double) and cropLeft 10
        // (as Long) should remain.
        action("021", "obs2Scenes", "Live", "obs2SceneItemsForTransform", "Camera", "obs2TransformSceneItemWidth", "",
                "obs2TransformSceneItemScaleX", "wide", "obs2TransformSceneItemCropLeft", "10",
                "obs2TransformSceneItemCropTop", "1.5", "obs2TransformSceneItemPosX", "12.5");
        JSONObject transform = (JSONObject) awaitRequest(mark, "SetSceneItemTransform").get("sceneItemTransform");
        JSONObject expected = new JSONObject();
        expected.put("positionX", 12.5);
        expected.put("cropLeft", 10L);
        // JSONObject equality is map equality, so any extra key in the sent transform, even one
        // with a null value, fails this check.
        assertEquals(expected, transform);

        // With no transform fields at all the plugin must not send an empty SetSceneItemTransform.
        assertSendsNothing(() -> action("021", "obs2Scenes", "Live", "obs2SceneItemsForTransform", "Camera"));
    }

    @Test
    @Order(4)
    void unknownFilterOrFailingHandlerIsLoggedAndLaterMessagesStillWork() throws Exception {
        // The plugin is expected to log that it cannot find the filter name and to send nothing.
        assertSendsNothing(() -> action("028", "obs2Option", "Toggle", "obs2AllSources", "Camera", "obs2Filter", "Sharpen"));
        assertTrue(output().contains("Could not find filter 'Sharpen'"));

        // "rewind" is not a recording state. The handler's failure must be caught and logged, and
        // the following test then sends further messages that must still be handled.
        assertSendsNothing(() -> action("003", "obs2RecordingStates", "rewind"));
        assertTrue(output().contains("Failed to handle Touch Portal message"));
    }

    @Test
    @Order(5)
    void unreachableOBSIsRetriedUntilItAnswers() throws Exception {
        // The count of identification lines is taken first, so the reconnect can be detected as
        // exactly one more.
        int identified = count("[OBS stand-in] client identified");
        // Points the plugin at OBS_PORT + 1. The test expects the connection there to fail and the
        // plugin to report it.
        send("{\"type\":\"settings\",\"values\":[{\"OBS Websocket Port\":\"" + (OBS_PORT + 1) + "\"}]}");
        await("connection failure", () -> output().contains("Received Connection Failed error"));
        int mark = obs.requests.size();
        send("{\"type\":\"settings\",\"values\":[{\"OBS Websocket Port\":\"" + OBS_PORT + "\"}]}");
        await("reconnected", () -> count("[OBS stand-in] client identified") == identified + 1);
        // After identifying again, the plugin is expected to fetch its data anew; mark limits the
        // check to requests sent after the port was restored.
        awaitFetch(mark);
    }

    @AfterAll
    static void stop() throws Exception {
        new File(SHOT).delete();
        obs.stop();
    }
}
