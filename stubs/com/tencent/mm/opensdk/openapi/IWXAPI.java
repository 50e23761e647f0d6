// Stand-in for com.tencent.mm.opensdk.openapi.IWXAPI of the WeChat Open SDK: the link to the WeChat app.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** True when WeChat took the request. */
    boolean sendReq(BaseReq req);
}
