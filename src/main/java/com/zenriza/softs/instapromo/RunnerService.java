/*
 * Runs as a long-lived started service whose single receiver handles phone-state, connectivity and
 * battery broadcasts. While a call rings or is answered, the incoming number is collected in
 * missedNumbers. When the line goes idle, a MessageSender is built from those numbers and filled
 * with earlier sent numbers from Numbers.txt, a whitelist and several stored settings. Each
 * recipient is then messaged at once, offered to the user as a prompt, or given a status
 * notification, and the WHATSSENT counter in SETTINGS is raised by the attempts made. A connected
 * network queues a details request only when today's date differs from the stored one, and each
 * battery level change runs scheduled messages.
 */
package com.zenriza.softs.instapromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class RunnerService extends Service {

    /**
     * Stays null when READ_PHONE_STATE is not granted, and is passed to every helper and error
     * report as it is.
     */
    public String deviceId;
    /**
     * Static and starting at 150, above the usual 0–100 level, so the first battery broadcast
     * after the process starts counts as a change. That broadcast is sticky and arrives as soon as
     * the receiver is registered, so scheduled messages run right after startup.
     */
    public static int batteryLevel = 150;
    /**
     * Static and shared with the receiver; it holds the last EXTRA_STATE seen, so a repeated
     * broadcast with the same state is ignored and the idle handling runs once per call end.
     */
    private static String lastCallState;
    /**
     * Used as the channel id for the ongoing service notification; that notification's id is the
     * separate constant 111.
     */
    String channelId = "111";
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    NotificationChannel notificationChannel;
    /**
     * Collects each distinct number from the calls since the last idle state, and is cleared at
     * the end of idle handling so the next call starts empty.
     */
    ArrayList<String> missedNumbers = new ArrayList<>();

    /**
     * One receiver serves all four registered actions. The call-state block runs only for intents
     * with an EXTRA_STATE extra, and the later blocks key on the action string. An intent with no
     * extras makes getExtras() return null, and the exception that follows goes to the outer
     * catch, which skips the checks below.
     */
    private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                // Non-phone broadcasts carry no EXTRA_STATE, so state is null and they skip this
                // block.
                if (state != null && !state.equals(lastCallState)) {
                    lastCallState = state;
                    String callNumber;
                    // The branch follows the telephony manager's current call state, not the state
                    // string from the broadcast.
                    if (manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        callNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // The number extra is null when the broadcast carries none; such calls are
                        // not collected, and a number already in the list is not added twice.
                        if (callNumber != null && !missedNumbers.contains(callNumber)) {
                            missedNumbers.add(callNumber);
                        }
                    } else if (manager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        callNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (callNumber != null && !missedNumbers.contains(callNumber)) {
                            missedNumbers.add(callNumber);
                        }
                    } else if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        MessageSender sender = new MessageSender(context, deviceId, missedNumbers);
                        try {
                            Bitmap iconBitmap = BitmapFactory.decodeResource(sender.context.getResources(), R.drawable.splash);
                            sender.notificationManager = (NotificationManager)
                                    sender.context.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            // One builder serves every notification in the loop below: status
                            // lines and consent prompts alike. This is why its actions are cleared
                            // for each recipient.
                            sender.notificationBuilder = new NotificationCompat.Builder(sender.context);
                            sender.notificationBuilder.setContentTitle("Insta Promo")
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setVibrate(new long[]{100})
                                    .setLights(Color.RED, 1000, 1000)
                                    .setAutoCancel(true);
                            // Tapping the notification fires an empty intent under request code 0;
                            // the real choices are the action buttons added later.
                            PendingIntent contentIntent = PendingIntent.getActivity(sender.context.getApplicationContext(), 0,
                                    new Intent(), 0);
                            sender.notificationBuilder.setContentIntent(contentIntent);
                            // Visibility and large icon are set on both sides. Only O and later
                            // need a channel, whose id is sender.versionName, the same id given to
                            // setChannelId further down.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                sender.notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                sender.notificationBuilder.setLargeIcon(iconBitmap);
                            } else {
                                sender.notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                sender.notificationBuilder.setLargeIcon(iconBitmap);
                                NotificationChannel channel =
                                        new NotificationChannel(sender.versionName, "Related Notifications",
                                                NotificationManager.IMPORTANCE_HIGH);
                                channel.setDescription("Channel description");
                                channel.enableLights(true);
                                channel.setLightColor(Color.RED);
                                channel.setVibrationPattern(new long[]{100});
                                channel.enableVibration(true);
                                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                // This runs on every idle event; re-creating a channel with an
                                // existing id leaves the user's settings for that channel as they
                                // are.
                                sender.notificationManager.createNotificationChannel(channel);
                            }
                            // On first run the file is created empty. Later runs read it back so
                            // numbers already messaged are known.
                            File file = new File(sender.context.getFilesDir() + "/", "Numbers.txt");
                            if (!file.exists()) {
                                file.createNewFile();
                            } else {
                                Scanner myScanner = new Scanner(new File(sender.context.getFilesDir() + "/", "Numbers.txt"));
                                // Scanner splits on whitespace, so each whitespace-separated token
                                // becomes one entry of sentNumbers.
                                while (myScanner.hasNext()) {
                                    String token = myScanner.next().trim();
                                    sender.sentNumbers.add(token);
                                }
                                myScanner.close();
                            }
                            // Must run before the loop, which checks each number against
                            // sender.whitelist.
                            sender.loadWhitelist();

                            // All settings are read before the gate below, because smsMode,
                            // countryCode and askSetting are also needed inside the loop and in
                            // the prompt intents.
                            SentSmsCounter checker = new SentSmsCounter(sender.context, sender.appTag);
                            int status = checker.getSentSmsCount();

                            LicenseChecker checker1 = new LicenseChecker(sender.context, sender.appTag);
                            String lwaveauloa = checker1.checkLicense();

                            SendingStatusChecker checker2 = new SendingStatusChecker(sender.context, sender.appTag);

                            sender.smsMode = new SendModeResolver(sender.context, sender.appTag).getSendMode();
                            sender.countryCode = new CountryReader(sender.context, sender.appTag).readCountryCode();
                            String askSetting = new AskSettingsReader(sender.context, sender.appTag).readAsk();

                            // Sending goes ahead only when the sent count is not -1, the license
                            // result is exactly "READY" and the sending status is exactly "OKAY".
                            // If any check fails, the loop is skipped and only the counter update
                            // below runs.
                            if (status != -1 && lwaveauloa.contentEquals("READY")) {
                                if (checker2.checkSendingStatus().contentEquals("OKAY")) {

                                    DefaultSmsReader smsReader = new DefaultSmsReader(sender.context, sender.appTag);
                                    sender.messageText = smsReader.getDefaultSms();

                                    // A default message of "UNKNOWN" means none is set, so no
                                    // recipient is processed.
                                    if (!sender.messageText.contentEquals("UNKNOWN")) {
                                        if (sender.recipients.size() > 0) {
                                            for (int c = 0; c < sender.recipients.size(); c++) {
                                                // each caller starts with no status, and without the actions of an earlier prompt
                                                sender.status = "UNKNOWN";
                                                sender.notificationBuilder.clearActions();
                                                String number = sender.recipients.get(c);
                                                String recpName = number;
                                                // A number needs at least 10 characters and no '*'
                                                // or '#'. For example, "9876543210" passes, while
                                                // "12345" and a code such as "*100#" do not.
                                                boolean numberValidity = number.length() >= 10 && !number.contains("*") && !number.contains("#");
                                                if (numberValidity) {
                                                    boolean inWhitelist = sender.isInList(number, sender.whitelist);
                                                    boolean inHistory = sender.isInList(number, sender.sentNumbers);

                                                    // Both checks always run. A number that is both
                                                    // whitelisted and in the history ends with the SENT
                                                    // status, because that assignment comes second.
                                                    if (inWhitelist) {
                                                        sender.status = "NOT TRIED SMS TO " + number + " AS { BLOCKED }";
                                                    }
                                                    if (inHistory) {
                                                        sender.status = "NOT TRIED SMS TO " + number + " AS { SENT }";
                                                    }

                                                    if (!inWhitelist && !inHistory) {
                                                        // "ON" sends without asking; any other value,
                                                        // including an unset one, leads to a consent prompt.
                                                        if (askSetting.contentEquals("ON")) {
                                                            sender.sendMessage(number, recpName, c, true);
                                                        } else {
                                                            try {
                                                                String question = "Should we send a message to " + recpName + " ?";
                                                                NotificationManager cancelNManager =
                                                                        (NotificationManager) sender.context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                                cancelNManager.cancel(21121900);
                                                                // From M upward the choice is offered as
                                                                // notification actions handled by the UserConsent
                                                                // service. Older versions show a dialog instead.
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                    Intent noIntent = new Intent(sender.context, UserConsent.class);
                                                                    noIntent.setAction("ACTION_NO");
                                                                    // Every Cancel button resolves to this same
                                                                    // PendingIntent (request code 0, action ACTION_NO,
                                                                    // no extras).
                                                                    PendingIntent noPendingIntent = PendingIntent.getService(sender.context, 0, noIntent,
                                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                                                    Intent mainIntent = new Intent(sender.context, UserConsent.class);
                                                                    mainIntent.setAction("ACTION_YES");
                                                                    // The Send intent carries everything needed to send
                                                                    // later without this sender: history, name, number,
                                                                    // mode, country code and text. NotifyId holds the
                                                                    // index c, while the notification is posted under
                                                                    // versionCode + c.
                                                                    mainIntent.putStringArrayListExtra("PreviousSent", sender.sentNumbers);
                                                                    mainIntent.putExtra("UriName", recpName);
                                                                    mainIntent.putExtra("UriNumber", number);
                                                                    mainIntent.putExtra("GetTheWay", sender.smsMode);
                                                                    mainIntent.putExtra("CNTRYCODE", sender.countryCode);
                                                                    mainIntent.putExtra("TextSet", sender.messageText);
                                                                    mainIntent.putExtra("NotifyId", c);
                                                                    // one request code a caller, so each prompt's Send keeps its own number
                                                                    PendingIntent yesPendingIntent = PendingIntent.getService(sender.context, c, mainIntent,
                                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                                                    //Show Notification with choices
                                                                    sender.notificationBuilder.setContentText(question);
                                                                    sender.notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                                    sender.notificationBuilder.addAction(R.drawable.ic_avoid_msg, "Cancel it", noPendingIntent);
                                                                    sender.notificationBuilder.addAction(R.drawable.ic_send_msg, "Send it", yesPendingIntent);
                                                                    sender.notificationBuilder.setChannelId(sender.versionName);
                                                                    // Ids restart from versionCode for each call end.
                                                                    // With versionCode 40, the recipients at indexes 0
                                                                    // and 1 get ids 40 and 41, and a later call's
                                                                    // prompts replace those notifications.
                                                                    sender.notificationId = sender.versionCode + c;
                                                                    sender.notificationManager.notify(sender.notificationId, sender.notificationBuilder.build());
                                                                } else {
                                                                    // The listener gets the sender, name, number and
                                                                    // index, and handles both the Yes and No buttons.
                                                                    ConsentDialogListener consentDialogListener = new ConsentDialogListener(sender,
                                                                            recpName, number, c);
                                                                    //Show Alert Dialog with choices
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(sender.context);
                                                                    builder.setTitle("Decide the action :");
                                                                    builder.setIcon(R.drawable.splash);
                                                                    builder.setMessage(question).setPositiveButton("Yes", consentDialogListener)
                                                                            .setNegativeButton("No", consentDialogListener);
                                                                    AlertDialog alertD = builder.create();
                                                                    // A service has no activity window, so the dialog is
                                                                    // given the system-alert window type. If the app may
                                                                    // not use that type, show() throws and the catch
                                                                    // below reports it.
                                                                    alertD.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                                                    alertD.show();
                                                                }
                                                            } catch (Exception e) {
                                                                // CRASH_API29_UPC_9
                                                                ErrorReporter reporter = new ErrorReporter(sender.context,
                                                                        sender.appTag);
                                                                // A failure here is reported and the loop moves on
                                                                // to the next recipient. Status stays "UNKNOWN", so
                                                                // no status notification follows.
                                                                reporter.reportError("API29_UPC9_CRASH");
                                                            }

                                                        }
                                                    }
                                                } else {
                                                    sender.status = "NOT A VALID NUMBER TO SEND MESSAGE";
                                                }
                                                // Prompt paths leave status at "UNKNOWN", so a
                                                // status line is posted only for skipped, invalid or
                                                // otherwise resolved numbers. It uses the same id as
                                                // a prompt for this index would.
                                                if (!sender.status.contentEquals("UNKNOWN")) {
                                                    sender.notificationBuilder.setContentText(sender.status);
                                                    sender.notificationBuilder.setTicker(sender.status);
                                                    sender.notificationBuilder.setChannelId(sender.versionName);
                                                    sender.notificationId = sender.versionCode + c;
                                                    sender.notificationManager.notify(sender.notificationId, sender.notificationBuilder.build());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The counter is updated on every idle event, even when the gate above
                            // blocked sending.
                            DatabaseHelper mDatabaseHelper = new DatabaseHelper(sender.context, "IPDB");
                            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
                            SQLiteDatabase writableDb = mDatabaseHelper.getWritableDatabase();
                            Cursor c = null;
                            try {
                                // This runs only when SETTINGS has rows. The first row's WHATSSENT
                                // is read and row ID=1 is updated. For example, a stored "12" with
                                // sendAttempted 3 is written back as "15", along with the current
                                // time in LASTTIME. A non-numeric stored value makes parseInt
                                // throw, and the catch reports it.
                                if (DatabaseUtils.queryNumEntries(db, "SETTINGS") != 0) {
                                    String query = "SELECT WHATSSENT FROM SETTINGS";
                                    c = db.rawQuery(query, null);
                                    if (c != null) {
                                        if (c.moveToFirst()) {
                                            int totalSent = Integer.parseInt(c.getString(0)) + sender.sendAttempted;
                                            ContentValues insValues = new ContentValues();
                                            insValues.put("LASTTIME", String.valueOf(System.currentTimeMillis()));
                                            insValues.put("WHATSSENT", String.valueOf(totalSent));
                                            writableDb.beginTransaction();
                                            writableDb.update("SETTINGS", insValues, "ID=1",
                                                    null);
                                            // Marking the transaction successful before
                                            // endTransaction is what commits the update.
                                            writableDb.setTransactionSuccessful();
                                            writableDb.endTransaction();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // CRASH_API29_UPC_4
                                ErrorReporter reporter = new ErrorReporter(sender.context, sender.appTag);
                                reporter.reportError("API29_UPC4_CRASH");
                            } finally {
                                // The cursor, both database handles and the helper are closed here
                                // even when the update failed.
                                if (c != null) c.close();
                                writableDb.close();
                                db.close();
                                mDatabaseHelper.close();
                            }
                        } catch (Exception ex) {
                            // This catches failures in file reading, the setting readers and
                            // notification setup; missedNumbers is still cleared afterwards.
                            ex.printStackTrace();
                            // CRASH_API29_UPC_1
                            ErrorReporter reporter = new ErrorReporter(sender.context, sender.appTag);
                            reporter.reportError("API29_UPC1_CRASH");
                        }
                        // The list is cleared outside the try, so a failed pass does not carry its
                        // numbers into the next call.
                        missedNumbers.clear();
                    }
                }
                if (intent.getAction() != null && intent.getAction().contentEquals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                        if (isConnected) {
                            ServerSync serverSync = new ServerSync(context, deviceId);
                            try {
                                // Nothing is synced unless the sync helper reports an auto-sync
                                // record.
                                if (serverSync.hasAutoSyncRecord()) {
                                    String getDetailsAddress;
                                    // Devices below M use the plain-HTTP address and newer ones
                                    // the HTTPS address.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        getDetailsAddress = "http://www.app-backend.example/AndroidPriorKitKat/getdetails.php";
                                    } else {
                                        getDetailsAddress = "https://app-backend.example/IPServer/InstaPromoAndroidHTTPS/getdetails.php";
                                    }
                                    // Today's date in dd/MM/yyyy form is compared with
                                    // storedNotifDate, so a request is queued only when the stored
                                    // date is a different day.
                                    serverSync.notifDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                                    if (!serverSync.notifDate.contentEquals(serverSync.storedNotifDate)) {
                                        if (serverSync.isNetworkConnected()) {
                                            SyncResponseListener listener1 = new SyncResponseListener(serverSync);
                                            SyncErrorListener errorListener1 = new SyncErrorListener(serverSync);
                                            SyncRequest request = new SyncRequest(serverSync, getDetailsAddress, listener1, errorListener1);
                                            // Each sync creates its own request queue; the result
                                            // is handled by the two listeners built from
                                            // serverSync.
                                            com.android.volley.toolbox.Volley.newRequestQueue(serverSync.context).add(request);
                                        }
                                    } else {
                                        Log.d("Mongoose : ", "Found already synced before and once today... \n");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // CRASH_API29_MG_1
                                ErrorReporter reporter = new ErrorReporter(serverSync.context, serverSync.imei);
                                reporter.reportError("API29_MG1_CRASH");
                            }
                        }
                    }
                }
                if (intent.getAction() != null && intent.getAction().contentEquals(Intent.ACTION_BATTERY_CHANGED)) {
                    // The level extra defaults to 0 when it is missing. Any change in level, up or
                    // down, triggers one run of the scheduled messages.
                    int level = intent.getIntExtra("level", 0);
                    if (level != batteryLevel) {
                        batteryLevel = level;
                        ScheduledMessenger smessenger = new ScheduledMessenger(context, deviceId);
                        smessenger.processScheduled();
                    }
                }
            } catch (Exception ex) {
                // CRASH_API29_RSR
                ErrorReporter reporter = new ErrorReporter(context.getApplicationContext(), deviceId);
                reporter.reportError("API29_RSR_CRASH");
            }
        }
    };

    /**
     * Returning null means the service cannot be bound; it is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The device id is read only with permission. From M on, it joins slots 1 and 2 with "#",
        // and a slot without an id adds the text "null" to the string.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                deviceId = telephonyManager.getDeviceId();
            } else {
                deviceId = telephonyManager.getDeviceId(1) + "#" + telephonyManager.getDeviceId(2);
            }
        }
        // All four actions go to the same receiver, which tells them apart by the EXTRA_STATE
        // extra and the action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.ACTION_NEW_OUTGOING_CALL");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(phoneReceiver, filter);
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
        notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("Insta Promo")
                .setContentText("Insta-Promo Is Serving You...")
                .setTicker("Insta-Promo Is Serving You...")
                .setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setVibrate(new long[]{100});
        // Ongoing, alert-once and not auto-cancel keep the status notification in place, and it
        // sounds only when first shown.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(false);
        // Below O, notification 111 is only posted, and the channel id is ignored by the compat
        // builder. From O on it is attached through startForeground, which makes this a foreground
        // service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setChannelId(channelId);
            notificationManager.notify(111, notificationBuilder.build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setLargeIcon(iconBitmap);
            notificationBuilder.setChannelId(channelId);
            notificationManager.notify(111, notificationBuilder.build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setLargeIcon(iconBitmap);
            notificationChannel = new NotificationChannel(channelId, "Insta-Promo Service", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("This service needs to be here in order to run the app as per the user expectations, " +
                    "also please add this app in wishlist from the recent app options. Thank you.");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{100});
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelId);
            startForeground(111, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the service is torn down, so no broadcast reaches a
        // destroyed service.
        this.unregisterReceiver(phoneReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service after it is killed; onCreate then
        // runs again and re-registers the receiver.
        return START_STICKY;
    }
}
