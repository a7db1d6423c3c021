/*
 * Stand-in for the open SDK class com.tencent.mm.opensdk.modelmsg.SendAuth (called members only:
 * SendAuth.Req with its scope and state fields, set by data/auth/WeChatAuthManager.kt).
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
