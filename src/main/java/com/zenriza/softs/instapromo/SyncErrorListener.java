package com.zenriza.softs.instapromo;

/**
 * This is the Volley error callback for ServerSync's request. It writes nothing to the database.
 */
final class SyncErrorListener implements com.android.volley.Response.ErrorListener
{
    final ServerSync serverSync;

    SyncErrorListener(ServerSync serversync) { serverSync = serversync; }

    // Stores the request error's text as the server message
    @Override
    public final void onErrorResponse(com.android.volley.VolleyError error)
    {
        // This overwrites the "UNKNOWN" default, so callers can tell that a request failed.
        serverSync.serverMessage = error.toString();
    }
}
