package com.zenriza.softs.instapromo;

import java.util.HashMap;
import java.util.Map;

/**
 * POST-style request whose only form parameter is the device IMEI.
 */
final class ServerSync$3 extends com.a.a.a.i
{
    final ServerSync serverSync;

    ServerSync$3(ServerSync serversync, String s, com.a.a.m.b responseListener, com.a.a.m.a errorListener)
    {
        super(s, responseListener, errorListener);
        serverSync = serversync;
    }

    // Request parameters: the device IMEI
    @Override
    public final Map<String, String> c()
    {
        Map<String, String>  params = new HashMap<>();
        // A null imei is put into the map as it is.
        params.put("IMEI", serverSync.imei);

        return params;
    }
}
