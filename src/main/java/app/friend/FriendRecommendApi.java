package app.friend;

import app.endpoint.EndpointResolver.FriendApiHosts;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi;

import org.json.JSONArray;

/**
 * Builds the request for FriendApiHosts.v2FriendsGamePath and keeps the parsed result in response.
 */
public final class FriendRecommendApi extends SocialFriendApi {
    public FriendRecommendResponse response;

    @Override
    public Request buildRequest() {
        Request request = getRequest();
        FriendApiHosts friendApiHosts = FriendApiHosts.INSTANCE;
        // Set before super.buildRequest() builds the request, so the request goes out on v2FriendsGamePath.
        request.setUrl(FriendApiHosts.v2FriendsGamePath);
        return super.buildRequest();
    }

    @Override
    public void onResponse(Response response) {
        this.response = new FriendRecommendResponse(response);
    }

    public static final class FriendRecommendResponse extends SocialFriendApi.SocialFriendApiResponse {
        public JSONArray friendList;

        public FriendRecommendResponse(Response response) {
            super(response);
            // friend_list is read only when isSuccess() holds; otherwise, or if the key is missing or not
            // an array, friendList stays null.
            if (isSuccess()) {
                try {
                    this.friendList = json.optJSONArray("friend_list");
                } catch (Exception e) {
                    Logger.INSTANCE.logHiveProtocol(e.toString(), Logger.LogType.Warning);
                    setErrorCode(-1);
                    setErrorMsg("[Exception] " + e);
                }
            }
        }
    }
}
