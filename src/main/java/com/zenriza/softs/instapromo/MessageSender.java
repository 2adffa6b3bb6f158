package com.zenriza.softs.instapromo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Sends the default message to the numbers of one call, for RunnerService's phone-state receiver,
 * as UserConsent's ACTION_YES does: by the SMS composer, WhatsApp or both.
 */
final class MessageSender {
    Context context;
    String appTag;
    ArrayList<String> recipients;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Holds every number sent to by this sender, and the whole list is saved after each send.
     */
    ArrayList<String> sentNumbers = new ArrayList<>();
    ArrayList<String> whitelist = new ArrayList<>();
    String smsMode, countryCode, messageText;
    String status = "UNKNOWN";
    // The version name is the id of the "Related Notifications" channel, the version code the
    // base of the notification ids.
    String versionName;
    int versionCode;
    int notificationId;
    /**
     * Counts WhatsApp openings whether or not they succeed.
     */
    int sendAttempted = 0;

    MessageSender(Context context, String deviceId, ArrayList<String> numbers) {
        this.context = context;
        appTag = deviceId;
        recipients = numbers;
        // If the lookup fails, versionName stays null and versionCode 0.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            new ErrorReporter(context, appTag).reportError("API29_MS1_CRASH");
        }
    }

    /**
     * Fills whitelist with the numbers of table WHITELIST, the block list.
     */
    final void loadWhitelist() {
        // Entries are added to what is already loaded, so a second call duplicates them. isInList
        // gives the same answer with duplicates.
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT NUMBER FROM WHITELIST", null);
            while (cursor.moveToNext()) {
                whitelist.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            new ErrorReporter(context, appTag).reportError("API29_MS2_CRASH");
        } finally {
            db.close();
            databaseHelper.close();
        }
    }

    /**
     * True when list holds the same phone number, written with or without its country code.
     */
    final boolean isInList(String number, ArrayList<String> list) {
        // An empty list gives false. The tests treat 9822012345 and +919822012345 as the same
        // number.
        for (String listed : list) {
            if (PhoneNumberUtils.compare(number, listed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends messageText to number by smsMode and sets status to the outcome. A number sent to is
     * added to sentNumbers and saved to Numbers.txt. Inside the call loop RunnerService posts the
     * status; otherwise (a consent dialog's answer) it is posted here.
     */
    final void sendMessage(String number, String name, int index, boolean inCallLoop) {
        boolean sent = false;
        // smsMode and messageText must be set before the first call, or this throws. When
        // inCallLoop is false, notificationBuilder and notificationManager must be set too.
        if (smsMode.contentEquals("TEXT")) {
            sent = UserConsent.sendSms(context, appTag, number, messageText);
            status = sent ? "TRIED TO SMS " + name : "FAILED TO OPEN SMS TO " + name;
        } else if (smsMode.contentEquals("DATA")) {
            sendAttempted++;
            sent = UserConsent.openWhatsApp(context, appTag, countryCode, number, messageText);
            status = sent ? "TRYING TO WHATSAPP " + name : "UNABLE TO WHATSAPP " + name;
        } else if (smsMode.contentEquals("BOTH")) {
            // As in UserConsent, the status and the saved number follow the SMS result.
            sent = UserConsent.sendSms(context, appTag, number, messageText);
            status = sent ? "TRIED SMS AND WHATSAPP TO " + name : "FAILED SMS AND WHATSAPP TO " + name;
            sendAttempted++;
            UserConsent.openWhatsApp(context, appTag, countryCode, number, messageText);
        } else {
            status = "UNEXPECTED GETWAY RESPONSE..";
        }
        // Only a send that succeeded records the number. A failed one is not remembered and can be
        // tried again.
        if (sent) {
            sentNumbers.add(number);
            UserConsent.saveNumbersAndTrim(context, appTag, sentNumbers);
        }
        if (!inCallLoop) {
            notificationBuilder.setContentText(status);
            notificationBuilder.setTicker(status);
            notificationBuilder.setChannelId(versionName);
            // The index keeps each prompt's status on its own id. Example: versionCode 5 and index
            // 2 give id 7.
            notificationId = versionCode + index;
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
