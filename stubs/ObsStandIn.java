/*
 * STAND-IN for OBS Studio with obs-websocket 5, the host program the plugin drives; OBS itself is
 * not rebuilt (no video, audio or outputs: a screenshot is a blank image). An obs-websocket 5
 * server on the Java-WebSocket package, bound to loopback, that keeps OBS's state in memory,
 * starting from a JSON file (see obs-state.json), answers the plugin's requests from that state,
 * changes it, and sends the events OBS sends for those changes. Each request and event is
 * printed. A line "RequestType {requestData}" on standard input is carried out as if done in
 * OBS's own window, so its events reach the plugin too.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ObsStandIn
 *      -Dexec.args="4455 secret stubs/obs-state.json"   (port, password or "" for none, state file)
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class ObsStandIn extends WebSocketServer {

    /** A request that OBS refuses, with obs-websocket's status code. */
    static class Refused extends Exception {
        final long code;

        Refused(long code, String comment) {
            super(comment);
            this.code = code;
        }
    }

    private static final List<String> MEDIA_ACTIONS = Arrays.asList("PLAY", "PAUSE", "STOP", "RESTART", "NEXT", "PREVIOUS");
    private static final List<String> MONITOR_TYPES = Arrays.asList("OBS_MONITORING_TYPE_NONE",
            "OBS_MONITORING_TYPE_MONITOR_ONLY", "OBS_MONITORING_TYPE_MONITOR_AND_OUTPUT");

    private final String password;
    /** The whole OBS state; read and changed only while holding this server's lock. */
    public final JSONObject state;
    /** Every request received, as its "d" object, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, String[]> saltAndChallenge = new ConcurrentHashMap<>();
    private final Map<WebSocket, Boolean> identified = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ObsStandIn(int port, String password, JSONObject state) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        this.password = password;
        this.state = state;
        for (Object input : list("inputs")) {
            JSONObject in = (JSONObject) input;
            if (in.containsKey("inputVolumeDb")) {
                in.put("inputVolumeDb", ((Number) in.get("inputVolumeDb")).doubleValue());
            }
        }
    }

    public static JSONObject readState(String path) throws Exception {
        try (FileReader reader = new FileReader(path, StandardCharsets.UTF_8)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }

    public static void main(String[] args) throws Exception {
        ObsStandIn obs = new ObsStandIn(Integer.parseInt(args[0]), args[1], readState(args[2]));
        obs.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 2);
            if (!parts[0].isEmpty()) {
                JSONObject data = parts.length > 1 ? (JSONObject) new JSONParser().parse(parts[1]) : new JSONObject();
                System.out.println("[OBS stand-in] (window) " + obs.answer(parts[0], "window", data).toJSONString());
            }
        }
        // Without standard input (started in the background) the server runs until it is stopped.
        Thread.currentThread().join();
    }

    @Override
    public void onStart() {
        System.out.println("[OBS stand-in] listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        JSONObject d = new JSONObject();
        d.put("obsWebSocketVersion", "5.5.0");
        d.put("rpcVersion", 1L);
        if (!password.isEmpty()) {
            String[] auth = {randomBase64(), randomBase64()};
            saltAndChallenge.put(conn, auth);
            JSONObject authentication = new JSONObject();
            authentication.put("salt", auth[0]);
            authentication.put("challenge", auth[1]);
            d.put("authentication", authentication);
        }
        send(conn, 0, d);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject msg = (JSONObject) new JSONParser().parse(message);
            JSONObject d = (JSONObject) msg.get("d");
            // Only Identify (op 1) and Request (op 6) are handled here. Reidentify (op 3) and
            // RequestBatch (op 8) get no reply, and an unknown op is silently ignored, whereas OBS
            // answers the first two and closes the connection with 4006 for an unknown op.
            long op = (Long) msg.get("op");
            if (op == 1) {
                String[] auth = saltAndChallenge.get(conn);
                // The Identify message's rpcVersion and eventSubscriptions are never read. OBS
                // closes the connection for an unsupported rpcVersion and sends only the events a
                // client subscribed to, while every identified client here gets every event.
                if (auth != null && !hash(hash(password + auth[0]) + auth[1]).equals(d.get("authentication"))) {
                    System.out.println("[OBS stand-in] wrong authentication, closing");
                    conn.close(4009, "Authentication failed.");
                    return;
                }
                identified.put(conn, true);
                JSONObject reply = new JSONObject();
                reply.put("negotiatedRpcVersion", 1L);
                send(conn, 2, reply);
                System.out.println("[OBS stand-in] client identified");
            } else if (op == 6) {
                if (!identified.containsKey(conn)) {
                    conn.close(4007, "The session has not been identified.");
                    return;
                }
                requests.add(d);
                JSONObject data = d.get("requestData") instanceof JSONObject ? (JSONObject) d.get("requestData") : new JSONObject();
                System.out.println("[OBS stand-in] request " + d.get("requestType") + " " + data.toJSONString());
                send(conn, 7, answer((String) d.get("requestType"), (String) d.get("requestId"), data));
            }
        } catch (Exception e) {
            // A message that cannot be parsed is only printed, and the connection stays open; OBS
            // closes it with a decode error (4002).
            System.out.println("[OBS stand-in] bad message " + message + ": " + e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        identified.remove(conn);
        saltAndChallenge.remove(conn);
        System.out.println("[OBS stand-in] connection closed (" + code + " " + reason + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[OBS stand-in] error: " + ex);
    }

    /** Carries out one request and builds its RequestResponse. */
    public synchronized JSONObject answer(String type, String requestId, JSONObject data) {
        JSONObject status = new JSONObject();
        JSONObject d = new JSONObject();
        d.put("requestType", type);
        d.put("requestId", requestId);
        d.put("requestStatus", status);
        try {
            JSONObject responseData = handle(type, data);
            status.put("result", true);
            status.put("code", 100L);
            if (responseData != null) {
                d.put("responseData", responseData);
            }
        } catch (Refused r) {
            status.put("result", false);
            status.put("code", r.code);
            status.put("comment", r.getMessage());
        } catch (RuntimeException e) {
            status.put("result", false);
            status.put("code", 400L);
            status.put("comment", "Invalid request field: " + e);
        }
        return d;
    }

    private JSONObject handle(String type, JSONObject data) throws Refused {
        JSONObject r = new JSONObject();
        switch (type) {
            case "GetVersion":
                r.put("obsVersion", state.get("obsVersion"));
                r.put("obsWebSocketVersion", "5.5.0");
                r.put("rpcVersion", 1L);
                r.put("supportedImageFormats", state.get("supportedImageFormats"));
                return r;
            case "GetProfileList":
                r.put("currentProfileName", state.get("currentProfile"));
                r.put("profiles", state.get("profiles"));
                return r;
            case "GetSceneCollectionList":
                r.put("currentSceneCollectionName", state.get("currentSceneCollection"));
                r.put("sceneCollections", state.get("sceneCollections"));
                return r;
            case "GetSceneList": {
                JSONArray scenes = new JSONArray();
                for (int i = 0; i < list("scenes").size(); i++) {
                    JSONObject scene = (JSONObject) list("scenes").get(i);
                    scenes.add(fields(scene, "sceneName", "sceneUuid"));
                    ((JSONObject) scenes.get(i)).put("sceneIndex", (long) i);
                }
                r.put("currentProgramSceneName", state.get("currentProgramScene"));
                r.put("currentPreviewSceneName", studioMode() ? state.get("currentPreviewScene") : null);
                r.put("scenes", scenes);
                return r;
            }
            case "GetSceneTransitionList":
                r.put("currentSceneTransitionName", state.get("currentTransition"));
                r.put("transitions", state.get("transitions"));
                return r;
            case "GetInputList": {
                JSONArray inputs = new JSONArray();
                for (Object input : list("inputs")) {
                    inputs.add(fields((JSONObject) input, "inputName", "inputUuid", "inputKind", "unversionedInputKind"));
                }
                r.put("inputs", inputs);
                return r;
            }
            case "GetSpecialInputs":
                for (String key : new String[]{"desktop1", "desktop2", "mic1", "mic2", "mic3", "mic4"}) {
                    r.put(key, ((JSONObject) state.get("specialInputs")).get(key));
                }
                return r;
            case "GetHotkeyList":
                r.put("hotkeys", state.get("hotkeys"));
                return r;
            case "GetStreamStatus":
                // OBS also returns the stream's timecode, duration, congestion, byte and frame
                // counts. Here those are absent, and outputReconnecting is always false.
                r.put("outputActive", flag("streaming"));
                r.put("outputReconnecting", false);
                return r;
            case "GetRecordStatus":
                // OBS also returns the recording's timecode, duration and byte count, which are
                // absent here.
                r.put("outputActive", flag("recording"));
                r.put("outputPaused", flag("recordPaused"));
                return r;
            case "GetVirtualCamStatus":
                r.put("outputActive", flag("virtualCam"));
                return r;
            case "GetStudioModeEnabled":
                r.put("studioModeEnabled", studioMode());
                return r;
            case "GetMonitorList":
                r.put("monitors", state.get("monitors"));
                return r;
            case "GetInputKindList": {
                JSONArray kinds = new JSONArray();
                kinds.addAll(((JSONObject) state.get("inputKinds")).keySet());
                r.put("inputKinds", kinds);
                return r;
            }
            case "GetInputDefaultSettings": {
                Object settings = ((JSONObject) state.get("inputKinds")).get(data.get("inputKind"));
                if (settings == null) {
                    throw new Refused(605, "Unknown input kind.");
                }
                r.put("defaultInputSettings", settings);
                return r;
            }
            case "GetSceneItemList":
                r.put("sceneItems", scene(data).get("sceneItems"));
                return r;
            case "GetSourceFilterList":
                r.put("filters", source(data).get("filters"));
                return r;
            case "GetInputMute":
                r.put("inputMuted", audioInput(data).get("inputMuted"));
                return r;
            case "GetInputVolume": {
                JSONObject input = audioInput(data);
                r.put("inputVolumeMul", volumeMul((Double) input.get("inputVolumeDb")));
                r.put("inputVolumeDb", input.get("inputVolumeDb"));
                return r;
            }
            case "SetCurrentProgramScene":
                setProgramScene(scene(data));
                return null;
            case "SetCurrentPreviewScene":
                requireStudioMode();
                setPreviewScene(scene(data));
                return null;
            case "SetCurrentProfile": {
                String profile = (String) data.get("profileName");
                if (!list("profiles").contains(profile)) {
                    throw new Refused(600, "No profile was found by the name of " + profile + ".");
                }
                state.put("currentProfile", profile);
                event("CurrentProfileChanged", "profileName", profile);
                return null;
            }
            case "SetCurrentSceneCollection": {
                String collection = (String) data.get("sceneCollectionName");
                if (!list("sceneCollections").contains(collection)) {
                    throw new Refused(600, "No scene collection was found by the name of " + collection + ".");
                }
                state.put("currentSceneCollection", collection);
                event("CurrentSceneCollectionChanged", "sceneCollectionName", collection);
                return null;
            }
            case "StartStream":
            case "StopStream":
            case "ToggleStream":
                output("streaming", type.equals("ToggleStream") ? !flag("streaming") : type.equals("StartStream"), "StreamStateChanged");
                r.put("outputActive", flag("streaming"));
                return type.equals("ToggleStream") ? r : null;
            case "StartRecord":
            case "StopRecord":
            case "ToggleRecord":
                output("recording", type.equals("ToggleRecord") ? !flag("recording") : type.equals("StartRecord"), "RecordStateChanged");
                state.put("recordPaused", false);
                r.put("outputActive", flag("recording"));
                return type.equals("ToggleRecord") ? r : null;
            case "PauseRecord":
            case "ResumeRecord": {
                boolean pause = type.equals("PauseRecord");
                if (!flag("recording")) {
                    throw new Refused(501, "The record output is not running.");
                }
                if (flag("recordPaused") == pause) {
                    throw pause ? new Refused(502, "The record output is paused.") : new Refused(503, "The record output is not paused.");
                }
                state.put("recordPaused", pause);
                event("RecordStateChanged", "outputActive", true, "outputState",
                        pause ? "OBS_WEBSOCKET_OUTPUT_PAUSED" : "OBS_WEBSOCKET_OUTPUT_RESUMED");
                return null;
            }
            case "StartVirtualCam":
            case "StopVirtualCam":
                output("virtualCam", type.equals("StartVirtualCam"), "VirtualcamStateChanged");
                return null;
            case "SetStudioModeEnabled": {
                boolean enabled = (Boolean) data.get("studioModeEnabled");
                if (enabled != studioMode()) {
                    state.put("studioMode", enabled);
                    if (enabled) {
                        state.put("currentPreviewScene", state.get("currentProgramScene"));
                    }
                    event("StudioModeStateChanged", "studioModeEnabled", enabled);
                }
                return null;
            }
            case "TriggerStudioModeTransition": {
                requireStudioMode();
                JSONObject program = scene(obj("sceneName", state.get("currentProgramScene")));
                setProgramScene(scene(obj("sceneName", state.get("currentPreviewScene"))));
                setPreviewScene(program);
                return null;
            }
            case "SetSceneItemEnabled": {
                JSONObject scene = scene(data);
                JSONObject item = item(scene, data);
                item.put("sceneItemEnabled", data.get("sceneItemEnabled"));
                event("SceneItemEnableStateChanged", "sceneName", scene.get("sceneName"), "sceneUuid", scene.get("sceneUuid"),
                        "sceneItemId", item.get("sceneItemId"), "sceneItemEnabled", data.get("sceneItemEnabled"));
                return null;
            }
            case "SetSceneItemTransform": {
                JSONObject item = item(scene(data), data);
                JSONObject transform = item.get("sceneItemTransform") == null ? new JSONObject() : (JSONObject) item.get("sceneItemTransform");
                transform.putAll((JSONObject) data.get("sceneItemTransform"));
                item.put("sceneItemTransform", transform);
                return null;
            }
            case "SaveSourceScreenshot":
                saveScreenshot(data);
                return null;
            case "SetInputMute":
            case "ToggleInputMute": {
                JSONObject input = audioInput(data);
                boolean muted = type.equals("ToggleInputMute") ? !(Boolean) input.get("inputMuted") : (Boolean) data.get("inputMuted");
                input.put("inputMuted", muted);
                event("InputMuteStateChanged", "inputName", input.get("inputName"), "inputUuid", input.get("inputUuid"), "inputMuted", muted);
                r.put("inputMuted", muted);
                return type.equals("ToggleInputMute") ? r : null;
            }
            case "SetInputVolume": {
                JSONObject input = audioInput(data);
                double db = data.containsKey("inputVolumeDb") ? ((Number) data.get("inputVolumeDb")).doubleValue()
                        : volumeDb(((Number) data.get("inputVolumeMul")).doubleValue());
                if (db < -100 || db > 26) {
                    throw new Refused(402, "The field inputVolumeDb is out of range (-100 to 26).");
                }
                input.put("inputVolumeDb", db);
                event("InputVolumeChanged", "inputName", input.get("inputName"), "inputUuid", input.get("inputUuid"),
                        "inputVolumeMul", volumeMul(db), "inputVolumeDb", db);
                return null;
            }
            case "SetInputAudioBalance": {
                JSONObject input = audioInput(data);
                double balance = ((Number) data.get("inputAudioBalance")).doubleValue();
                // The balance is stored without the InputAudioBalanceChanged event that OBS sends.
                if (balance < 0 || balance > 1) {
                    throw new Refused(402, "The field inputAudioBalance is out of range (0 to 1).");
                }
                input.put("inputAudioBalance", balance);
                return null;
            }
            case "SetCurrentSceneTransition": {
                // Changing the transition or its duration sends no event here. OBS sends
                // CurrentSceneTransitionChanged and CurrentSceneTransitionDurationChanged.
                find(list("transitions"), "transitionName", data.get("transitionName"), "transition");
                state.put("currentTransition", data.get("transitionName"));
                return null;
            }
            case "SetCurrentSceneTransitionDuration": {
                long duration = (Long) data.get("transitionDuration");
                if (duration < 50 || duration > 20000) {
                    throw new Refused(402, "The field transitionDuration is out of range (50 to 20000).");
                }
                state.put("transitionDuration", duration);
                return null;
            }
            case "SetSourceFilterEnabled":
                // No SourceFilterEnableStateChanged event is sent, unlike OBS.
                filter(source(data), data).put("filterEnabled", data.get("filterEnabled"));
                return null;
            case "SetRecordDirectory":
                state.put("recordDirectory", data.get("recordDirectory"));
                return null;
            case "TriggerHotkeyByName":
                // Only the hotkey's name is checked; no hotkey action runs, and a key sequence is
                // accepted with nothing done, whereas OBS fires the bound actions.
                if (!list("hotkeys").contains(data.get("hotkeyName"))) {
                    throw new Refused(600, "No hotkeys were found by that name.");
                }
                return null;
            case "TriggerHotkeyByKeySequence":
                return null;
            case "CreateRecordChapter":
                if (!flag("recording")) {
                    throw new Refused(501, "The record output is not running.");
                }
                list("recordChapters").add(data.get("chapterName"));
                return null;
            case "TriggerMediaInputAction": {
                JSONObject input = input(data);
                String action = ((String) data.get("mediaAction")).replace("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_", "");
                if (!MEDIA_ACTIONS.contains(action)) {
                    throw new Refused(400, "The field mediaAction has an invalid value.");
                }
                input.put("lastMediaAction", action);
                return null;
            }
            case "CreateInput":
                // The input and scene item are added without the InputCreated and SceneItemCreated
                // events that OBS sends.
                return createInput(scene(data), data);
            case "CreateSourceFilter": {
                JSONObject source = source(data);
                // filterKind is not checked against known kinds, where OBS refuses an unknown kind
                // with 607. No SourceFilterCreated event follows.
                JSONArray filters = (JSONArray) source.computeIfAbsent("filters", k -> new JSONArray());
                for (Object f : filters) {
                    if (((JSONObject) f).get("filterName").equals(data.get("filterName"))) {
                        throw new Refused(601, "A filter already exists by that name.");
                    }
                }
                filters.add(obj("filterName", data.get("filterName"), "filterKind", data.get("filterKind"), "filterEnabled", true,
                        "filterIndex", (long) filters.size(), "filterSettings", data.get("filterSettings")));
                return null;
            }
            case "RemoveInput": {
                JSONObject input = input(data);
                // No InputRemoved event is sent here, unlike OBS.
                list("inputs").remove(input);
                for (Object scene : list("scenes")) {
                    ((JSONArray) ((JSONObject) scene).get("sceneItems")).removeIf(item -> ((JSONObject) item).get("sourceUuid").equals(input.get("inputUuid")));
                }
                return null;
            }
            case "SetInputAudioMonitorType": {
                JSONObject input = input(data);
                if (!MONITOR_TYPES.contains(data.get("monitorType"))) {
                    throw new Refused(400, "The field monitorType has an invalid value.");
                }
                // The monitor type is stored without the InputAudioMonitorTypeChanged event that
                // OBS sends.
                input.put("monitorType", data.get("monitorType"));
                return null;
            }
            case "CreateScene": {
                String name = (String) data.get("sceneName");
                if (findOrNull(list("scenes"), "sceneName", name) != null) {
                    throw new Refused(601, "A source already exists by that scene name.");
                }
                JSONObject scene = obj("sceneName", name, "sceneUuid", UUID.randomUUID().toString(), "sceneItems", new JSONArray(), "filters", new JSONArray());
                list("scenes").add(scene);
                event("SceneCreated", "sceneName", name, "sceneUuid", scene.get("sceneUuid"), "isGroup", false);
                r.put("sceneUuid", scene.get("sceneUuid"));
                return r;
            }
            case "RemoveScene": {
                JSONObject scene = scene(data);
                list("scenes").remove(scene);
                event("SceneRemoved", "sceneName", scene.get("sceneName"), "sceneUuid", scene.get("sceneUuid"), "isGroup", false);
                return null;
            }
            default:
                throw new Refused(204, "Your request type is not valid.");
        }
    }

    private JSONObject createInput(JSONObject scene, JSONObject data) throws Refused {
        String name = (String) data.get("inputName");
        if (findOrNull(list("inputs"), "inputName", name) != null || findOrNull(list("scenes"), "sceneName", name) != null) {
            throw new Refused(601, "A source already exists by that input name.");
        }
        if (!((JSONObject) state.get("inputKinds")).containsKey(data.get("inputKind"))) {
            throw new Refused(605, "Your specified input kind is not supported by OBS.");
        }
        String uuid = UUID.randomUUID().toString();
        list("inputs").add(obj("inputName", name, "inputUuid", uuid, "inputKind", data.get("inputKind"),
                "unversionedInputKind", data.get("inputKind"), "inputSettings", data.get("inputSettings"), "filters", new JSONArray()));

        JSONArray items = (JSONArray) scene.get("sceneItems");
        long id = 1;
        for (Object item : items) {
            id = Math.max(id, (Long) ((JSONObject) item).get("sceneItemId") + 1);
        }
        Object enabled = data.get("sceneItemEnabled");
        items.add(obj("sceneItemId", id, "sceneItemIndex", (long) items.size(), "sourceName", name, "sourceUuid", uuid,
                "sourceType", "OBS_SOURCE_TYPE_INPUT", "sceneItemEnabled", enabled == null ? true : enabled));
        return obj("inputUuid", uuid, "sceneItemId", id);
    }

    private void saveScreenshot(JSONObject data) throws Refused {
        source(data);
        String format = (String) data.get("imageFormat");
        if (!list("supportedImageFormats").contains(format)) {
            throw new Refused(400, "Your specified image format is invalid or not supported by this system.");
        }
        long width = data.containsKey("imageWidth") ? (Long) data.get("imageWidth") : 1920;
        long height = data.containsKey("imageHeight") ? (Long) data.get("imageHeight") : 1080;
        long quality = data.containsKey("imageCompressionQuality") ? (Long) data.get("imageCompressionQuality") : -1;
        if (width < 8 || width > 4096 || height < 8 || height > 4096) {
            throw new Refused(402, "The image size is out of range (8 to 4096).");
        }
        if (quality < -1 || quality > 100) {
            throw new Refused(402, "The field imageCompressionQuality is out of range (-1 to 100).");
        }
        try {
            BufferedImage image = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
            if (!ImageIO.write(image, format, new File((String) data.get("imageFilePath")))) {
                throw new Refused(702, "No writer for the image format " + format + ".");
            }
        } catch (java.io.IOException e) {
            throw new Refused(702, "Failed to save screenshot: " + e.getMessage());
        }
    }

    private void output(String key, boolean active, String eventType) throws Refused {
        if (flag(key) == active) {
            throw active ? new Refused(500, "The output is already running.") : new Refused(501, "The output is not running.");
        }
        state.put(key, active);
        event(eventType, "outputActive", active, "outputState", active ? "OBS_WEBSOCKET_OUTPUT_STARTED" : "OBS_WEBSOCKET_OUTPUT_STOPPED");
    }

    private void setProgramScene(JSONObject scene) {
        state.put("currentProgramScene", scene.get("sceneName"));
        event("CurrentProgramSceneChanged", "sceneName", scene.get("sceneName"), "sceneUuid", scene.get("sceneUuid"));
    }

    private void setPreviewScene(JSONObject scene) {
        state.put("currentPreviewScene", scene.get("sceneName"));
        event("CurrentPreviewSceneChanged", "sceneName", scene.get("sceneName"), "sceneUuid", scene.get("sceneUuid"));
    }

    private void requireStudioMode() throws Refused {
        if (!studioMode()) {
            throw new Refused(506, "Studio mode is not active.");
        }
    }

    private void event(String eventType, Object... keysAndValues) {
        // eventIntent is fixed at 1 for every event. In obs-websocket it is the subscription bit
        // of the event's category, so it differs by event type.
        JSONObject d = obj("eventType", eventType, "eventIntent", 1L, "eventData", obj(keysAndValues));
        System.out.println("[OBS stand-in] event " + eventType + " " + d.get("eventData"));
        for (WebSocket conn : identified.keySet()) {
            send(conn, 5, d);
        }
    }

    private void send(WebSocket conn, int op, JSONObject d) {
        if (conn.isOpen()) {
            conn.send(obj("op", (long) op, "d", d).toJSONString());
        }
    }

    private JSONObject scene(JSONObject data) throws Refused {
        return byUuidOrName(data, "scenes", "scene");
    }

    private JSONObject input(JSONObject data) throws Refused {
        return byUuidOrName(data, "inputs", "input");
    }

    /** The entry of the list that the request names by its prefix's Uuid field, or else its Name field. */
    private JSONObject byUuidOrName(JSONObject data, String listKey, String prefix) throws Refused {
        String key = data.containsKey(prefix + "Uuid") ? prefix + "Uuid" : prefix + "Name";
        JSONObject found = findOrNull(list(listKey), key, data.get(key));
        if (found == null) {
            throw new Refused(600, "No source was found by the name of " + data.get(prefix + "Name") + ".");
        }
        return found;
    }

    /** An input with audio; OBS refuses audio requests on one without. */
    private JSONObject audioInput(JSONObject data) throws Refused {
        JSONObject input = input(data);
        if (!input.containsKey("inputMuted")) {
            throw new Refused(604, "The specified input does not support audio.");
        }
        return input;
    }

    /** A scene or an input, by sourceName or sourceUuid. */
    private JSONObject source(JSONObject data) throws Refused {
        boolean byUuid = data.containsKey("sourceUuid");
        Object key = byUuid ? data.get("sourceUuid") : data.get("sourceName");
        JSONObject source = findOrNull(list("scenes"), byUuid ? "sceneUuid" : "sceneName", key);
        if (source == null) {
            source = findOrNull(list("inputs"), byUuid ? "inputUuid" : "inputName", key);
        }
        if (source == null) {
            throw new Refused(600, "No source was found by the name of " + key + ".");
        }
        return source;
    }

    private JSONObject item(JSONObject scene, JSONObject data) throws Refused {
        return find((JSONArray) scene.get("sceneItems"), "sceneItemId", data.get("sceneItemId"), "scene item");
    }

    private JSONObject filter(JSONObject source, JSONObject data) throws Refused {
        return find((JSONArray) source.get("filters"), "filterName", data.get("filterName"), "filter");
    }

    private JSONObject find(JSONArray array, String key, Object value, String what) throws Refused {
        JSONObject found = findOrNull(array, key, value);
        if (found == null) {
            throw new Refused(600, "No " + what + " was found by " + key + " " + value + ".");
        }
        return found;
    }

    public static JSONObject findOrNull(JSONArray array, String key, Object value) {
        if (array != null) {
            for (Object o : array) {
                if (value != null && value.equals(((JSONObject) o).get(key))) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    private JSONArray list(String key) {
        return (JSONArray) state.computeIfAbsent(key, k -> new JSONArray());
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(state.get(key));
    }

    private boolean studioMode() {
        return flag("studioMode");
    }

    private static JSONObject fields(JSONObject from, String... keys) {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            result.put(key, from.get(key));
        }
        return result;
    }

    public static JSONObject obj(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static double volumeMul(double db) {
        return db <= -100 ? 0.0 : Math.pow(10, db / 20);
    }

    private static double volumeDb(double mul) {
        return mul <= 0 ? -100.0 : 20 * Math.log10(mul);
    }

    private String randomBase64() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String hash(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
