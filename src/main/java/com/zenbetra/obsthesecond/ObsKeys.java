/*
 * Holds the fixed set of OBS key ids that can be picked for a key-sequence hotkey: letters,
 * digits, F1 to F24, the number pad, and common editing, navigation and punctuation keys. Modifier
 * keys such as shift, control and alt are not in the list. The tests send them as separate flags
 * next to the key id.
 */
package com.zenbetra.obsthesecond;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The OBS key ids offered for the hotkey-by-key-sequence action.
 */
public class ObsKeys {

    /**
     * Wrapping Arrays.asList in a new ArrayList makes the list resizable. Because the field is
     * public, static and mutable, every reader sees an add or remove made through it. Ids such as
     * OBS_KEY_F5 go to OBS unchanged as the keyId of a TriggerHotkeyByKeySequence request.
     */
    public static final ArrayList<String> hotkeys = new ArrayList<>(Arrays.asList(
            "OBS_KEY_A", "OBS_KEY_B", "OBS_KEY_C", "OBS_KEY_D", "OBS_KEY_E", "OBS_KEY_F", "OBS_KEY_G",
            "OBS_KEY_H", "OBS_KEY_I", "OBS_KEY_J", "OBS_KEY_K", "OBS_KEY_L", "OBS_KEY_M", "OBS_KEY_N",
            "OBS_KEY_O", "OBS_KEY_P", "OBS_KEY_Q", "OBS_KEY_R", "OBS_KEY_S", "OBS_KEY_T", "OBS_KEY_U",
            "OBS_KEY_V", "OBS_KEY_W", "OBS_KEY_X", "OBS_KEY_Y", "OBS_KEY_Z",
            "OBS_KEY_0", "OBS_KEY_1", "OBS_KEY_2", "OBS_KEY_3", "OBS_KEY_4",
            "OBS_KEY_5", "OBS_KEY_6", "OBS_KEY_7", "OBS_KEY_8", "OBS_KEY_9",
            "OBS_KEY_F1", "OBS_KEY_F2", "OBS_KEY_F3", "OBS_KEY_F4", "OBS_KEY_F5", "OBS_KEY_F6",
            "OBS_KEY_F7", "OBS_KEY_F8", "OBS_KEY_F9", "OBS_KEY_F10", "OBS_KEY_F11", "OBS_KEY_F12",
            "OBS_KEY_F13", "OBS_KEY_F14", "OBS_KEY_F15", "OBS_KEY_F16", "OBS_KEY_F17", "OBS_KEY_F18",
            "OBS_KEY_F19", "OBS_KEY_F20", "OBS_KEY_F21", "OBS_KEY_F22", "OBS_KEY_F23", "OBS_KEY_F24",
            "OBS_KEY_NUM0", "OBS_KEY_NUM1", "OBS_KEY_NUM2", "OBS_KEY_NUM3", "OBS_KEY_NUM4",
            "OBS_KEY_NUM5", "OBS_KEY_NUM6", "OBS_KEY_NUM7", "OBS_KEY_NUM8", "OBS_KEY_NUM9",
            "OBS_KEY_NUMASTERISK", "OBS_KEY_NUMPLUS", "OBS_KEY_NUMMINUS", "OBS_KEY_NUMPERIOD",
            "OBS_KEY_NUMSLASH", "OBS_KEY_NUMLOCK",
            "OBS_KEY_ESCAPE", "OBS_KEY_TAB", "OBS_KEY_BACKSPACE", "OBS_KEY_RETURN", "OBS_KEY_ENTER",
            "OBS_KEY_INSERT", "OBS_KEY_DELETE", "OBS_KEY_PAUSE", "OBS_KEY_PRINT", "OBS_KEY_HOME",
            "OBS_KEY_END", "OBS_KEY_LEFT", "OBS_KEY_UP", "OBS_KEY_RIGHT", "OBS_KEY_DOWN",
            "OBS_KEY_PAGEUP", "OBS_KEY_PAGEDOWN", "OBS_KEY_CAPSLOCK", "OBS_KEY_SCROLLLOCK",
            "OBS_KEY_SPACE", "OBS_KEY_MINUS", "OBS_KEY_EQUAL", "OBS_KEY_COMMA", "OBS_KEY_PERIOD",
            "OBS_KEY_SLASH", "OBS_KEY_SEMICOLON", "OBS_KEY_APOSTROPHE", "OBS_KEY_BRACKETLEFT",
            "OBS_KEY_BRACKETRIGHT", "OBS_KEY_BACKSLASH", "OBS_KEY_ASCIITILDE", "OBS_KEY_MENU"
    ));
}
