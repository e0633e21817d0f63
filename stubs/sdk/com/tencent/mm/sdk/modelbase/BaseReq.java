// Stand-in for the WeChat pay SDK's request base class, which is not available here.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
