package app.friend;

import app.endpoint.EndpointResolver.FriendApiHosts;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi;

import org.json.JSONArray;

/**
 * Builds the request for FriendApiHosts.v2FriendsPath and keeps the parsed result in response.
 */
public final class FriendPendingApi extends SocialFriendApi {
    public FriendPendingResponse response;

    @Override
    public Request buildRequest() {
        Request request = getRequest();
        FriendApiHosts friendApiHosts = FriendApiHosts.INSTANCE;
        // Set before super.buildRequest() builds the request, so the request goes out on v2FriendsPath.
        request.setUrl(FriendApiHosts.v2FriendsPath);
        return super.buildRequest();
    }

    @Override
    public void onResponse(Response response) {
        this.response = new FriendPendingResponse(response);
    }

    public static final class FriendPendingResponse extends SocialFriendApi.SocialFriendApiResponse {
        public JSONArray friendList;

        public FriendPendingResponse(Response response) {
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
