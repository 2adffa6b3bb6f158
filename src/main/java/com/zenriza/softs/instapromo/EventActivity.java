/*
 * Shows a server page in a WebView with JavaScript enabled and links kept inside the view, then
 * removes one notification from the status bar. The only state is the address, chosen once per
 * creation.
 */
package com.zenriza.softs.instapromo;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class EventActivity extends AppCompatActivity {

    String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        WebView myWebView = (WebView) findViewById(R.id.FetchEvent);
        // Below API 23 the plain HTTP address is loaded; from API 23 on, the HTTPS one is loaded.
        url = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?  "http://www.promo-server.example/AndroidPriorKitKat/Notify_Event.php" : "https://promo-server.example/IPServer/Notify_Event.php" ;

        WebSettings wSet = myWebView.getSettings();
        wSet.setJavaScriptEnabled(true);
        myWebView.clearCache(true); myWebView.clearFormData(); myWebView.clearHistory(); myWebView.getOriginalUrl(); myWebView.canGoBackOrForward(100);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl(url);
        NotificationManager nMgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one used when the notification was posted, or nothing is removed.
        nMgr.cancel(8);
    }


}
