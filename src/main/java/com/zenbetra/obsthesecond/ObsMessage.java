/*
 * Wraps an OBS WebSocket message as a json-simple JSONObject with a top-level "op" and a "d" data
 * object, used both to build outgoing messages and to read parsed incoming ones. Outgoing messages
 * come from the int constructor (op plus rpcVersion 1) or the request constructor (op 6 with
 * requestType, a random requestId and requestData); addData writes further keys into "d". Incoming
 * text goes through from(), after which the helpers navigate d.requestStatus, d.responseData and
 * d.eventData. Most of them fall back to "", -1, -999.0, false or null when a key is missing. The
 * list helpers turn named responseData arrays into strings or model objects.
 */
package com.zenbetra.obsthesecond;

import com.zenbetra.obsthesecond.TouchPortal.Logger;

import java.util.ArrayList;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * json-simple's JSONObject is a raw HashMap, so every put here is an unchecked call.
 */
@SuppressWarnings("unchecked")
public class ObsMessage extends JSONObject {
    /**
     * -1 means not known yet; getOp fills it lazily from the "op" key of a parsed message.
     */
    private int op = -1;
    /**
     * Set only by the request constructor or setId, so messages from from() have a null id;
     * getRequestId reads d.requestId instead.
     */
    protected String id;

    public ObsMessage() {
        super();
    }

    /**
     * Leaves op at -1, so the first getOp call reads it from the wrapped map.
     */
    public ObsMessage (JSONObject obj) {
        super(obj);
    }

    /**
     * "d" has to be put before addData, because every addData overload silently does nothing when
     * "d" is missing.
     */
    public ObsMessage(int i) {
        super();
        op = i;
        this.put("op", i);
        this.put("d", new JSONObject());
        this.addData("rpcVersion", 1);
    }

    public ObsMessage(String requestString, JSONObject requestData) {
        super();
        op = 6;
        this.put("op", 6);
        this.put("d", new JSONObject());
        this.addData("requestType", requestString);
        // The id is "byr" followed by a signed random long, e.g. "byr-42" or "byr42", and is kept
        // both in the field and in d.requestId.
        Random rnd = new Random();
        id = "byr" + rnd.nextLong();
        this.addData("requestId", id);
        this.addData("requestData", requestData);
    }

    /**
     * Any parse error is logged and yields null, and so does valid JSON that is not an object,
     * since a top-level array fails the cast. Callers must check for null.
     */
    public static ObsMessage from(String message){
        try {
            JSONParser parser = new JSONParser();
            return new ObsMessage((JSONObject) parser.parse(message));
        } catch  (Exception e) {
            Logger.get().logError("ObsMessage from failed: " + e.getMessage());
        }

        return null;
    }

    /**
     * json-simple parses numbers as Long, hence the long-then-int cast; without an "op" key the
     * result stays -1.
     */
    public int getOp() {
        if (op == -1 && this.containsKey("op"))
            op = (int) (long) this.get("op");

        return op;
    }

    /**
     * Changes only the cached field; the "op" entry in the map, which is what gets serialized,
     * keeps its old value.
     */
    public void setOp(int op) {
        this.op = op;
    }

    public String getId() {
        return id;
    }

    /**
     * Writes into the "d" object; a message from the no-arg constructor has no "d", so the value
     * is dropped without error.
     */
    public void addData(String key, String value) {
        if (this.containsKey("d"))
            ((JSONObject) this.get("d")).put(key, value);
    }

    public void addData(String key, int value) {
        if (this.containsKey("d"))
            ((JSONObject) this.get("d")).put(key, value);
    }

    private void addData(String key, JSONObject value) {
        if (this.containsKey("d"))
            ((JSONObject) this.get("d")).put(key, value);
    }

    public void addData(String key, JSONArray value) {
        if (this.containsKey("d"))
            ((JSONObject) this.get("d")).put(key, value);
    }

    private JSONObject optJSONObject(String key) {
        if (this.containsKey(key))
            return (JSONObject) this.get(key);

        return null;
    }

    public JSONObject getData() {
        return (JSONObject) this.get("d");
    }

    /**
     * Returns "" when "d" or the key is missing; a present non-string value throws
     * ClassCastException.
     */
    private String getData(String key) {
        if (this.containsKey("d")){
            JSONObject d = (JSONObject) this.get("d");
            if (d.containsKey(key))
                return (String) d.get(key);
        }
        return "";
    }

    /**
     * Returns null when "d" or the key is missing.
     */
    private JSONObject getDataJson(String key) {
        if (this.containsKey("d")){
            JSONObject d = (JSONObject) this.get("d");
            if (d.containsKey(key))
                return (JSONObject) d.get(key);
        }
        return null;
    }

    /**
     * Only the presence of the "authentication" key counts, not its contents.
     */
    public boolean requiresAuthentication() {
        JSONObject data = this.optJSONObject("d");
        if (data != null)
            return data.containsKey("authentication");

        return false;
    }

    /**
     * Returns "" when d.authentication or its salt is absent; getChallenge follows the same path
     * for "challenge".
     */
    public String getSalt() {
        JSONObject data = optJSONObject("d");
        if (data != null && data.containsKey("authentication")){
            JSONObject authObject = (JSONObject) data.get("authentication");
            if (authObject.containsKey("salt"))
                return (String) authObject.get("salt");
        }

        return "";
    }

    public String getChallenge() {
        JSONObject data = optJSONObject("d");
        if (data != null && data.containsKey("authentication")) {
            JSONObject authObject = (JSONObject) data.get("authentication");
            if (authObject.containsKey("challenge"))
                return (String) authObject.get("challenge");
        }

        return "";
    }

    public boolean isValidRequestResult() {
        // a request result is valid when its status code is 100
        if (this.containsKey("d")) {
            if (((JSONObject) this.get("d")).containsKey("requestStatus")){
                JSONObject req = (JSONObject) ((JSONObject) this.get("d")).get("requestStatus");
                if (req.containsKey("code")){
                    // The code arrives as Long, hence the double cast. isRequestFor and
                    // getRequestFor build on this check, so a failed request never matches a type.
                    return (int) (long) req.get("code") == 100;
                }
            }
        }

        return false;
    }

    /**
     * Case-insensitive, e.g. key "getscenelist" matches requestType "GetSceneList", but only on a
     * successful result.
     */
    public boolean isRequestFor(String key) {
        if (isValidRequestResult())
            return getData("requestType").equalsIgnoreCase(key);

        return false;
    }

    public String getRequestFor() {
        if (isValidRequestResult())
            return getData("requestType");

        return "";
    }

    /**
     * Requires op 5 and d.eventType; isEventFor then compares eventType case-insensitively.
     */
    public boolean isValidEventResult() {
        return getOp() == 5 && this.containsKey("d") && getData().containsKey("eventType");
    }

    public boolean isEventFor(String key) {
        if (isValidEventResult())
            return getData("eventType").equalsIgnoreCase(key);
        return false;
    }

    public JSONObject getEventData(){
        JSONObject data = getData();
        if (data != null && data.containsKey("eventData"))
        return (JSONObject) data.get("eventData");
        return null;
    }

    /**
     * These typed getters return "", false, -1 or -999.0 when the event data or key is missing. A
     * present value of another type throws ClassCastException, e.g. a whole number parsed as Long
     * and read with getEventDataDouble.
     */
    public String getEventDataString(String key){
        JSONObject eventData = getEventData();
        if (eventData != null && eventData.containsKey(key))
            return (String) eventData.get(key);
        return "";
    }

    public boolean getEventDataBoolean(String key){
        JSONObject eventData = getEventData();
        if (eventData != null && eventData.containsKey(key))
            return (boolean) eventData.get(key);
        return false;
    }

    public long getEventDataLong(String key){
        JSONObject eventData = getEventData();
        if (eventData != null && eventData.containsKey(key))
            return (long) eventData.get(key);
        return -1;
    }

    public double getEventDataDouble(String key){
        JSONObject eventData = getEventData();
        if (eventData != null && eventData.containsKey(key))
            return (double) eventData.get(key);
        return -999.0;
    }

    public String getRequestId() {
        return getData("requestId");
    }
    public String getRequestType() {
        return getData("requestType");
    }

    /**
     * Null when d.responseData is absent; the getResponseData* helpers below dereference it
     * directly, so they need it present.
     */
    public JSONObject getResponseData() {
        return getDataJson("responseData");
    }

    public JSONArray getResponseDataArray(String key) {
        return (JSONArray) getResponseData().get(key);
    }

    public String getResponseDataString(String key) {
		return (String) getResponseData().get(key);
    }

    public boolean getResponseDataBoolean(String key) {
        return (boolean) getResponseData().get(key);
    }

    public JSONObject getResponseDataObject(String key) {
        return (JSONObject) getResponseData().get(key);
    }

    public double getResponseDataDouble(String key) {
        // Whole-number values parse as Long, and the cast to double then throws
        // ClassCastException; only values written with a fraction or exponent arrive as Double.
        return (double) getResponseData().get(key);
    }

    public long getResponseDataLong(String key) {
        return (long) getResponseData().get(key);
    }

    public JSONObject getResponseStatus() {
        return getDataJson("requestStatus");
    }

    /**
     * The "profiles" array must exist, and null entries are skipped; getSceneCollections and
     * getHotkeyList follow the same pattern.
     */
    public ArrayList<String> getProfiles() {
        ArrayList<String> listOfProfiles = new ArrayList<>();

        JSONArray profiles = this.getResponseDataArray("profiles");
        for (int i = 0; i < profiles.size(); i++) {
            String name = (String) profiles.get(i);
            if (name != null)
                listOfProfiles.add(name);
        }

        return listOfProfiles;
    }

    public ArrayList<String> getSceneCollections() {
        ArrayList<String> listOfSceneCollections = new ArrayList<>();

        JSONArray sceneCollections = this.getResponseDataArray("sceneCollections");
        for (int i = 0; i < sceneCollections.size(); i++)
        {
            String name = (String)sceneCollections.get(i);
            if (name != null)
                listOfSceneCollections.add(name);
        }

        return listOfSceneCollections;
    }

    /**
     * Converts each element with ObsScene.from in array order, with no null filtering.
     */
    public ArrayList<ObsScene> getScenes() {
        ArrayList<ObsScene> listOfScenes = new ArrayList<>();

        JSONArray scenes = this.getResponseDataArray("scenes");
        for (int i = 0; i < scenes.size(); i++)
        {
            JSONObject scene = (JSONObject) scenes.get(i);
            ObsScene newScene = ObsScene.from(scene);
            listOfScenes.add(newScene);
        }

        return listOfScenes;
    }

    public ArrayList<ObsSceneTransition> getSceneTransitions() {
        ArrayList<ObsSceneTransition> listOfSceneTransitions = new ArrayList<>();

        JSONArray sceneTransitions = this.getResponseDataArray("transitions");
        for (int i = 0; i < sceneTransitions.size(); i++){
            JSONObject sceneTransition = (JSONObject) sceneTransitions.get(i);
            ObsSceneTransition newSceneTransition = ObsSceneTransition.from(sceneTransition);
            listOfSceneTransitions.add(newSceneTransition);
        }

        return listOfSceneTransitions;
    }

    /**
     * Each array element must be a JSONObject; ObsInput.from copies only its identity strings.
     */
    public ArrayList<ObsInput> getInputs() {
        ArrayList<ObsInput> listOfInputs = new ArrayList<>();

        JSONArray inputs = this.getResponseDataArray("inputs");
        for (int i = 0; i < inputs.size(); i++) {
            JSONObject jsonInput = (JSONObject) inputs.get(i);
            ObsInput newInput = ObsInput.from(jsonInput);
            listOfInputs.add(newInput);
        }

        return listOfInputs;
    }

    public ArrayList<String> getHotkeyList() {
        ArrayList<String> listHotkeys = new ArrayList<>();

        JSONArray hotkeysArray = this.getResponseDataArray("hotkeys");
        for (int i = 0; i < hotkeysArray.size(); i++)
        {
            String name = (String)hotkeysArray.get(i);
            if (name != null)
                listHotkeys.add(name);
        }

        return listHotkeys;
    }

    // the scene is nested in the vendor responseData inside the request's responseData
    public String getCurrentScene(){
        // Any cast failure inside is caught and logged, and every failure path returns "".
        try {
            JSONObject responseJson = (JSONObject) getData().get("responseData");
            if (responseJson != null){
               JSONObject vendorResponseJson = (JSONObject) responseJson.get("responseData");
                if (vendorResponseJson != null) {
                    if (vendorResponseJson.containsKey("scene")) {
                        return (String) vendorResponseJson.get("scene");
                    } else
                        Logger.get().logError("current_scene request did not contain scene information in the responseData. Not processed.");
                } else
                    Logger.get().logError("current_scene request did not contain vendor responseData. Not processed.");
            } else
                Logger.get().logError("current_scene request did not contain responseData. Not processed.");
        } catch  (Exception e) {
            Logger.get().logError("Failed to parse current_scene: " + e.getMessage());
        }

        return "";
    }

    public void setId(String val){
        id = val;
    }

    /**
     * Starts from requestStatus.result, or false when it is missing. For CallVendorRequest a
     * vendor "success" flag, when present, overrides it, so result true with success false yields
     * false.
     */
    public boolean ok(){
        boolean result = false;
        if (this.containsKey("d")) {
            if (getData().containsKey("requestStatus")) {
                JSONObject status = (JSONObject) getData().get("requestStatus");
                if (status != null) {
                    if (status.containsKey("result"))
                        result = (boolean) status.get("result");
                }
            }
            if (getData("requestType").equalsIgnoreCase("CallVendorRequest")){
                if (getData().containsKey("responseData")) {
                    JSONObject mainResponse = (JSONObject) getData().get("responseData");
                    if (mainResponse != null) {
                        JSONObject vendorResponse = (JSONObject) mainResponse.get("responseData");
                        if (vendorResponse != null) {
                            if (vendorResponse.containsKey("success")) {
                                result = (boolean) vendorResponse.get("success");
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns -1 when "d", requestStatus or its code is missing.
     */
    public long getErrorCode(){
        if (getData() != null) {
            if (getData().containsKey("requestStatus")) {
                JSONObject status = (JSONObject) getData().get("requestStatus");
                if (status != null && status.containsKey("code"))
                    return (long) status.get("code");
            }
        }

        return -1;
    }

    public String getErrorComment(){
        if (getData() != null) {
            if (getData().containsKey("requestStatus")) {
                JSONObject status = (JSONObject) getData().get("requestStatus");
                if (status != null && status.containsKey("comment")){
                    return (String) status.get("comment");
                }
            }
        }

        return "";
    }

    public String getStreamStatus() {
        throw new UnsupportedOperationException("Unimplemented method 'getStreamStatus'");
    }
    public String getRecordingStatus() {
        throw new UnsupportedOperationException("Unimplemented method 'getRecordingStatus'");
    }
    public String getVirtualCamStatus() {
        throw new UnsupportedOperationException("Unimplemented method 'getVirtualCamStatus'");
    }
    public String getStudioModeStatus() {
        throw new UnsupportedOperationException("Unimplemented method 'getStudioModeStatus'");
    }

    /**
     * Logs one SUCCESS line, or else a FAILED line with the code (-1 when no status was present).
     * A Comment line follows only when the comment is not blank.
     */
    public void logResult(String subject) {
        if (ok())
            Logger.get().log("Executed Request to " + subject + " - SUCCESS");
        else {
            long errorCode = getErrorCode();
            String errorMsg = getErrorComment();

            Logger.get().log("Executed Request to " + subject + " - FAILED (code = " + errorCode + ")");
            if (!errorMsg.trim().isEmpty())
                Logger.get().log("Executed Request to " + subject + " - Comment: " + errorMsg);
        }

    }
}
