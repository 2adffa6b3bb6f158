/*
 * Starts RunnerService whenever this receiver gets a broadcast, after a toast; any exception while
 * starting is caught and shown as a short error toast.
 */
package com.zenriza.softs.instapromo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class OnBootReceiver  extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Toast.makeText(context, "Insta-Promo", Toast.LENGTH_LONG).show();
            // From API 26, RunnerService started this way must call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, RunnerService.class));
            } else {
                context.startService(new Intent(context, RunnerService.class));
            }
        }
        catch(Exception ex){
            Toast.makeText(context,"IP OB ERR", Toast.LENGTH_LONG).show();
        }
    }
}
