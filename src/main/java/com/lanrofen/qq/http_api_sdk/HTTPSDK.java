package com.lanrofen.qq.http_api_sdk;

/**
 * Base of the SDK's implementations, such as HTTPSDKForwardDefault.
 */
public abstract class HTTPSDK implements HTTPSDKPush {
}
