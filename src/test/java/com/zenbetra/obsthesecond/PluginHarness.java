package com.zenbetra.obsthesecond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;

import stubs.ObsStandIn;

/**
 * Runs the plugin as Touch Portal does: the OBS stand-in in this JVM, a Touch Portal socket on
 * 127.0.0.1:12136, and Main.main on its own thread, paired with settings that point at the stand-in.
 * Each test class runs in a JVM of its own (the plugin keeps its state in statics).
 */
@SuppressWarnings("unchecked")
abstract class PluginHarness {
    static final int OBS_PORT = 45455;
    /** Not plain ASCII: obs-websocket hashes the password as UTF-8. */
    static final String PASSWORD = "s3crét";
    static final String MIC_UUID = "a1d0c6e8-0002-4000-8000-00000000000b";
    static final String CAMERA_UUID = "a1d0c6e8-0001-4000-8000-00000000000a";

    static ObsStandIn obs;
    static Thread mainThread;
    static Socket tp;
    static Writer toPlugin;
    static final List<JSONObject> fromPlugin = new CopyOnWriteArrayList<>();
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeAll
    static void startPlugin() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true));

        obs = new ObsStandIn(OBS_PORT, PASSWORD, ObsStandIn.readState("stubs/obs-state.json"));
        obs.start();

        try (ServerSocket touchPortal = new ServerSocket(12136, 1, InetAddress.getLoopbackAddress())) {
            mainThread = new Thread(() -> Main.main(new String[0]));
            mainThread.start();
            tp = touchPortal.accept();
        }
        toPlugin = new OutputStreamWriter(tp.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(tp.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    fromPlugin.add((JSONObject) new JSONParser().parse(line));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        send("{\"type\":\"info\",\"settings\":[{\"OBS Websocket IP Address\":\"127.0.0.1\"},{\"OBS Websocket Port\":\"" + OBS_PORT
                + "\"},{\"OBS Websocket Password\":\"" + PASSWORD + "\"},{\"Enable Extended logging\":\"on\"}]}");
        awaitFetch(0);
    }

    /** Waits until the fetch of OBS's state on the newest connection made after the mark is through. */
    static void awaitFetch(int mark) {
        await("the initial fetch", () -> {
            List<JSONObject> since = obs.requests.subList(mark, obs.requests.size());
            int start = since.stream().map(d -> d.get("requestType")).collect(Collectors.toList()).lastIndexOf("GetVersion");
            return start >= 0 && since.subList(start, since.size()).stream()
                    .filter(d -> "GetInputDefaultSettings".equals(d.get("requestType"))).count() == 4;
        });
    }

    static void send(String json) throws Exception {
        toPlugin.write(json + "\n");
        toPlugin.flush();
    }

    /** An action message; data as id, value, id, value... */
    static void action(String number, String... data) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < data.length; i += 2) {
            JSONObject entry = new JSONObject();
            entry.put("id", data[i]);
            entry.put("value", data[i + 1]);
            array.add(entry);
        }
        send("{\"type\":\"action\",\"actionId\":\"tpObsTheSecondAction" + number + "\",\"data\":" + array.toJSONString() + "}");
    }

    static void await(String what, Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.get()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the state is still being built
            }
            Tools.sleep(25);
        }
        fail("Timed out waiting for " + what);
    }

    /** The data of the first request of that type that the OBS stand-in got after the mark. */
    static JSONObject awaitRequest(int mark, String type) {
        JSONObject[] found = new JSONObject[1];
        await("request " + type, () -> {
            for (JSONObject d : obs.requests.subList(mark, obs.requests.size())) {
                if (type.equals(d.get("requestType"))) {
                    found[0] = (JSONObject) d.get("requestData");
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Runs the step, then a marker action; once the marker's request has reached OBS, asserts that
     * the step sent no request before it (Touch Portal's messages are handled in order).
     */
    static void assertSendsNothing(Step step) throws Exception {
        int mark = obs.requests.size();
        step.run();
        action("030", "obs2Hotkeys", "OBSBasic.Screenshot");
        awaitRequest(mark, "TriggerHotkeyByName");
        assertEquals("TriggerHotkeyByName", obs.requests.get(mark).get("requestType"));
    }

    interface Step {
        void run() throws Exception;
    }

    static void awaitState(String id, String value) {
        await("state " + id + " = " + value, () -> fromPlugin.stream().anyMatch(m -> "stateUpdate".equals(m.get("type"))
                && id.equals(m.get("id")) && value.equals(m.get("value"))));
    }

    /** The latest choice list sent under that id, waiting for one to exist. */
    static JSONArray choices(String id) {
        JSONArray[] found = new JSONArray[1];
        await("choice list " + id, () -> {
            for (JSONObject m : fromPlugin) {
                if ("choiceUpdate".equals(m.get("type")) && id.equals(m.get("id"))) {
                    found[0] = (JSONArray) m.get("value");
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String output() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    static int count(String text) {
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** A value from the OBS stand-in's state, e.g. obsState("inputs", "inputName", "Mic", "inputMuted"). */
    static Object obsState(String list, String key, Object value, String field) {
        synchronized (obs) {
            JSONObject found = ObsStandIn.findOrNull((JSONArray) obs.state.get(list), key, value);
            return found == null ? null : found.get(field);
        }
    }

    static Object obsState(String key) {
        synchronized (obs) {
            return obs.state.get(key);
        }
    }
}
