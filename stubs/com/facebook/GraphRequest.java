// Stand-in for the Facebook SDK's GraphRequest: answers at once, for the user whose token is the
// current one (the token LoginManager issued), the Graph paths the SDK's callers ask for: "me",
// "me/friends" (two friends whose ids extend the user's), "{id}/picture" and "me/apprequests"
// (nobody else on this device sends the user requests).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /**
     * Runs on the caller's thread, so the callback has fired before this returns, and it builds
     * its answer locally with no network call. The SDK instead sends the request over HTTP in the
     * background and calls back later. Only the token strings are compared, and any path not
     * handled below gets an error response.
     */
    public void executeAsync() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())) {
            callback.onCompleted(new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token.")));
            return;
        }
        String me = accessToken.getUserId();
        try {
            JSONObject json;
            if (graphPath.equals("me")) {
                json = user(me).put("email", me + "@standin.invalid")
                        .put("picture", new JSONObject().put("data", picture(me)));
            } else if (graphPath.equals("me/friends")) {
                JSONArray friends = new JSONArray().put(user(me + "01")).put(user(me + "02"));
                json = new JSONObject().put("data", friends)
                        .put("summary", new JSONObject().put("total_count", friends.length()));
            } else if (graphPath.endsWith("/picture")) {
                json = new JSONObject().put("data", picture(graphPath.substring(0, graphPath.length() - "/picture".length())));
            } else if (graphPath.equals("me/apprequests")) {
                json = new JSONObject().put("data", new JSONArray());
            } else {
                callback.onCompleted(new GraphResponse(null, new FacebookRequestError("Unknown path components: /" + graphPath)));
                return;
            }
            callback.onCompleted(new GraphResponse(json, null));
        } catch (JSONException e) {
            callback.onCompleted(new GraphResponse(null, new FacebookRequestError(e.toString())));
        }
    }

    private static JSONObject user(String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", "Facebook User " + id);
    }

    private static JSONObject picture(String id) throws JSONException {
        return new JSONObject().put("url", "https://standin.invalid/facebook/" + id + ".png").put("is_silhouette", false);
    }
}
