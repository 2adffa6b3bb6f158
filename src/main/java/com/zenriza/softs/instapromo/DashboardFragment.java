/*
 * Builds the dashboard screen. Once its view exists, it gathers the device id and asks several
 * reader classes for the sent counts, the licence, the dealer phone and today's schedule summary.
 * It writes these into the text views and then starts RunnerService. The context comes from
 * onAttach and is cleared in onDetach; the fragment lifecycle attaches before it creates a view,
 * so onViewCreated has a context. Every step runs in one try block, so the first failure skips all
 * later steps, including starting the service, and shows a snackbar and an error report instead.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public final class DashboardFragment extends androidx.fragment.app.Fragment {

    private Context context;
    /**
     * Stays null when READ_PHONE_STATE is not granted, and the readers and ErrorReporter then
     * receive null.
     */
    private String deviceId;
    private TextView todayBirthView;
    private TextView todayServiceView;
    private TextView smsSentView;
    private TextView whatsAppSentView;
    private TextView serviceTypeView;
    private TextView daysLeftView;
    private TextView helloUserView;
    private TextView getHelpView;
    /**
     * The view returned by onCreateView. Fragment passes that same object to onViewCreated, so
     * looking children up here finds the same views.
     */
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return rootView;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        todayBirthView = rootView.findViewById(R.id.TodayBirth);
        todayServiceView = rootView.findViewById(R.id.TodayServ);
        smsSentView = rootView.findViewById(R.id.SmsSent);
        whatsAppSentView = rootView.findViewById(R.id.WhatsAppSent);
        serviceTypeView = rootView.findViewById(R.id.ServiceType);
        daysLeftView = rootView.findViewById(R.id.DaysLeft);
        helloUserView =  rootView.findViewById(R.id.HelloUser);
        getHelpView = rootView.findViewById(R.id.GetHelp);
        try {
            // Below API 23 the single device id is read. From API 23 on, the ids for slot indexes
            // 1 and 2 are joined with '#', giving for example "A#B".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    @SuppressLint("HardwareIds") String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    this.deviceId = deviceId;
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    @SuppressLint("MissingPermission") TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    this.deviceId = telephonyManager.getDeviceId(1) + "#" + telephonyManager.getDeviceId(2);
                }
            }
            int sms_count = new SentSmsCounter(context, deviceId).getSentSmsCount();
            String whatsapp_count = new SentCountReader(context, deviceId).getSentCount();
            String license = new LicenseChecker2(context, deviceId).getLicenseStatus();
            String dealerPhone = new DealerPhoneReader(context, deviceId).getDealerPhone();
            String scheduledSummary = new ScheduleReader(context, deviceId).getScheduleSummary();
            String sent_sms = "SMS SENT : " + sms_count;
            String sent_whats_app = "WHATSAPP : " + whatsapp_count;
            smsSentView.setText(sent_sms);
            whatsAppSentView.setText(sent_whats_app);
            // The licence status is expected as three '#'-separated parts: user, type and days
            // left. For "UNKNOWN#UNREGISTERED#0" the views show "TYPE : UNREGISTERED" and "DAYS
            // LEFT : 0 DAYS", and the greeting is skipped. Fewer than three parts throw and land
            // in the catch.
            String[] splittedLicence = license.split("#");
            String user = splittedLicence[0];
            String nextLicence = "TYPE : " + splittedLicence[1];
            String expiry = "DAYS LEFT : " + splittedLicence[2] + " DAYS";
            serviceTypeView.setText(nextLicence);
            daysLeftView.setText(expiry);
            // An UNKNOWN user leaves the greeting view with whatever text the layout gave it.
            if (!user.contentEquals("UNKNOWN")) {
                String greeting = "Hello, " + user;
                helloUserView.setText(greeting);
            }
            dealerPhone = "Get Help : " + dealerPhone;
            getHelpView.setText(dealerPhone);
            // The summary holds birthdays and then services sent today. For example, "3#1" shows
            // "SENT TODAY : 3" and "SENT TODAY : 1", while a summary without '#' throws here.
            String[] splittedSchedule = scheduledSummary.split("#");
            String birthdaysSent = "SENT TODAY : " + splittedSchedule[0];
            String servicesSent = "SENT TODAY : " + splittedSchedule[1];
            todayBirthView.setText(birthdaysSent);
            todayServiceView.setText(servicesSent);
            // From API 26 a plain startService from the background is refused, so the foreground
            // variant is used there.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(new Intent(context, RunnerService.class));
            } else {
                context.startService(new Intent(context, RunnerService.class));
            }
        } catch (Exception ignored) {

            Snackbar sb = Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG);
            sb.show();
            ErrorReporter errorReporter = new ErrorReporter(context, deviceId);
            errorReporter.reportError("API29_FD1_CRASH");

        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding its host, and a later
        // attach supplies a fresh context before the view is built again.
        context = null;
    }
}
