/*
 * Checks static conversions that need no server: a hex colour to OBS's integer, obs-websocket
 * output state names to the plugin's state enums, and lookup of an action's data by id.
 */
package com.zenbetra.obsthesecond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenbetra.obsthesecond.ObsStates.RecordingState;
import com.zenbetra.obsthesecond.ObsStates.StreamingState;
import com.zenbetra.obsthesecond.TouchPortal.StringEnum;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * Conversions the jobs rest on that need no connection.
 */
class ValueRulesTest {

    @Test
    void colourHexBecomesObsBgrIntegerIgnoringHashSpacesAndAlpha() {
        // "#FF8000" is red FF, green 80, blue 00. OBS orders the bytes blue, green, red, which
        // gives 0x0080FF.
        assertEquals(0x0080FF, OBS.toObsColor("#FF8000"));
        // The surrounding spaces are trimmed and the trailing alpha CC is dropped. Bytes 12 34 56
        // then reverse to 0x563412.
        assertEquals(0x563412, OBS.toObsColor(" 123456CC "));
    }

    @Test
    void obsOutputStatesBecomeThePluginsStates() {
        String prefix = "OBS_WEBSOCKET_OUTPUT_";
        for (StreamingState state : new StreamingState[]{StreamingState.STARTING, StreamingState.STARTED, StreamingState.STOPPING, StreamingState.STOPPED}) {
            // Each name with the prefix, such as OBS_WEBSOCKET_OUTPUT_STARTED, must map back to
            // the same enum constant.
            assertEquals(state, StringEnum.fromString(StreamingState.class, ObsStates.convertObsOutputStateToInternalStates(prefix + state.name())));
        }
        assertEquals(RecordingState.PAUSED, StringEnum.fromString(RecordingState.class, ObsStates.convertObsOutputStateToInternalStates(prefix + "PAUSED")));
        assertEquals(RecordingState.RESUMED, StringEnum.fromString(RecordingState.class, ObsStates.convertObsOutputStateToInternalStates(prefix + "RESUMED")));
        // Text without the prefix or a known state must give null from fromString rather than
        // throw.
        assertNull(StringEnum.fromString(StreamingState.class, ObsStates.convertObsOutputStateToInternalStates("SOMETHING_ELSE")));
    }

    @Test
    void actionDataIsFoundByIdIgnoringCaseAndMissingIdGivesEmpty() throws Exception {
        // The first entry has no id and must be skipped without failing. The second has the id
        // "OBS2Scenes", which must match "obs2Scenes" ignoring case.
        JSONObject action = (JSONObject) new JSONParser().parse("{\"data\":[{\"value\":\"no id\"},{\"id\":\"OBS2Scenes\",\"value\":\"Live\"}]}");
        assertEquals("Live", Main.getData(action, "obs2Scenes"));
        // An id that is not present gives "" rather than null, and so does an action with no data
        // array at all.
        assertEquals("", Main.getData(action, "obs2Inputs"));
        assertEquals("", Main.getData(new JSONObject(), "obs2Scenes"));
    }
}
