// Stand-in for the LINE SDK, called members only: a plain sign-in kept in memory. i() returns
// the stored credential (signing the stand-in user in), j() the profile, a() signs out.
package com.linecorp.linesdk.api;

import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import m.g.b.e;

public class LineApiClient {
    private final String channelId;
    private LineCredential credential;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    public LineApiResult i() {
        credential = new LineCredential(new LineAccessToken("line-token-" + channelId));
        return new LineApiResult(e.SUCCESS, credential);
    }

    public LineApiResult j() {
        if (credential == null) {
            return new LineApiResult(e.INTERNAL_ERROR, null);
        }
        return new LineApiResult(e.SUCCESS, new LineProfile("line-" + channelId, "Stand-in LINE",
                Uri.parse("https://standin.invalid/line/" + channelId + ".png")));
    }

    public LineApiResult a() {
        credential = null;
        return new LineApiResult(e.SUCCESS, null);
    }
}
