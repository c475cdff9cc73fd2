/*
 * Every method is called from the thread running TouchPortalCommunicator.run, one message at a
 * time in arrival order. An exception thrown by any of them is logged there, and reading goes on.
 */
package com.zenbetra.obsthesecond.TouchPortal;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Receives the messages Touch Portal sends to the plugin, one method per message type.
 */
public interface TpMessageListener {
    void onCloseMsgReceived();

    void onActionMsgReceived(JSONObject data);

    void onConnectorChangeMsgReceived(JSONObject data);

    void onShortConnectorIdMsgReceived(JSONObject data);

    void onListChangeMsgReceived(String actionId, String instanceId, ArrayList<KeyValuePair> values, ArrayList<String> changedKeys, JSONObject data);

    void onBroadcastReceived(JSONObject data);

    void onNotificationOptionClickedReceived(JSONObject data);

    void onPairedMsgReceived(JSONObject data);

    void onSettingsUpdateReceived(JSONObject json);
}
