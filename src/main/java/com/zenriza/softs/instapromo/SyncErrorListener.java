package com.zenriza.softs.instapromo;

final class ServerSync$2 implements com.a.a.m.a
{
    final ServerSync serverSync;

    ServerSync$2(ServerSync serversync) { serverSync = serversync; }

    // Stores the request error's text as the server message
    @Override
    public final void a(com.a.a.r error)
    {
        // This overwrites the "UNKNOWN" default, so callers can tell that a request failed.
        serverSync.serverMessage = error.toString();
    }
}
