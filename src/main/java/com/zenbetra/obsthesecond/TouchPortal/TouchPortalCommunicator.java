/*
 * Runs on its own thread through run(). The public create and update methods can be called from
 * any thread, since each builds one JSON message and hands it to send under the same lock. The
 * pending list is both the queue for messages made before pairing and the lock that guards writer,
 * so each line is either queued or written whole, never interleaved with another. Once run ends,
 * whether by closePlugin, end of stream or an error, writer is null again and later messages only
 * queue. A failed connection is logged once, and run does not try again.
 */
package com.zenbetra.obsthesecond.TouchPortal;

import com.zenbetra.obsthesecond.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The plugin's side of Touch Portal's plugin socket: line-delimited JSON on 127.0.0.1:12136.
 * run() pairs, then hands each incoming message to the listener until Touch Portal closes the
 * plugin or the socket. Messages sent before the pairing wait and go out right after it.
 */
@SuppressWarnings("unchecked")
public class TouchPortalCommunicator implements Runnable {
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 12136;

    private final TpMessageListener listener;
    private final List<String> pending = new ArrayList<>();
    /**
     * Stays null until run has paired, and is null again after run ends; it is read and set only
     * while holding pending.
     */
    private Writer writer = null;

    public TouchPortalCommunicator(TpMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // If the socket cannot be opened, control goes straight to the catch below and run ends
        // without a retry; leaving the try closes the socket.
        try (Socket socket = new Socket(HOST, PORT)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

            JSONObject pair = new JSONObject();
            pair.put("type", "pair");
            pair.put("id", Main.PLUGIN_ID);
            // Setting writer, writing the pair message and flushing the queue all happen under one
            // lock. So no send from another thread can get ahead of the pair message or between
            // the queued lines, and those lines go out in the order they were queued.
            synchronized (pending) {
                writer = out;
                write(pair.toJSONString());
                for (String line : pending) {
                    write(line);
                }
                pending.clear();
            }

            String line;
            // readLine returns null once Touch Portal closes its end, which ends the loop.
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                if (!dispatch(line)) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.get().logError("Touch Portal connection failed: " + e.getMessage());
        } finally {
            // Clearing writer makes any later send queue its message instead of writing to the
            // closed socket.
            synchronized (pending) {
                writer = null;
            }
        }
    }

    /**
     * Calls the listener for one message. Returns false once Touch Portal has closed the plugin.
     */
    private boolean dispatch(String line) {
        try {
            JSONObject json = (JSONObject) new JSONParser().parse(line);
            String type = (String) json.get("type");
            // A message with no type is switched on the empty string, falls to default, and is
            // logged with type null.
            switch (type == null ? "" : type) {
                case "info":
                    listener.onPairedMsgReceived(json);
                    break;
                case "settings":
                    listener.onSettingsUpdateReceived(json);
                    break;
                case "action":
                    listener.onActionMsgReceived(json);
                    break;
                case "connectorChange":
                    listener.onConnectorChangeMsgReceived(json);
                    break;
                case "shortConnectorIdNotification":
                    listener.onShortConnectorIdMsgReceived(json);
                    break;
                case "listChange":
                    // Each message carries one changed list, so both lists hold just that listId;
                    // for example, listId obs2Scenes with value Break.
                    String listId = (String) json.get("listId");
                    ArrayList<KeyValuePair> values = new ArrayList<>();
                    values.add(new KeyValuePair(listId, (String) json.get("value")));
                    ArrayList<String> changedKeys = new ArrayList<>();
                    changedKeys.add(listId);
                    listener.onListChangeMsgReceived((String) json.get("actionId"), (String) json.get("instanceId"), values, changedKeys, json);
                    break;
                case "broadcast":
                    listener.onBroadcastReceived(json);
                    break;
                case "notificationOptionClicked":
                    listener.onNotificationOptionClickedReceived(json);
                    break;
                case "closePlugin":
                    listener.onCloseMsgReceived();
                    return false;
                default:
                    Logger.get().log("Ignored Touch Portal message of type " + type, true);
                    break;
            }
        } catch (Exception e) {
            // A parse error, a failed cast or an exception thrown by the listener is only logged,
            // and dispatch still returns true, so one bad line does not end the connection.
            Logger.get().logError("Failed to handle Touch Portal message " + line + ": " + e);
        }
        return true;
    }

    public void updateState(String id, String value) {
        JSONObject msg = new JSONObject();
        msg.put("type", "stateUpdate");
        msg.put("id", id);
        msg.put("value", value);
        send(msg);
    }

    public void createState(String id, String description, String defaultValue, String parentGroup) {
        JSONObject msg = new JSONObject();
        msg.put("type", "createState");
        msg.put("id", id);
        msg.put("desc", description);
        msg.put("defaultValue", defaultValue);
        msg.put("parentGroup", parentGroup);
        send(msg);
    }

    public void updateChoiceList(String id, List<?> list) {
        JSONArray values = new JSONArray();
        values.addAll(list);
        JSONObject msg = new JSONObject();
        msg.put("type", "choiceUpdate");
        msg.put("id", id);
        msg.put("value", values);
        send(msg);
    }

    /**
     * Sliders take whole numbers from 0 to 100; dials take any decimal.
     */
    public void updateConnector(String connectorId, double value, String kind) {
        JSONObject msg = new JSONObject();
        msg.put("type", "connectorUpdate");
        msg.put("connectorId", connectorId);
        // Math.round turns the double into a long, which is then clamped: 75.6 gives 76, 130 gives
        // 100 and -5 gives 0. For any other kind the double goes out unchanged, e.g. -6.0.
        msg.put("value", kind.equals("slider") ? Math.max(0, Math.min(100, Math.round(value))) : value);
        send(msg);
    }

    private void send(JSONObject msg) {
        synchronized (pending) {
            // The message is kept as text and written by run after the pair message.
            if (writer == null) {
                pending.add(msg.toJSONString());
                return;
            }
            try {
                write(msg.toJSONString());
            } catch (Exception e) {
                Logger.get().logError("Could not send to Touch Portal: " + e.getMessage());
            }
        }
    }

    /**
     * Callers must hold the pending lock with writer set. Flushing after each line sends every
     * message out at once.
     */
    private void write(String line) throws java.io.IOException {
        writer.write(line + "\n");
        writer.flush();
    }
}
