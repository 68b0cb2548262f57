/*
 * Sends getJsonData() as a UTF-8 JSON body and parses JSON replies. JsonResultResponse reads
 * result_code and result_message only from a transport-successful reply, and counts success only
 * when result_code is 0. YesNoResponse builds on it to keep the raw reply and its result field.
 */
package app.protocol;

import app.endpoint.JsonResponse;

import kotlin.jvm.internal.Intrinsics;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.ProtocolRequest;

public class JsonBodyRequest extends ProtocolRequest {
    @Override
    public Request buildRequest() {
        Request request = getRequest();
        // The whole getJsonData() JSON text becomes the body, and it is set before super.buildRequest() builds the
        // request.
        String jsonText = getJsonData().toString();
        byte[] bytes = jsonText.getBytes(kotlin.text.Charsets.UTF_8);
        request.setBody(bytes);
        return super.buildRequest();
    }

    public static class JsonResultResponse extends JsonResponse {
        public int resultCode;
        public String message = "";

        public JsonResultResponse(Response response) {
            super(response);
            // Starts at -1 so that a transport failure, or a reply without an integer result_code,
            // never counts as success under isSuccess().
            this.resultCode = -1;
            if (response.isSuccess()) {
                try {
                    this.resultCode = this.json.getInt("result_code");
                    this.message = this.json.optString("result_message");
                } catch (Exception e) {
                    // getInt throws when result_code is missing or not an int; resultCode then
                    // falls back to -1 and the exception text goes into message.
                    Logger.INSTANCE.logHiveProtocol(e.toString(), Logger.LogType.Warning);
                    this.resultCode = -1;
                    this.message = Intrinsics.stringPlus("[Exception] ", e);
                }
            }
        }

        @Override
        public boolean isSuccess() {
            return this.resultCode == 0;
        }
    }

    /**
     * A yes/no answer: result is "Y" or "N"; the whole reply stays readable as body (auth_url...).
     */
    public static class YesNoResponse extends JsonResultResponse {
        public String responseResult;
        public String errorMessage;
        public org.json.JSONObject body;

        public YesNoResponse(Response response) {
            super(response);
            this.body = this.json;
            // Read even when the call failed. A missing result gives null, while a missing
            // result_message gives an empty string.
            this.responseResult = this.json.optString("result", null);
            this.errorMessage = this.json.optString("result_message");
        }
    }
}
