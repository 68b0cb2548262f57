package app.urlencoded;

import android.net.Uri;

import app.endpoint.JsonResponse;
import app.util.JsonBodyUtils;

import b.t.c.i;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.ProtocolRequest;

import java.util.Iterator;

public class UrlEncodedRequest extends ProtocolRequest {
    @Override
    public Request a() {
        // Runs before the keys are read, so whatever it changes in b_5 is what gets sent.
        JsonBodyUtils.prepareBody(b_5);
        Uri.Builder builder = new Uri.Builder();
        byte[] bytes;
        try {
            // Sends the JSON body's entries as form parameters
            Iterator<String> keys = b_5.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                // Values pass through optString and are percent-encoded, so {"q":"x y"} becomes
                // q=x%20y.
                builder.appendQueryParameter(next, b_5.optString(next));
            }
            String encodedQuery = builder.build().getEncodedQuery();
            // An empty b_5 gives a null query and an empty body; any exception also sends an empty
            // body instead of failing.
            bytes = encodedQuery == null ? new byte[0] : encodedQuery.getBytes(b.y.a.a);
        } catch (Exception e) {
            Logger.a_4.h(e.toString(), Logger.LogType.Warning);
            bytes = new byte[0];
        }
        a_4.i(bytes);
        a_4.j(Request.a.URL_ENCODING);
        return super.a();
    }

    public static class CodeMessageResponse extends JsonResponse {
        /**
         * 501 stays unless code parses; isSuccess needs exactly 100, and a missing msg gives an
         * empty message.
         */
        public int code = 501;
        public String message = "";

        public CodeMessageResponse(Response response) {
            super(response);
            try {
                if (response.f()) {
                    this.code = this.json.getInt("code");
                    String optString = this.json.optString("msg");
                    this.message = optString;
                }
            } catch (Exception e) {
                Logger.a_4.h(e.toString(), Logger.LogType.Warning);
                this.code = 501;
                this.message = i.j("[Exception] ", e);
            }
        }

        @Override
        public boolean isSuccess() {
            return this.code == 100;
        }
    }
}
