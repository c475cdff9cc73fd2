/*
 * Declares public instance methods, each with an empty body and no parameters, so calling any of
 * them returns at once with no effect. The class has no fields, so instances carry no state, and
 * the calls need no order.
 */
package com.zenbetra.obsthesecond;

public class PluginActions {
	public void actionSwitchProfile() {}
	public void actionSwitchSceneCollection() {}
	public void actionSwitchProgramScene() {}
	public void actionSwitchProgramSceneRaw() {}
	public void actionSwitchPreviewScene() {}
	public void actionSwitchPreviewSceneRAW() {}
	public void actionSceneItemVisibility() {}
	public void actionSceneItemTransform() {}
	public void actionSetStreamingState() {}
	public void actionSetRecordingState() {}
	public void actionSetVirtualCamState() {}
	public void actionSefsfg() {}
	public void actionSefsfgfgfg() {}
	public void actionSgnfggdn() {}
	public void actionSetMuteInput() {}
	public void actionSetMuteVolume() {}
	public void actionSetSourceVolume() {}
	public void actionSetAudioBalanceInput() {}
	public void actionSetTransition() {}
	public void actionSetTransitionDuraction() {}
	public void actionSetSourceFilter() {}
	public void actionSetRecordDir() {}
	public void actionTriggerHotkey() {}
	public void actionTriggerHotkeySequence() {}
	public void actionCreateChapter() {}
	public void actionTriggerMediaSource() {}
	public void actionCreateImageSource() {}
	public void actionCreateVideoSource() {}
	public void actionCreateTextSource() {}
	public void actionRemoveSource() {}
	public void actionSetMonitoringType() {}
}
