/*
 * Collects a result's fields through setters and joins them by string concatenation in
 * BuildJSONResultStr; fields left unset stay false or empty.
 */
package lanlezo.lanlezo;

import org.json.JSONObject;

// Builds {"success":..,"deviceID":"..","operationData":{..},"errorStr":".."} for the page's callbacks
public class JSONResultBuilder {
    private boolean success;
    private String deviceID = "";
    private String operationData = "";
    private String errorStr = "";

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    // members without braces, e.g. "deviceID":"abc"
    public void setOperationData(String operationData) {
        this.operationData = operationData;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }

    public String BuildJSONResultStr() {
        // deviceID and errorStr are escaped by JSONObject.quote, but operationData is pasted raw,
        // so it must already be valid members; empty gives {}. For example, success true and
        // deviceID abc give {"success":true,"deviceID":"abc","operationData":{},"errorStr":""}.
        return "{\"success\":" + success + ",\"deviceID\":" + JSONObject.quote(deviceID)
                + ",\"operationData\":{" + operationData + "},\"errorStr\":" + JSONObject.quote(errorStr) + "}";
    }
}
