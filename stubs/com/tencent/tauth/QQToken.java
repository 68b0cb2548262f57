// Stand-in for the QQ SDK, called members only: the token a signed-in QQ user holds.
package com.tencent.tauth;

public class QQToken {
    final String appId;
    String openId;
    String accessToken;

    QQToken(String appId) {
        this.appId = appId;
    }
}
