/*
 * Stand-in for the open SDK interface com.tencent.mm.opensdk.openapi.IWXAPI (called members only:
 * registerApp, isWXAppInstalled, sendReq, used by data/auth/WeChatAuthManager.kt).
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
