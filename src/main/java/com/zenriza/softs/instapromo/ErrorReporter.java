/*
 * Sends a coded error report, together with the device id and build details, as a Volley form
 * POST, and only when a network connection is active. The constructor stores the context and id
 * and blanks the other fields. reportError fills those fields from Build just before queueing the
 * request, and getParams reads them when Volley builds the body. Callers create one instance per
 * report and get nothing back: responses, failures and exceptions are only logged.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ErrorReporter
{
    private ConnectivityManager connectivityManager;
    private Context context;
    /**
     * These fields are package-private and are read by getParams of the anonymous request below.
     */
    String imei,releaseVersion,buildId,model,device,brand,manufacturer,errorMessage;

    public ErrorReporter(Context context,String deviceId)
    {
        this.context=context;
        this.imei=deviceId;
        releaseVersion="";
        buildId="";
        model="";
        device="";
        brand="";
        manufacturer="";
        errorMessage="";
        connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns false when there is no active network or when it is not connected.
     */
    private Boolean isNetworkConnected()
    {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public final void reportError(String errorDetails)
    {
        try
        {
            //Android versions below 6.0 use the plain HTTP endpoint
            String urlVersion;
            // The endpoint is chosen by SDK level: below 23 it uses the http address, otherwise
            // the https one.
            if(Build.VERSION.SDK_INT<23)
            {
                urlVersion="http://www.errorreports.example/AndroidPriorKitKat/ErrorReporting.php";
            }
            else
            {
                urlVersion="https://errorreports.example/IPServer/InstaPromoAndroidHTTPS/ErrorReporting.php";
            }

            //Sending error and device information
            if (isNetworkConnected())
            {
                // Reached only with an active connection. Otherwise the report is dropped, not
                // queued for later.
                errorMessage = errorDetails;
                manufacturer= Build.MANUFACTURER;
                brand=Build.BRAND;
                device=Build.DEVICE;
                model=Build.MODEL;
                buildId=Build.ID;
                releaseVersion=Build.VERSION.RELEASE;

                com.android.volley.toolbox.StringRequest errorReportRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, urlVersion, new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("C : ", "SRO : " + response + "\n");
                    }
                }, new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error)
                    {
                        Log.d("C : ", "SRF : " + error.toString() + "\n");
                    }
                })
                {
                    @Override
                    public Map<String, String> getParams()
                    {
                        Map<String, String> params = new HashMap<>();
                        params.put("IMEI", imei);
                        params.put("MANUFACTURER", manufacturer);
                        params.put("BRAND", brand);
                        params.put("DEVICE", device);
                        params.put("MODEL", model);
                        params.put("BUILD_ID", buildId);
                        params.put("VERSION_RELEASE", releaseVersion);
                        params.put("ERROR", errorMessage);
                        // Every report is sent with the fixed category REPORTED.
                        params.put("ERROR_CAT", "REPORTED");
                        return params;
                    }
                };
                // Each attempt times out after 10000 ms, with up to 2 retries using the default
                // backoff multiplier.
                errorReportRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000,2,com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // A new request queue is created for each report, using the stored context.
                com.android.volley.toolbox.Volley.newRequestQueue(context).add(errorReportRequest);
            }
        }
        catch (Exception e)
        {
            // Any exception while building or queueing the request is caught here and logged, so
            // reporting never throws to the caller.
            Log.d("C : ", "TIEISDTSIREJ.. " + "\n");
        }
    }
}
