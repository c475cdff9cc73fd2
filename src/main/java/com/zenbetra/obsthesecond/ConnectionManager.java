package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.Logger;
import com.zenbetra.obsthesecond.TouchPortal.TouchPortalCommunicator;
import com.zenbetra.obsthesecond.WebSocket.GenericWebSocketClient;
import com.zenbetra.obsthesecond.WebSocket.WebSocketEventListener;
import com.google.common.hash.Hashing;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Connection to OBS via obs-websocket
 */
public class ConnectionManager {
    /**
     * Set once the first Connection failed error is logged and cleared again in onOpen, so a retry
     * loop logs that failure only once. While this flag or the authentication flag is set, the
     * Creating and Connecting log lines are also skipped.
     */
    private AtomicBoolean msgHandlerNotConnectMentioned = new AtomicBoolean(false);
    /**
     * Set after the first Authentication failed close is logged. Only updatePassword clears it,
     * and only when the password really changes, so a wrong password logs once per value however
     * often the retry runs.
     */
    private AtomicBoolean msgHandlerNotAuthenticatedMentioned = new AtomicBoolean(false);
    /**
     * One thread runs every retry, delay and client creation, so these never overlap. The
     * Thread.sleep inside reconnect holds this thread and delays anything else scheduled in the
     * meantime.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Checked by createWebSocketClient before each attempt; when it is false the retry chain ends
     * after logging. forceRefreshAndReconnect sets it back to true.
     */
    private AtomicBoolean shouldReconnect = new AtomicBoolean(true);
    private GenericWebSocketClient wsClient = null;

    private String userAddress = "";
    /**
     * Default port, used until setUserPort or updatePort stores a parsed value.
     */
    private int userPort = 59129;
    private TouchPortalCommunicator tpCommRef = null;
    private String password = "";

    /**
     * Outgoing messages in send order, since trySendingFromQueue always takes index 0. Each entry
     * is cast to ObsMessage at send time, so any other type fails there with a ClassCastException.
     */
    private ArrayList<Object> queue = new ArrayList<>();
    /**
     * Gate for the single message in flight. trySendingFromQueue takes it when it sends, and
     * processMessage releases it after handling the next parsed incoming message; it is also
     * released when there is nothing to send.
     */
    private AtomicBoolean isSending = new AtomicBoolean(false);
    /**
     * While true, addToQueue logs and drops new messages instead of queuing them.
     */
    private AtomicBoolean isInitializing = new AtomicBoolean(false);
    /**
     * Set only by close and never cleared in this class. The scheduled tasks, the reconnect paths,
     * the sender and the message handler check it before doing anything.
     */
    private AtomicBoolean isClosed = new AtomicBoolean(false);
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private static ConnectionManager instance;
    private ConnectionManager() {}
    /**
     * Lazily creates the shared instance with double-checked locking. load() runs on every call
     * that found no instance at the first check, so if several threads race on the first call,
     * each of them calls it.
     */
    public static ConnectionManager get() {
        if (ConnectionManager.instance == null) {
            synchronized (ConnectionManager.class) {
                if (ConnectionManager.instance == null) {
                    ConnectionManager.instance = new ConnectionManager();
                }
            }

            if (ConnectionManager.instance != null) {
                ConnectionManager.instance.load();
            }
        }
        return ConnectionManager.instance;
    }
    public void load() {
        if (this.isLoading.compareAndSet(false, true)) {
            this.isLoading.set(false);
        }
    }

    public String createConnectionString() {
        return "ws://" + this.userAddress + ":" + this.userPort;
    }

    /**
     * Used at the end of reconnect's chain, adding one more second before a client is built.
     */
    private void createWebSocketClientDelayed() {
        this.scheduler.schedule(() -> {
            this.createWebSocketClient();
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Builds a new client for the current address and port. Each listener path that ends in a
     * failed or closed connection calls reconnect, so failures keep scheduling new attempts until
     * isClosed or shouldReconnect stops the chain.
     */
    private void createWebSocketClient() {
        if(this.isClosed.get()) {
            return;
        }

        // Check whether a connection address is available yet
        if (this.userAddress.trim().isEmpty()) {
            Logger.get().log("Connection data not yet available from the plugin settings, waiting before connecting...", true);
            // Polls again in 2 seconds without going through reconnect. This loop runs until an
            // address arrives or the manager is closed.
            this.scheduler.schedule(this::createWebSocketClient, 2, TimeUnit.SECONDS);
            return;
        }

        // Check whether we should proceed or get stopped by internal errors
        if (!shouldReconnect.get()) {
            Logger.get().logError("Auto connect to the endpoint is interrupted because retrying is useless with the current state of the system.");
            Logger.get().logError("When the issue is fixed, please stop and start the plug-in again through the settings in Touch Portal Desktop.");
            return;
        }

        // Both flags are set only after a failure has been logged, so these progress messages are
        // skipped during a retry loop.
        if (!msgHandlerNotConnectMentioned.get() && !msgHandlerNotAuthenticatedMentioned.get()) {
            Logger.get().log("Creating WebSocket object for communication...", true);
        }

        try {
            // A malformed address, such as one containing a space, makes the URI constructor
            // throw. The catch below only logs it and does not call reconnect, so this path
            // schedules no further attempt.
            URI wsUri = new URI(this.createConnectionString());

            if (!msgHandlerNotConnectMentioned.get() && !msgHandlerNotAuthenticatedMentioned.get()) {
                Logger.get().log("Connecting to " + this.createConnectionString(), true);
            }

            // Two reconnects scheduled close together (a retry and a settings change) each make a
            // client; only the newest one may stay connected.
            if (this.wsClient != null) {
                this.wsClient.close();
            }

            // The listener methods use this manager's wsClient field, not the particular client
            // they were registered on.
            this.wsClient = new GenericWebSocketClient(wsUri, new WebSocketEventListener() {
                @Override
                public void onOpen() {
                    if (!msgHandlerNotAuthenticatedMentioned.get()) {
                        Logger.get().log("WebSocket connection is open, waiting for authentication request...", true);
                    }
                    msgHandlerNotConnectMentioned.set(false);
                }

                @Override
                public void onMessage(String message) {
                    processMessage(message);
                }

                @Override
                public void onError(Throwable error) {
                    // Only errors whose message contains Connection failed lead to a retry here.
                    // Any other error is just logged, and a retry then depends on onClose being
                    // called.
                    if (error.getMessage() != null && error.getMessage().contains("Connection failed")) {
                        if (msgHandlerNotConnectMentioned.compareAndSet(false, true)) {
                            Logger.get().log("Received Connection Failed error, trying to reconnect every 2 seconds.", true);
                        }

                        reconnect();
                    } else {
                        Logger.get().logError("WebSocket Error: " + error.getMessage());
                    }
                }

                @Override
                public void onClose(String reason, String code) {
                    // Clears the field so trySendingFromQueue keeps messages queued and reconnect
                    // has no client left to close.
                    if (wsClient != null) {
                        Logger.get().log("Closing WebSocket (code = " + code + ") (reason = '" + reason + "')");

                        try {
                            wsClient.close();
                        } catch (Exception ignored) {}

                        wsClient = null;
                    }

                    // An authentication failure is retried like any other close; only the log
                    // message differs, and it is printed once per failing password.
                    if (reason.contains("Authentication failed")) {
                        if (!msgHandlerNotAuthenticatedMentioned.get()) {
                            Logger.get().log("Authentication failed...", true);
                            msgHandlerNotAuthenticatedMentioned.set(true);
                        }
                    } else {
                        Logger.get().log("WebSocket is closed (reason=" + reason + "). Trying to reconnect... ", false);
                    }
                    reconnect();
                }
            });

        } catch (Exception e) {
            Logger.get().logError("Could not create the websocket object for connection. Reason: " + e.getMessage());
        }
    }

    /**
     * Public restart path. It re-arms shouldReconnect and reuses reconnect, so the new client
     * appears after the same delays, about 4 seconds later.
     */
    public void forceRefreshAndReconnect() {
        if(this.isClosed.get()) {
            return;
        }

        Logger.get().log("Forcing reconnection after connection details changed.", true);
        this.shouldReconnect.set(true);
        this.reconnect();
    }

    /**
     * Runs three steps on the scheduler thread. After 1 second the current client is closed and
     * cleared, then the thread sleeps 2 seconds, then createWebSocketClientDelayed adds 1 more
     * second. About 4 seconds therefore pass between a failure and the next client.
     */
    private void reconnect() {
        if(this.isClosed.get()) {
            return;
        }

        this.scheduler.schedule(() -> {
            if (this.wsClient != null) {
                try {
                    this.wsClient.close();
                } catch (Exception ignored) {}
            }
            // Cleared even when close threw, so createWebSocketClient starts without an old
            // client.
            this.wsClient = null;

            try {
                // An interrupt only ends the pause early; it is neither restored nor rethrown.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {}

            this.createWebSocketClientDelayed();
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Entry point for outgoing messages: appends the message, then tries to send at once. If a
     * message is already in flight, nothing more happens, and this one waits for processMessage to
     * release the gate.
     */
    public void addToQueue(Object message) {
        if (!this.isInitializing.get()) {
            this.queue.add(message);
            this.trySendingFromQueue();
        } else {
            Logger.get().log("Cannot send OBS command, still in the connection process...");
        }
    }

    /**
     * Sends at most one message per call, and the gate stays taken after a send. With three queued
     * messages, the second goes out only after the next incoming message is processed, and the
     * third after the one after that.
     */
    private void trySendingFromQueue() {
        if(this.isClosed.get()) {
            return;
        }

        if (this.isSending.compareAndSet(false, true)) {
            if (this.queue.size() > 0) {
                // With no open connection (during a reconnect) the message stays queued and the
                // gate reopens; the next connection's Hello clears the queue before Identify.
                GenericWebSocketClient client = this.wsClient;
                if (client == null || !client.isOpen()) {
                    this.isSending.set(false);
                    return;
                }

                Object msg = this.queue.remove(0);

                client.sendMessage(((ObsMessage) msg).toJSONString());

                Tools.sleep(1);

            } else {
                this.isSending.set(false); // reset so others can use it again
                // Re-checks after releasing the gate. A message added by another thread while the
                // gate was held found compareAndSet failing, and this call picks it up.
                if (this.queue.size() > 0) {
                    this.trySendingFromQueue();
                }
            }
        }
    }

    /**
     * Any parsed message, including events that are not replies, releases the send gate after its
     * handler runs, so queued requests advance on every incoming message. The handler runs first
     * for a reason: on Hello, the Identify it queues can be blocked by a gate the previous
     * connection left taken, and the release here then sends it.
     */
    private void processMessage(String message) {
        if(this.isClosed.get()) {
            return;
        }

        ObsMessage msg = ObsMessage.from(message);

        if (msg != null) {
            // Any other op code is ignored but still releases the gate below.
            switch (msg.getOp()) {
                case 0: // Hello
                    handleAuthentication(msg);
                    break;
                case 2: // Identified
                    handleConnectionSuccess();
                    break;
                case 5: // Event
                    handleEvent(msg);
                    break;
                case 7: // RequestResponse
                    handleRequestResult(msg);
                    break;
                default:
                    break;
            }

            this.isSending.set(false); // reset so others can use it again
            this.trySendingFromQueue();
        } else {
            // A message that cannot be parsed leaves the gate as it is, so the queue advances only
            // with the next parsed message.
            Logger.get().logError("Could not parse incoming OBS Json message. Raw message: " + message);
        }
    }

    /**
     * Replies to Hello. When authentication is required the response is built in two rounds:
     * secret = hashEncode(password + salt), then response = hashEncode(secret + challenge). Only
     * the second hash goes into the Identify; the password and the intermediate secret are not
     * sent.
     */
    private void handleAuthentication(ObsMessage msg) {
        if (!msgHandlerNotAuthenticatedMentioned.get()) {
            Logger.get().log("Processing pairing protocol...", true);
        }

        // op code 1: Identify
        ObsMessage op1 = new ObsMessage(1);

        if (msg.requiresAuthentication()) {
            if (!msgHandlerNotAuthenticatedMentioned.get()) {
                Logger.get().log("Processing pairing response with required authentication...", true);
            }
            String salt = msg.getSalt();
            String challenge = msg.getChallenge();

            String password = this.password;
            String secret = this.hashEncode(password + salt);
            String response = this.hashEncode(secret + challenge);

            op1.addData("authentication", response);
        }

        // Identify goes through the queue like any request. When the server requires no
        // authentication, it is sent with no authentication field. A new connection must start
        // with Identify, so requests left over from the last connection are dropped.
        this.queue.clear();
        this.addToQueue(op1);
    }

    /**
     * Hashes the UTF-8 bytes of the string and returns standard padded Base64. A SHA-256 digest
     * is 32 bytes, so the result is always 44 characters.
     */
    private String hashEncode(String val) {
        byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
        byte[] hashVal = Hashing.sha256().hashBytes(bytes).asBytes();
        return Base64.getEncoder().encodeToString(hashVal);
    }

    /**
     * Runs for each Identified message and asks for the full initial state. Some replies fan out
     * further in handleRequestResult: GetSceneList leads to item and filter requests for each
     * scene, GetInputList to mute, volume and filter requests for each input, and GetInputKindList
     * to a default-settings request for each kind.
     */
    private void handleConnectionSuccess() {
        OBS.sendRequest("GetVersion");
        OBS.sendRequest("GetProfileList");
        OBS.sendRequest("GetSceneCollectionList");
        OBS.sendRequest("GetSceneList");
        OBS.sendRequest("GetSceneTransitionList");
        OBS.sendRequest("GetInputList");
        OBS.sendRequest("GetSpecialInputs");
        OBS.sendRequest("GetHotkeyList");
        OBS.sendRequest("GetStreamStatus");
        OBS.sendRequest("GetRecordStatus");
        OBS.sendRequest("GetVirtualCamStatus");
        OBS.sendRequest("GetStudioModeEnabled");
        OBS.sendRequest("GetMonitorList");
        OBS.sendRequest("GetInputKindList");
    }

    /**
     * Sends three requests per input, so 5 inputs cause 15 requests. Each returned request id is
     * stored on the input, and handleRequestResult passes each reply's request id on to OBS
     * together with the result.
     */
    private void requestAllInputStates() {
        for (ObsInput input : OBS.inputs) {
            String id = OBS.sendRequest("GetInputMute", "inputUuid", input.getInputUuid());
            input.setReqIdForMute(id);

            String volId = OBS.sendRequest("GetInputVolume", "inputUuid", input.getInputUuid());
            input.setReqIdForVolume(volId);

            // Filters are requested by sourceUuid using the input's UUID, so filter replies for
            // inputs and for scenes arrive in the same GetSourceFilterList case.
            String reqIdFilters = OBS.sendRequest("GetSourceFilterList", "sourceUuid", input.getInputUuid());
            input.setRequestIdFilters(reqIdFilters);
        }
    }
    /**
     * Two requests per scene, so 4 scenes cause 8 requests. Each id is stored on its scene for the
     * GetSceneItemList and GetSourceFilterList replies.
     */
    private void requestAllSceneStates() {
        for (ObsScene scene : OBS.scenes) {
            String id = OBS.sendRequest("GetSceneItemList", "sceneUuid", scene.getUuid());
            scene.setRequestIdSceneItems(id);

            String reqIdFilters = OBS.sendRequest("GetSourceFilterList", "sourceUuid", scene.getUuid());
            scene.setRequestIdFilters(reqIdFilters);
        }
    }

    /**
     * A missing key gives an empty string. A non-string value throws ClassCastException, which is
     * caught and also gives an empty string. A key present with a JSON null returns null, because
     * casting null succeeds.
     */
    private String optJsonString(JSONObject json, String key) {
        if (json.containsKey(key)) {
            try {
                return (String) json.get(key);
            } catch (Exception ignored) {}
        }
        return "";
    }

    /**
     * Same pattern for objects: a missing key or a value of another type gives null, so callers
     * must null-check the result either way.
     */
    private JSONObject optJsonObject(JSONObject json, String key) {
        if (json.containsKey(key)) {
            try {
                return (JSONObject) json.get(key);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Routes one event by name through an if-else chain, where the first match wins. Events in the
     * two ignore lists are dropped silently, and names matching none of the branches are logged.
     */
    private void handleEvent(ObsMessage msg) {
        if (msg.isEventFor("VendorEvent")) {
            msg.getEventData();
        } else if (msg.isEventFor("SceneCreated")) {
            OBS.requestScenes();
        } else if (msg.isEventFor("SceneRemoved")) {
            OBS.requestScenes();
        } else if (msg.isEventFor("MediaInputActionTriggered") ||
                msg.isEventFor("MediaInputPlaybackStarted") ||
                msg.isEventFor("MediaInputPlaybackEnded") ||
                msg.isEventFor("SceneTransitionStarted") ||
                msg.isEventFor("SceneTransitionEnded") ||
                msg.isEventFor("SceneTransitionVideoStarted") ||
                msg.isEventFor("SceneTransitionVideoEnded") ||
                msg.isEventFor("CurrentSceneCollectionChanging")) {
            // ignored
        } else if (msg.isEventFor("RecordStateChanged")) {
            // If outputState is missing, no update is made. Events pass through the state
            // conversion, whereas GetRecordStatus in handleRequestResult builds the internal word
            // from booleans.
            String newState = msg.getEventDataString("outputState");
            if (newState != null) {
                // correct to internal states to normalize behaviour
                String correctStateString = ObsStates.convertObsOutputStateToInternalStates(newState);

                OBS.updateRecordingState(correctStateString, this.tpCommRef);
            }
        } else if (msg.isEventFor("CurrentProfileChanging")) {
            // ignored
        } else if (msg.isEventFor("CurrentProfileChanged")) {
            String newProfile = msg.getEventDataString("profileName");
            OBS.updateCurrentProfile(newProfile, this.tpCommRef);
        } else if (msg.isEventFor("CurrentProgramSceneChanged")) {
            String newProgramScene = msg.getEventDataString("sceneName");
            OBS.updateCurrentProgramScene(newProgramScene, this.tpCommRef);
        } else if (msg.isEventFor("CurrentPreviewSceneChanged")) {
            String newPreviewScene = msg.getEventDataString("sceneName");
            OBS.updateCurrentPreviewScene(newPreviewScene, this.tpCommRef);
        } else if (msg.isEventFor("CurrentSceneCollectionChanged")) {
            String newSceneCollection = msg.getEventDataString("sceneCollectionName");
            OBS.updateCurrentSceneCollection(newSceneCollection, this.tpCommRef);
        } else if (msg.isEventFor("StudioModeStateChanged")) {
            boolean isActive = msg.getEventDataBoolean("studioModeEnabled");
            OBS.updateStudioModeState(isActive, this.tpCommRef);
        } else if (msg.isEventFor("StreamStateChanged")) {
            String newState = msg.getEventDataString("outputState");
            if (newState != null) {
                // correct to internal states to normalize behaviour
                String correctStateString = ObsStates.convertObsOutputStateToInternalStates(newState);

                OBS.updateStreamingState(correctStateString, this.tpCommRef);
            }
        } else if (msg.isEventFor("VirtualcamStateChanged")) {
            boolean isActive = msg.getEventDataBoolean("outputActive");
            OBS.updateVirtualCamState(isActive, this.tpCommRef);
        } else if (msg.isEventFor("SceneItemEnableStateChanged")) {
            boolean isActive = msg.getEventDataBoolean("sceneItemEnabled");
            String sceneName = msg.getEventDataString("sceneName");
            long sceneItemId = msg.getEventDataLong("sceneItemId");

            // The scene is found by name. If no scene matches, the event is dropped without a log
            // line, unlike the input events below.
            ObsScene scene = OBS.getSceneFromName(sceneName);
            if (scene != null) {
                scene.updateSceneItemVisibility(sceneItemId, isActive, this.tpCommRef);
            }
        } else if (msg.isEventFor("InputMuteStateChanged")) {
            String inputUUID = msg.getEventDataString("inputUuid");
            String inputName = msg.getEventDataString("inputName");
            boolean isMuted = msg.getEventDataBoolean("inputMuted");

            // Looks up by name first and falls back to the UUID, so an input whose name no longer
            // matches the stored one can still be found.
            ObsInput input = OBS.getInputByName(inputName);
            if (input == null) {
                input = OBS.getInputByUuid(inputUUID);
            }

            if (input != null) {
                input.updateMuted(isMuted, this.tpCommRef);
            } else {
                Logger.get().logWarn("Could not update the Mute State internally ");
            }
        } else if (msg.isEventFor("InputVolumeChanged")) {
            String inputUUID = msg.getEventDataString("inputUuid");
            String inputName = msg.getEventDataString("inputName");

            Double volume = msg.getEventDataDouble("inputVolumeDb");

            ObsInput input = OBS.getInputByName(inputName);
            if (input == null) {
                input = OBS.getInputByUuid(inputUUID);
            }

            if (input != null) {
                input.updateVolume(volume, this.tpCommRef);
            } else {
                Logger.get().logWarn("Could not update the Volume of Input internally ");
            }
        } else if (msg.isEventFor("CurrentSceneTransitionDurationChanged") ||
                msg.isEventFor("SceneItemRemoved") ||
                msg.isEventFor("InputCreated") ||
                msg.isEventFor("InputRemoved") ||
                msg.isEventFor("SceneItemCreated") ||
                msg.isEventFor("SceneItemSelected") ||
                msg.isEventFor("InputAudioMonitorTypeChanged")) {
            // not implemented.
        } else {
            // Logs at most 5000 characters: a 12000-character event is cut to its first 5000,
            // while a 300-character one is logged whole.
            Logger.get().log("Received unknown event: " + msg.toJSONString().substring(0, Math.min(5000, msg.toJSONString().length())), true);
        }
    }

    /**
     * Dispatches a request response by its request type. For CallVendorRequest, the vendor's own
     * requestType inside responseData replaces it when present, so a vendor reply can land in any
     * case below, or in default.
     */
    private void handleRequestResult(ObsMessage msg) {
        String requestType = msg.getRequestType();

        if (msg.getRequestType().equalsIgnoreCase("CallVendorRequest")) {
            // Get the requestType that is sent by the vendor
            JSONObject vendorData = msg.getResponseData();
            if (vendorData.containsKey("requestType")) {
                requestType = (String) vendorData.get("requestType");
                Logger.get().log("Request type (Vendor): " + requestType, true);
            }
        }

        switch (requestType) {
            case "GetHotkeyList":
                OBS.setHotkeyList(msg.getHotkeyList(), this.tpCommRef);
                break;
            case "GetProfileList":
                OBS.setProfiles(msg.getProfiles(), this.tpCommRef);
                OBS.updateCurrentProfile(msg.getResponseDataString("currentProfileName"), this.tpCommRef);
                break;
            case "GetSceneCollectionList":
                OBS.setSceneCollection(msg.getSceneCollections(), this.tpCommRef);
                OBS.updateCurrentSceneCollection(msg.getResponseDataString("currentSceneCollectionName"), this.tpCommRef);
                break;
            case "GetSceneList":
                OBS.setScenes(msg.getScenes(), this.tpCommRef);
                OBS.updateCurrentProgramScene(msg.getResponseDataString("currentProgramSceneName"), this.tpCommRef);
                OBS.updateCurrentPreviewScene(msg.getResponseDataString("currentPreviewSceneName"), this.tpCommRef);

                this.requestAllSceneStates(); // request scene items and filters of every scene
                break;
            case "GetSceneTransitionList":
                OBS.setSceneTransitions(msg.getSceneTransitions(), this.tpCommRef);
                break;
            case "GetInputList":
                OBS.setInputs(msg.getInputs(), this.tpCommRef);
                this.requestAllInputStates();
                break;
            case "GetSpecialInputs":
                // values are read but not used yet
                msg.getResponseDataString("desktop1");
                msg.getResponseDataString("desktop2");
                msg.getResponseDataString("mic1");
                msg.getResponseDataString("mic2");
                msg.getResponseDataString("mic3");
                msg.getResponseDataString("mic4");
                break;
            case "GetVersion":
                String obsVersion = msg.getResponseDataString("obsVersion");
                String pluginVersion = msg.getResponseDataString("obsWebSocketVersion");
                Logger.get().log("Connected to OBS version " + obsVersion + " using websocket version " + pluginVersion);

                OBS.setSupportedImageFormats(msg.getResponseDataArray("supportedImageFormats"), this.tpCommRef);
                break;
            case "GetInputKindList":
                // Sends one GetInputDefaultSettings request per kind and stores its id on the kind
                // before the kind is added. The GetInputDefaultSettings case below then hands that
                // reply's request id to processInputKind.
                JSONArray inputKinds = msg.getResponseDataArray("inputKinds");

                for (int i = 0; i < inputKinds.size(); i++) {
                    String inputKind = (String) inputKinds.get(i);
                    Logger.get().log("Found new source kind: " + inputKind);
                    ObsInputKind kind = new ObsInputKind(inputKind);

                    String id = OBS.sendRequest("GetInputDefaultSettings", "inputKind", inputKind);
                    kind.setSettingsReqId(id);

                    OBS.addInputKind(kind);
                }
                break;
            case "GetInputDefaultSettings":
                String reqId = msg.getRequestId();
                JSONObject settingsJson = msg.getResponseDataObject("defaultInputSettings");

                OBS.processInputKind(reqId, settingsJson);
                break;
            case "GetSceneItemList":
                // Each item goes to OBS with this reply's request id, which is the id
                // requestAllSceneStates stored on the scene. The sources state is refreshed once
                // per reply, after all of its items.
                JSONArray sceneItems = msg.getResponseDataArray("sceneItems");
                for (int i = 0; i < sceneItems.size(); i++) {
                    JSONObject sceneItemJson = (JSONObject)sceneItems.get(i);
                    ObsSceneItem sceneItem = ObsSceneItem.from(sceneItemJson);
                    OBS.addItemToScene(msg.getRequestId(), sceneItem, this.tpCommRef);
                }
                OBS.updateAllSourcesState(this.tpCommRef);
                break;
            case "GetStreamStatus":
                // Only outputActive is used: true becomes started and false becomes stopped.
                boolean isActive = msg.getResponseDataBoolean("outputActive");
                OBS.updateStreamingState((isActive ? "started" : "stopped"), this.tpCommRef);
                break;
            case "GetRecordStatus":
                boolean isRecActive = msg.getResponseDataBoolean("outputActive");
                boolean isRecPaused = msg.getResponseDataBoolean("outputPaused");
                // Active and paused gives paused, and active alone gives started. Inactive gives
                // stopped, whatever the paused flag says.
                OBS.updateRecordingState((isRecActive ? (isRecPaused ? "paused" : "started") : "stopped"), this.tpCommRef);
                break;
            case "GetVirtualCamStatus":
                boolean isVirtualCamActive = msg.getResponseDataBoolean("outputActive");
                OBS.updateVirtualCamState(isVirtualCamActive, this.tpCommRef);
                break;
            case "GetStudioModeEnabled":
                boolean isStudioModeActive = msg.getResponseDataBoolean("studioModeEnabled");
                OBS.updateStudioModeState(isStudioModeActive, this.tpCommRef);
                break;
            case "GetInputMute":
                if (msg.ok()) {
                    OBS.updateInputMuteState(msg.getRequestId(), msg.getResponseDataBoolean("inputMuted"), this.tpCommRef);
                } else {
                    try {
                        // The error code is turned into text and then parsed, so a number and a
                        // numeric string both work. A null becomes the text null, fails to parse
                        // and is logged by the catch.
                        int errorCode = Integer.parseInt(msg.getErrorCode() + "");

                        // error code 604 is not logged
                        switch (errorCode) {
                            case 604:
                                break;
                                default:
                                    Logger.get().logWarn("No response data available: " + msg.toJSONString());
                                    break;
                        }
                    } catch (Exception e) {
                        Logger.get().logError("Could not parse error code from OBS response. Reason: " + e.getMessage());
                    }
                }
                break;
            case "GetInputVolume":
                if (msg.ok()) {
                    // Passes both inputVolumeMul and inputVolumeDb, whereas the InputVolumeChanged
                    // event path supplies only the dB value.
                    OBS.updateInputVolumeState(msg.getRequestId(), msg.getResponseDataDouble("inputVolumeMul"), msg.getResponseDataDouble("inputVolumeDb"),  this.tpCommRef);
                } else {
                    try {
                        // Same parsing and same handling of 604 as the GetInputMute case.
                        int errorCode = Integer.parseInt(msg.getErrorCode() + "");

                        // error code 604 is not logged
                        switch (errorCode) {
                            case 604:
                                break;
                            default:
                                Logger.get().logWarn("No response data available: " + msg.toJSONString());
                                break;
                        }
                    } catch (Exception e) {
                        Logger.get().logError("Could not parse error code from OBS response. Reason: " + e.getMessage());
                    }
                }
                break;
            case "GetSourceFilterList":
                // Each filter goes to OBS with the reply's request id, which requestAllInputStates
                // or requestAllSceneStates stored on the source.
                if (msg.ok()) {
                    JSONArray filterArray = msg.getResponseDataArray("filters");
                    for(int i = 0; i < filterArray.size(); i++) {
                        JSONObject filterItemJson = (JSONObject)filterArray.get(i);
                        ObsSourceFilter filterItem = ObsSourceFilter.from(filterItemJson);
                        OBS.addFilterToSource(msg.getRequestId(), filterItem, this.tpCommRef);
                    }
                } else {
                    try {
                        int errorCode = Integer.parseInt(msg.getErrorCode() + "");

                        // Case 604 falls through to default, so every error code is logged here,
                        // unlike in the mute and volume cases.
                        switch (errorCode) {
                            case 604:
                            default:
                                Logger.get().logWarn("Error message (code " + errorCode +  ") " + msg.toJSONString());
                                break;
                        }
                    } catch (Exception e) {
                        Logger.get().logError("GetSourceFilterList failed... Could not parse error code from OBS response. Reason: " + e.getMessage());
                    }
                }
                break;
            // This case and the other Set, Start, Toggle, Trigger and Create cases that call
            // logResult only report the outcome under a readable label, with no further handling
            // here.
            case "SetStudioModeEnabled":
                msg.logResult("Set Studio Mode Enabled");
                break;
            case "SetCurrentProfile":
                msg.logResult("Set Current Profile");
                break;
            case "SetCurrentProgramScene":
                msg.logResult("Set Current Program Scene");
                break;
            case "SetCurrentPreviewScene":
                msg.logResult("Set Current Preview Scene");
                break;
            case "StartStream":
                msg.logResult("Start Streaming");
                break;
            case "ToggleInputMute":
                msg.logResult("Toggle Input Mute State");
                break;
            case "SetInputMute":
                msg.logResult("Set Input Mute State");
                break;
            case "SetInputAudioBalance":
                msg.logResult("Set Input Audio Balance");
                break;
            case "SetInputVolume":
                msg.logResult("Set Input Volume");
                break;
            case "SetCurrentSceneTransition":
                msg.logResult("Set Current Scene Transition");
                break;
            case "SetCurrentSceneTransitionDuration":
                msg.logResult("Set Current Scene Transition Duration");
                break;
            case "SetRecordDirectory":
                msg.logResult("Set Current Recording Directory");
                break;
            case "GetMonitorList":
                // On success the raw reply and each monitor are also printed to standard error.
                // All monitors are collected first and handed to OBS in a single call.
                if (msg.ok()) {
                    System.err.println("Get Monitor output: " + msg.toJSONString());
                    JSONArray monitorArray = msg.getResponseDataArray("monitors");

                    ArrayList<ObsMonitor> monitors = new ArrayList<>();

                    for(int i = 0; i < monitorArray.size(); i++) {
                        JSONObject monitorItemJson = (JSONObject)monitorArray.get(i);
                        System.err.println("Monitor: " + monitorItemJson.toJSONString());
                        ObsMonitor monitorItem = ObsMonitor.from(monitorItemJson);
                        monitors.add(monitorItem);
                    }
                    OBS.addMonitors(monitors, this.tpCommRef);
                } else {
                    try {
                        int errorCode = Integer.parseInt(msg.getErrorCode() + "");
                        Logger.get().logWarn("Error message (code " + errorCode +  ") " + msg.toJSONString());
                    } catch (Exception e) {
                        Logger.get().logError("GetSourceFilterList failed... Could not parse error code from OBS response. Reason: " + e.getMessage());
                    }
                }
                break;
            case "TriggerHotkeyByName":
                msg.logResult("Trigger Hotkey by Name");
                break;
            case "TriggerHotkeyByKeySequence":
                msg.logResult("Trigger Hotkey by Key Sequence");
                break;
            case "CreateRecordChapter":
                msg.logResult("Create Record Chapter");
                break;
            case "TriggerMediaInputAction":
                msg.logResult("Trigger Media Input Action");
                break;
            case "CreateInput":
                if (msg.ok()) {
                    // Maps the reply's request id to the new scene item id as text; for example,
                    // sceneItemId 12 is stored as 12 under that id in OBS.trackingIds.
                    String msgId = msg.getRequestId();
                    long sceneItemId = msg.getResponseDataLong("sceneItemId");

                    OBS.trackingIds.put(msgId, sceneItemId + "");
                } else {
                    try {
                        int errorCode = Integer.parseInt(msg.getErrorCode() + "");
                        Logger.get().logWarn("Error message (code " + errorCode +  ") " + msg.toJSONString());
                    } catch (Exception e) {
                        Logger.get().logError("CreateInput failed... Could not parse error code from OBS response. Reason: " + e.getMessage());
                    }
                }
                break;
            case "SetSceneItemEnabled":
                msg.logResult("Change Scene Item Enabled state");
                break;
            case "RemoveInput":
                msg.logResult("Remove Input");
                break;
            case "SetSceneItemTransform":
                msg.logResult("Set SceneItem Transform");
                break;
            case "SetInputAudioMonitorType":
                msg.logResult("Set Input Audio Monitor Type");
                break;
            default:
                Logger.get().logWarn("Received unknown request response: " + msg.toJSONString());
                break;
        }
    }

    /**
     * Stores a new address only when it differs ignoring case, so localhost and LOCALHOST count as
     * the same. Unlike updateIp, it reports nothing.
     */
    public void setUserAddress(String newAddress) {
        if (!newAddress.equalsIgnoreCase(this.userAddress)) {
            this.userAddress = newAddress;
        }
    }

    /**
     * A value that does not parse as an int, for example abc, is ignored and the previous port
     * stays.
     */
    public void setUserPort(String keyValue) {
        try {
            this.userPort = Integer.parseInt(keyValue);
        } catch (Exception ignored) { }
    }

    /**
     * Stores the Touch Portal link that is passed to every OBS update; close sets it back to null.
     */
    public void link(TouchPortalCommunicator tpComm) {
        this.tpCommRef = tpComm;
    }

    /**
     * Returns true only when the address really changed, ignoring case. None of the update methods
     * reconnects on its own; reconnecting is left to forceRefreshAndReconnect.
     */
    public boolean updateIp(String newAddress) {
        if (!newAddress.equalsIgnoreCase(this.userAddress)) {
            this.userAddress = newAddress;
            return true;
        }
        return false;
    }

    /**
     * Returns false both for an unchanged port and for text that is not a number. For example,
     * 4455 against a stored 4455 gives false, and abc gives false and is also logged.
     */
    public boolean updatePort(String newPort) {
        try {
            int port = Integer.parseInt(newPort);
            if (port == this.userPort) {
                return false;
            }
            userPort = port;
            return true;
        } catch (Exception e) {
            Logger.get().logError("Error parsing received settings. Port is not a proper port. Port is not updated. Reason: " + e.getMessage() );
            return false;
        }
    }

    /**
     * Compared case-sensitively, unlike the address. A real change also clears the
     * authentication-failed flag, so a failure with the new password is logged again.
     */
    public boolean updatePassword(String wsPassword) {
        if (!wsPassword.equals(this.password)) {
            this.password = wsPassword;
            this.msgHandlerNotAuthenticatedMentioned.set(false);
            return true;
        }
        return false;
    }

    /**
     * Sets isClosed first, so tasks and callbacks that check it stop before the scheduler and
     * client go away. shutdownNow drops pending retries and interrupts a running one, and a
     * shut-down executor cannot be restarted, so this manager cannot connect again.
     */
    public void close() {
        this.isClosed.set(true);
        this.tpCommRef = null;
        this.scheduler.shutdownNow();

        if (this.wsClient != null) {
            try {
                this.wsClient.close();
            } catch (Exception ignored) {}
        }
        this.wsClient = null;
    }
}
