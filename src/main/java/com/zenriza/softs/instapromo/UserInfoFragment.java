/*
 * Registration screen whose seven EditTexts map by index to USER columns. When the view is created
 * it fills them from the first USER row, if there is one. On Save every trimmed field must be
 * non-empty, then saveUser updates or inserts in one transaction, and on success the content frame
 * is replaced by DashboardFragment. The context comes from onAttach. The device id is set only
 * when READ_PHONE_STATE is granted, so it can be null, and it serves only as the error reporter's
 * tag.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registration: the user's details, entered once. The first save creates the ID=1 rows of USER,
 * SETTINGS, SMSTABLE, AUTOSYNC and SCHEDULED that every other part reads and updates, and starts
 * the demo; a later save updates only the entered fields of USER.
 */
public final class UserInfoFragment extends androidx.fragment.app.Fragment {

    /**
     * COLUMNS and FIELDS are parallel arrays, and the query selects COLUMNS in this order, so
     * cursor column i fills field i and field i saves to column i. Both must keep the same length
     * and order.
     */
    private static final String[] COLUMNS = {"NAME", "EMAIL", "MOBILE", "BIZ", "AREA", "CNTRYNAME", "CNTRYCODE"};
    private static final int[] FIELDS = {R.id.UserName, R.id.UserEmail, R.id.UserMobile, R.id.UserBiz, R.id.UserArea, R.id.UserCountryName, R.id.UserCountryCode};
    private Context context;
    private String deviceId;
    private View rootView;
    /**
     * Filled while the view is created and read by the Save click handler.
     */
    private EditText[] fields = new EditText[FIELDS.length];

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the later findViewById calls and as the anchor of every snackbar.
        rootView = inflater.inflate(R.layout.user_info, container, false);
        return rootView;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onViewCreated, which runs later, needs it for permissions, the
        // database and error reports.
        this.context = context;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device id of the error reports, worked out as DashboardFragment does
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Below M there is a single id; from M on, the ids of both slots are joined by '#'.
            deviceId = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? telephonyManager.getDeviceId()
                    : telephonyManager.getDeviceId(1) + "#" + telephonyManager.getDeviceId(2);
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query("USER", COLUMNS, null, null, null, null, null);
            // With no USER row the fields are still looked up but left empty, so the form starts
            // blank.
            boolean registered = cursor.moveToFirst();
            for (int i = 0; i < FIELDS.length; i++) {
                fields[i] = rootView.findViewById(FIELDS[i]);
                if (registered) {
                    fields[i].setText(cursor.getString(i));
                }
            }
            cursor.close();
        } catch (Exception e) {
            // A failed read leaves the user on the form with a notice instead of closing the
            // screen.
            Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context, deviceId).reportError("API29_UI1_CRASH");
        } finally {
            db.close();
            databaseHelper.close();
        }
        rootView.findViewById(R.id.SaveUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues user = new ContentValues();
                for (int i = 0; i < FIELDS.length; i++) {
                    // The first blank field stops the save and names that field's hint, and
                    // nothing is written. A blank email, for example, shows its hint and leaves
                    // the database untouched.
                    String value = fields[i].getText().toString().trim();
                    if (value.isEmpty()) {
                        Snackbar.make(rootView, " PLEASE FILL IN " + fields[i].getHint(), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    user.put(COLUMNS[i], value);
                }
                // When the save fails the form stays open with its entered text.
                if (saveUser(user)) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DashboardFragment()).commit();
                } else {
                    Snackbar.make(rootView, " DETAILS COULD NOT BE SAVED...", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Updates USER's row when there is one; else inserts it as a demo installed today, with the
     * SETTINGS, SMSTABLE, AUTOSYNC and SCHEDULED rows that the app starts from, in one transaction.
     */
    private boolean saveUser(ContentValues user) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean saved = false;
        try {
            db.beginTransaction();
            // update returns the number of rows changed, and 0 means there is no ID=1 row, so this
            // is the first registration. A later save touches only the seven form columns, so TYPE
            // and INSTALL keep their values.
            if (db.update("USER", user, "ID=1", null) == 0) {
                // The same dd/MM/yyyy pattern LicenseChecker2 parses INSTALL with, so the demo's
                // day count starts today.
                String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                user.put("DEALER", "N/A");
                user.put("TYPE", "DEMO");
                user.put("INSTALL", today);
                user.put("KEYGEN", "N/A");
                db.insert("USER", null, user);
                // LASTTIME takes the current time in milliseconds and TODAY takes today's date;
                // every other setting starts at the fixed value in the statement.
                db.execSQL("INSERT INTO SETTINGS(LASTTIME, SSTOP, REPEAT, PHONESMS, GATEWAYMSG, WHATSTYPE, WHATSSENT, TODAY, ASK, SMSREPLY, SENDERIDS, ASKIDS) VALUES (?, 'NO', '1', 'YES', 'NO', 'OFF', '0', ?, 'ON', 'OFF', 'N/A', 'OFF')",
                        new Object[]{String.valueOf(System.currentTimeMillis()), today});
                String name = user.getAsString("NAME"), biz = user.getAsString("BIZ");
                // Built from the entered details. With BIZ "Star Motors" and NAME "Asha" the first
                // reads "Thank you for calling Star Motors. We will get back to you soon. - Asha".
                // Only that first template is marked SETBYUSER YES.
                String[] templates = {
                        "Thank you for calling " + biz + ". We will get back to you soon. - " + name,
                        "Sorry we missed your call. " + biz + " will call you back shortly.",
                        "Thanks for your call! Visit " + biz + " in " + user.getAsString("AREA") + " for our latest offers."};
                for (int i = 0; i < templates.length; i++) {
                    db.execSQL("INSERT INTO SMSTABLE(MSG, SETBYUSER) VALUES (?, ?)", new Object[]{templates[i], i == 0 ? "YES" : "NO"});
                }
                db.execSQL("INSERT INTO AUTOSYNC(DEALERPHONE, NOTIFDATE) VALUES (?, ?)", new Object[]{"+910000000000", "N/A"});
                db.execSQL("INSERT INTO SCHEDULED(BIRTHDAYS, SERVICES, TODAY) VALUES (?, ?, ?)", new Object[]{"0", "0", today});
            }
            // This is reached only if no statement above threw. A throw skips it, so
            // endTransaction rolls back every insert and saved stays false.
            db.setTransactionSuccessful();
            saved = true;
        } catch (Exception e) {
            new ErrorReporter(context, deviceId).reportError("API29_UI2_CRASH");
        } finally {
            // The transaction must end before the database is closed.
            db.endTransaction();
            db.close();
            databaseHelper.close();
        }
        return saved;
    }
}
