// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), called members only: WeChat is not
// installed here, so no request is sent and no payment is taken.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public static final class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;
}
