package app.friend;

import app.endpoint.FriendApiHosts;

import b.t.c.i;

import com.prilerex.hivecore.Logger;
import com.prilerex.hivecore.Request;
import com.prilerex.hivecore.Response;
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi;

import org.json.JSONArray;

/**
 * Builds the request for FriendApiHosts.v2FriendsOtherPath and keeps the parsed result in
 * response.
 */
public final class FriendSearchApi extends SocialFriendApi {
    public FriendSearchResponse response;

    @Override
    public Request a() {
        Request request = this.a_4;
        FriendApiHosts friendApiHosts = FriendApiHosts.INSTANCE;
        // Set before super.a() builds the request, so the request goes out on v2FriendsOtherPath.
        request.k(FriendApiHosts.v2FriendsOtherPath);
        return super.a();
    }

    @Override
    public void c(Response response) {
        this.response = new FriendSearchResponse(response);
    }

    public static final class FriendSearchResponse extends SocialFriendApi.SocialFriendApiResponse {
        public JSONArray friendList;

        public FriendSearchResponse(Response response) {
            super(response);
            // friend_list is read only when f() holds; otherwise, or if the key is missing or not
            // an array, friendList stays null.
            if (f()) {
                try {
                    this.friendList = i_2.optJSONArray("friend_list");
                } catch (Exception e) {
                    Logger.a_4.h(e.toString(), Logger.LogType.Warning);
                    j = -1;
                    l(i.j("[Exception] ", e));
                }
            }
        }
    }
}
