package com.zenriza.softs.instapromo;

import java.util.HashMap;
import java.util.Map;

/**
 * POST request whose only form parameter is the device IMEI.
 */
final class SyncRequest extends com.android.volley.toolbox.StringRequest
{
    final ServerSync serverSync;

    SyncRequest(ServerSync serversync, String s, com.android.volley.Response.Listener<String> responseListener, com.android.volley.Response.ErrorListener errorListener)
    {
        // POST is needed because Volley sends getParams as a form-encoded body only for POST and
        // PUT.
        super(com.android.volley.Request.Method.POST, s, responseListener, errorListener);
        serverSync = serversync;
    }

    // Request parameters: the device IMEI
    @Override
    public final Map<String, String> getParams()
    {
        Map<String, String>  params = new HashMap<>();
        // A null imei is put into the map as it is.
        params.put("IMEI", serverSync.imei);

        return params;
    }
}
