/*
 * Callback contract for request results: three abstract hooks must be implemented, and
 * onBinaryDataReceived does nothing unless overridden.
 */
package com.dalvotix.libwapple;

import org.json.JSONObject;

public abstract class ResponseCallback
{
    public abstract void onReceiveResponse();
    public abstract void onError(int error, String response);
    public abstract void onDataReceived(JSONObject json);
    public void onBinaryDataReceived(String url) {}
}
