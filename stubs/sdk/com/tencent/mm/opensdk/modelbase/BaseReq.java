/*
 * Stand-in for the open SDK class com.tencent.mm.opensdk.modelbase.BaseReq: only the base type
 * that IWXAPI.sendReq takes; no members are called.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
