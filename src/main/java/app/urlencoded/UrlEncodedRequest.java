package app.urlencoded;

import android.net.Uri;

import app.endpoint.JsonResponse;
import app.util.JsonBodyUtils;

import kotlin.jvm.internal.Intrinsics;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.ProtocolRequest;

import java.util.Iterator;

public class UrlEncodedRequest extends ProtocolRequest {
    @Override
    public Request buildRequest() {
        // Runs before the keys are read, so whatever it changes in getJsonData() is what gets sent.
        JsonBodyUtils.prepareBody(getJsonData());
        Uri.Builder builder = new Uri.Builder();
        byte[] bytes;
        try {
            // Sends the JSON body's entries as form parameters
            Iterator<String> keys = getJsonData().keys();
            while (keys.hasNext()) {
                String next = keys.next();
                // Values pass through optString and are percent-encoded, so {"q":"x y"} becomes
                // q=x%20y.
                builder.appendQueryParameter(next, getJsonData().optString(next));
            }
            String encodedQuery = builder.build().getEncodedQuery();
            // An empty getJsonData() gives a null query and an empty body; any exception also sends an empty
            // body instead of failing.
            bytes = encodedQuery == null ? new byte[0] : encodedQuery.getBytes(kotlin.text.Charsets.UTF_8);
        } catch (Exception e) {
            Logger.INSTANCE.logHiveProtocol(e.toString(), Logger.LogType.Warning);
            bytes = new byte[0];
        }
        getRequest().setBody(bytes);
        getRequest().setContentType(Request.ContentType.URL_ENCODING);
        return super.buildRequest();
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
                if (response.isSuccess()) {
                    this.code = this.json.getInt("code");
                    String optString = this.json.optString("msg");
                    this.message = optString;
                }
            } catch (Exception e) {
                Logger.INSTANCE.logHiveProtocol(e.toString(), Logger.LogType.Warning);
                this.code = 501;
                this.message = Intrinsics.stringPlus("[Exception] ", e);
            }
        }

        @Override
        public boolean isSuccess() {
            return this.code == 100;
        }
    }
}
