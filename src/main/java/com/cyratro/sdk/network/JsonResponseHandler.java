package com.cyratro.sdk.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the ad server's reply on the main thread: its JSON, or onError when the call failed.
 */
public abstract class JsonResponseHandler {
    /**
     * A JSONException thrown here is followed by onError for that reply.
     */
    public abstract void onJson(JSONObject response) throws JSONException;

    public abstract void onError();
}
