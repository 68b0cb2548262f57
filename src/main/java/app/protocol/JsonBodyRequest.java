package app.protocol;

import app.endpoint.JsonResponse;

import b.t.c.i;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.ProtocolRequest;

public class JsonBodyRequest extends ProtocolRequest {
    @Override
    public Request a() {
        Request request = this.a_4;
        // The whole b_5 JSON text becomes the body, and it is set before super.a() builds the
        // request.
        String jSONObject = b_5.toString();
        byte[] bytes = jSONObject.getBytes(b.y.a.a);
        request.i(bytes);
        return super.a();
    }

    public static class JsonResultResponse extends JsonResponse {
        public int resultCode;

        public JsonResultResponse(Response response) {
            super(response);
            // -1 stays unless result_code parses as an int; getInt throws on a missing or
            // non-numeric value, and the catch restores -1.
            this.resultCode = -1;
            if (response.f()) {
                try {
                    this.resultCode = this.json.getInt("result_code");
                    this.json.optString("result_message");
                } catch (Exception e) {
                    Logger.a_4.h(e.toString(), Logger.LogType.Warning);
                    this.resultCode = -1;
                    i.j("[Exception] ", e);
                }
            }
        }

        @Override
        public boolean isSuccess() {
            return this.resultCode == 0;
        }
    }
}
