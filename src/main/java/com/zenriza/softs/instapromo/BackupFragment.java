/*
 * Backs up the DOBSCHEDULAR table of the IPDB database to a text file on external storage,
 * restores it from a file the user picks, and opens a profile page for the device in a browser. A
 * backup tap runs exportSchedules directly, which writes one line per row with its fields joined
 * by "@@@". A restore tap starts a content picker with request code 1. onActivityResult then
 * parses the chosen file back into rows inside one transaction, but only when the table is empty.
 * Failures show a snackbar and are sent to ErrorReporter tagged with deviceId, which onViewCreated
 * reads from the telephony service.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class BackupFragment extends Fragment {

    private Context context;
    /**
     * The root inflated in onCreateView. Every Snackbar in this fragment anchors to it, and
     * onViewCreated looks up the buttons in it.
     */
    private View contentView;
    /**
     * Kept as fields so that the click handlers, exportSchedules and onActivityResult can enable
     * them again once an action has been handled.
     */
    private Button backupButton, restoreButton;
    /**
     * On API 23 and later this is two device identifiers joined by "#", and before that a single
     * identifier. It stays null when the phone-state permission is missing or the lookup throws.
     * It is passed to every ErrorReporter and put into the profile link.
     */
    private String deviceId;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.backup_layout, container, false);
        return contentView;
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1 is the request code the restore button passes to the picker, so only that result is
        // handled here.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                Uri fileUri = data.getData();

                // A fresh helper for each restore. The finally block closes it, together with both
                // database handles, however the try ends.
                DatabaseHelper databaseHelper = new DatabaseHelper(getActivity(), "IPDB");
                SQLiteDatabase scheduledb = databaseHelper.getReadableDatabase();
                SQLiteDatabase wSB = databaseHelper.getWritableDatabase();
                Snackbar Snack;
                InputStream inputStream = null;
                try {

                    // Restores only into an empty table, so restored rows never mix with existing
                    // schedules. When the table is not empty, the file is never opened and the
                    // refusal message reaches Snack.show() below.
                    if (DatabaseUtils.queryNumEntries(scheduledb, "DOBSCHEDULAR") != 0) {
                        Snack = Snackbar.make(contentView, " REMOVE EXISTING SCHEDULES FIRST ..", Snackbar.LENGTH_LONG);

                    } else {

                        inputStream = context.getContentResolver().openInputStream(fileUri);

                        if (inputStream != null) {

                            BufferedReader ipBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            String ipReadString;
                            // All inserts share one transaction, so either every valid line is
                            // kept or, if anything throws, none is.
                            wSB.beginTransaction();
                            // Counts only the lines that are inserted. Lines without "@@@", such
                            // as a blank last line, are skipped and not counted. A file with three
                            // valid lines and one blank line reports RESTORED 3 SCHEDULES.
                            int restoreCount = 0;
                            while ((ipReadString = ipBufferedReader.readLine()) != null) {

                                // Each backed-up schedule is one line of fields joined by "@@@"
                                if (ipReadString.contains("@@@")) {

                                    // A line with fewer than 11 fields throws
                                    // ArrayIndexOutOfBoundsException. The catch below then reports
                                    // it, and the transaction is never marked successful, so the
                                    // finally block rolls it back. Trailing empty fields are kept,
                                    // so a row whose last column was empty is read whole.
                                    String[] ipSplitted_value = ipReadString.split("@@@", -1);


                                    // The field order matches the write in exportSchedules, from
                                    // name first to next-system-time last.
                                    String name = ipSplitted_value[0];
                                    String number = ipSplitted_value[1];
                                    String u_type = ipSplitted_value[2];
                                    String scd_date = ipSplitted_value[3];
                                    String sms = ipSplitted_value[4];
                                    String repeat = ipSplitted_value[5];
                                    String notify_bfr = ipSplitted_value[6];
                                    String scd_hour = ipSplitted_value[7];
                                    String send_as = ipSplitted_value[8];
                                    String created_at = ipSplitted_value[9];
                                    String nextsystemtime = ipSplitted_value[10];

                                    ContentValues mValues = new ContentValues();
                                    // The backup carries no ID, because exportSchedules never
                                    // reads column 0, so the column is given null instead of a
                                    // stored value.
                                    mValues.putNull("ID");
                                    mValues.put("NAME", name);
                                    mValues.put("NUMBER", number);
                                    mValues.put("SCHEDULED_TYPE", u_type);
                                    mValues.put("SCHEDULED_DATE", scd_date);
                                    mValues.put("SMS_TEXT", sms);
                                    mValues.put("REPEAT_AGAIN", repeat);
                                    mValues.put("NOTIFY_BEFORE", notify_bfr);
                                    mValues.put("SCHEDULED_HOUR", scd_hour);
                                    mValues.put("SEND_AS", send_as);
                                    mValues.put("CREATED_AT", created_at);
                                    mValues.put("NEXT_SYSTEM_TIME", nextsystemtime);
                                    wSB.insert("DOBSCHEDULAR", null, mValues);

                                    restoreCount++;
                                }
                            }

                            inputStream.close();
                            // Marking the transaction successful and then ending it commits the
                            // inserts. Ending it here leaves no open transaction for the finally
                            // block to end.
                            wSB.setTransactionSuccessful();
                            wSB.endTransaction();
                            Snack = Snackbar.make(contentView, " RESTORED " + restoreCount + " SCHEDULES..", Snackbar.LENGTH_LONG);
                        } else {

                            // Leaves without a snackbar. The finally block still runs, so the
                            // databases are closed and the restore button is enabled again.
                            return;
                        }
                    }
                    // Shows whichever message the branches above built: the refusal or the
                    // restored count.
                    Snack.show();

                } catch (Exception e) {

                    e.printStackTrace();
                    Snack = Snackbar.make(contentView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG);
                    Snack.show();
                    new ErrorReporter(context, deviceId).reportError("API29_BU4_CRASH");
                } finally {
                    if (wSB.inTransaction()) wSB.endTransaction();
                    // Closing a stream that is already closed has no effect, so the second close
                    // after a successful read does no harm.
                    try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) { }
                    scheduledb.close();
                    wSB.close();
                    databaseHelper.close();
                    // Reached on every path of an OK result, including the early return for a null
                    // stream.
                    restoreButton.setEnabled(true);
                }

            } else {

                Snackbar Snack = Snackbar.make(contentView, " NO FILE SELECTED ..", Snackbar.LENGTH_LONG);
                Snack.show();
                // A cancelled or failed pick also enables the button again, so the user can retry.
                restoreButton.setEnabled(true);
            }


        }
    }


    @Override
    public final void onAttach(Context context) {

        super.onAttach(context);
        // Held for content resolver, system service and startActivity calls. It is cleared in onDetach(),
        // so callbacks running after that would see null.
        this.context = context;

    }

    @Override
    public final void onDetach() {

        super.onDetach();
        context = null;
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // contentView is the same view that onCreateView returned and that arrives here as view.
        backupButton = contentView.findViewById(R.id.BackupSchedules);
        restoreButton = contentView.findViewById(R.id.RestoreSchedules);
        Button profileButton = contentView.findViewById(R.id.CreateProfile);

        try {
            // From API 23 the slot-indexed getDeviceId(int) reads slots 1 and 2 and joins them
            // with "#". Older versions read the single id.
            if (Build.VERSION.SDK_INT >= 23) {

                // Without READ_PHONE_STATE the lookup is skipped and deviceId stays null.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = manager.getDeviceId(1) + "#" + manager.getDeviceId(2);
                }
            } else {

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = manager.getDeviceId();
                }
            }
        } catch (Exception e) {
            // A failed lookup only shows a message and sends a report. The buttons are still wired
            // below, and deviceId may still be null.
            Snackbar Snack = Snackbar.make(contentView, " CRASH PREVENTED AND REPORTED...", Snackbar.LENGTH_LONG);
            Snack.show();
            new ErrorReporter(context, deviceId).reportError("API29_BU1_CRASH");
        }

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled to block repeated taps while exporting, and enabled again once the
                // tap is handled, on every path.
                backupButton.setEnabled(false);

                Snackbar Snack;
                try {
                    // Only a mounted, writable volume goes on to export. Read-only and all other
                    // states each get their own message.
                    String externalStorageState = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

                        // A folder at the root of external storage. mkdir creates only this last
                        // level of the path.
                        File ip_ExternalStorage_Dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IpSchedules/");

                        // exists() is checked first so that an existing folder is reused. mkdir()
                        // returns false when it cannot create the folder, which leads to the
                        // DIRECTORY CREATION FAILED message.
                        if (ip_ExternalStorage_Dir.exists() || ip_ExternalStorage_Dir.mkdir()) {
                            exportSchedules(ip_ExternalStorage_Dir);
                        } else {
                            Snack = Snackbar.make(contentView, " DIRECTORY CREATION FAILED ..", Snackbar.LENGTH_LONG);
                            Snack.show();
                        }

                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                        Snack = Snackbar.make(contentView, " SDCARD READ ONLY ..", Snackbar.LENGTH_LONG);
                        Snack.show();
                    } else {
                        Snack = Snackbar.make(contentView, " SDCARD N/A ..", Snackbar.LENGTH_LONG);
                        Snack.show();
                    }

                } catch (Exception e) {
                    Snack = Snackbar.make(contentView, " CRASH PREVENTED AND REPORTED...", Snackbar.LENGTH_LONG);
                    Snack.show();
                    new ErrorReporter(context, deviceId).reportError("API29_BU2_CRASH");
                } finally {
                    // exportSchedules also enables the button in its own finally block. Enabling
                    // it a second time changes nothing.
                    backupButton.setEnabled(true);
                }
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Enabled again in onActivityResult when the picker returns, whatever the result.
                restoreButton.setEnabled(false);

                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted. The only check on the file's content is the "@@@"
                // test in onActivityResult.
                picker.setType("*/*");
                startActivityForResult(picker, 1);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deviceId is null when the phone-state permission was not granted, and the link
                // then carries "null".
                String url = "https://promo-tools.example/IPCreateProfile/create.php?deviceid=" + String.valueOf(deviceId).replace("#", "_");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Lets startActivity work even when the attached context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A fixed browser package is tried first. If it is not installed, the catch clears
                // the package so that any app that handles the link can open it.
                i.setPackage("com.android.chrome");
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    i.setPackage(null);
                    context.startActivity(i);
                }
            }
        });


    }

    /**
     * Writes every DOBSCHEDULAR row to IpSchedules/MySchedules.ip, one line per row. The
     * FileWriter is opened only when there are rows, so an empty table leaves an existing backup
     * as it was.
     */
    private void exportSchedules(File ip_ExternalStorage_Dir) {

        // Opened for each export and closed in the finally block.
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity(), "IPDB");
        SQLiteDatabase scheduledb = databaseHelper.getReadableDatabase();

        boolean bk_successful = false;
        Snackbar Snack;
        FileWriter fileWriter = null;
        Cursor cursor = null;

        try {

            // The row count decides whether a file is written at all.
            long count = DatabaseUtils.queryNumEntries(scheduledb, "DOBSCHEDULAR");

            File file = new File(ip_ExternalStorage_Dir, "MySchedules.ip");

            if (count > 0) {
                // A FileWriter opened without append truncates MySchedules.ip, so each backup
                // replaces the one before it.
                fileWriter = new FileWriter(file);

                cursor = scheduledb.rawQuery("SELECT * FROM DOBSCHEDULAR", null);

                // If moveToFirst is false despite a positive count, the file has already been
                // truncated and is left empty, and bk_successful stays false.
                if (cursor.moveToFirst()) {

                    do {


                        // Columns are read by position, 1 through 11, from SELECT *. The table's
                        // column order therefore fixes the field order that onActivityResult
                        // expects.
                        String name = cursor.getString(1);
                        String number = cursor.getString(2);
                        String u_type = cursor.getString(3);
                        String scd_date = cursor.getString(4);
                        String sms = cursor.getString(5);
                        String repeat = cursor.getString(6);
                        String notify_bfr = cursor.getString(7);
                        String scd_hour = cursor.getString(8);
                        String send_as = cursor.getString(9);
                        String created_at = cursor.getString(10);
                        String nextsystemtime = cursor.getString(11);

                        // Eleven fields joined by ten "@@@" separators and ended by a newline. A
                        // null column is concatenated as the text null. Restore needs at least 11
                        // fields on each line.
                        fileWriter.write(name + "@@@" + number + "@@@" + u_type + "@@@" + scd_date + "@@@" + sms + "@@@" + repeat + "@@@" + notify_bfr + "@@@" + scd_hour + "@@@" + send_as + "@@@" + created_at + "@@@" + nextsystemtime + "\n");


                    } while (cursor.moveToNext());
                    bk_successful = true;

                } else {

                    Snack = Snackbar.make(contentView, " UNABLE TO READ ..", Snackbar.LENGTH_LONG);
                    Snack.show();
                }
                // The finally block closes fileWriter again, and that second close has no effect.
                fileWriter.flush();
                fileWriter.close();

            } else {

                Snack = Snackbar.make(contentView, " NO SCHEDULES ..", Snackbar.LENGTH_LONG);
                Snack.show();
            }

            // The save location is shown only after a full pass over the cursor.
            if (bk_successful) {
                // LENGTH_INDEFINITE keeps the message on screen until OKAY is tapped. link is
                // final so that the action listener can dismiss it.
                final Snackbar link = Snackbar.make(contentView, "Saved loc : SdCard/IpSchedules/MySchedules.ip ", Snackbar.LENGTH_INDEFINITE);
                link.setAction("OKAY", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        link.dismiss();
                    }
                });
                link.show();
            }

        } catch (Exception e) {
            Snack = Snackbar.make(contentView, " CRASH PREVENTED AND REPORTED...", Snackbar.LENGTH_LONG);
            Snack.show();

            new ErrorReporter(context, deviceId).reportError("API29_BU3_CRASH");
        } finally {
            // a failed write leaves neither the cursor nor the file open
            if (cursor != null) cursor.close();
            try { if (fileWriter != null) fileWriter.close(); } catch (IOException ignored) { }
            scheduledb.close();
            databaseHelper.close();
            // Also done by the backup click handler's finally block. Here it covers any path where
            // exportSchedules ends early.
            backupButton.setEnabled(true);
        }
    }

}
