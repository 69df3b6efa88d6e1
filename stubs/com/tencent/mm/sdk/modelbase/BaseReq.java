/*
 * Stand-in for the WeChat open SDK (not served as a jar): a request to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * The real BaseReq also has a transaction field and an abstract getType.
 */
public abstract class BaseReq {
}
