/*
 * Builds the JSON that answers a plugin call, echoing the call's own parameters with the outcome
 * attached.
 */
package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class HivePlugin {
    /**
     * The response to a plugin call: a copy of the call's parameters, so the engine can match it,
     * and, when there is a result, "resultAPI" with its errorCode, code and message.
     */
    public static JSONObject createResponse(ResultAPI result, JSONObject param) {
        JSONObject response;
        try {
            // The string round trip makes a new object, so adding resultAPI leaves the caller's
            // param untouched. For example, {"m":"x"} comes back as {"m":"x","resultAPI":{...}}.
            response = param != null ? new JSONObject(param.toString()) : new JSONObject();
            if (result != null) {
                JSONObject resultAPI = new JSONObject();
                resultAPI.put("errorCode", result.getErrorCode());
                resultAPI.put("code", result.getCode().name());
                resultAPI.put("message", result.getMessage());
                response.put("resultAPI", resultAPI);
            }
        } catch (JSONException e) {
            // On a JSON error the response is empty, without the echoed parameters or the result.
            response = new JSONObject();
        }
        return response;
    }
}
