// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), called members only: WeChat is not
// installed here, so no request is sent and no payment is taken.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
}
