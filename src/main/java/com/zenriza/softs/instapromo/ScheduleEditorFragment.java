/*
 * Shows DOBSCHEDULAR rows one at a time in an editable form, steps through them by cursor
 * position, deletes the shown row, and rewrites it as a birthday or service reminder sent as SMS
 * or WHATSAPP at a chosen hour. onViewCreated binds the widgets, fills the hour spinner, loads the
 * row at recordIndex and only then attaches the listeners. Listeners and loadRecord share state
 * through fields: strings hold the values to be written, and boolean flags mirror the repeat and
 * reminder choices. A service save previews reminder times and asks for confirmation before
 * saveScheduledRecord runs; a birthday save writes at once. Both update the row whose ID
 * loadRecord kept.
 */
package com.zenriza.softs.instapromo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment's fields, not the views, carry the position and the form state between calls, so
 * recordIndex and navDirection outlive a rebuilt view for as long as this instance lives. The
 * context field is valid only between onAttach and onDetach, and the dialogs and every database
 * helper except deleteRecord's are built from it.
 */
public final class ScheduleEditorFragment extends androidx.fragment.app.Fragment {
    View rootView;
    private Button previousButton;
    private Button removeButton;
    private Button nextButton;
    EditText nameField;
    private EditText numberField;
    private TextView dateHeading;
    private TextView smsHeading;
    private EditText dateField;
    private EditText messageField;
    private CheckBox oneDayCheckBox;
    private CheckBox sevenDaysCheckBox;
    private CheckBox fifteenDaysCheckBox;
    private CheckBox thirtyDaysCheckBox;
    private RadioGroup scheduleTypeGroup;
    private RadioButton birthTypeButton;
    private RadioButton serviceTypeButton;
    private RadioGroup repeatGroup;
    private RadioButton singleTimeButton;
    private RadioButton threeMonthsButton;
    private RadioButton sixMonthsButton;
    private RadioButton nineMonthsButton;
    private RadioButton twelveMonthsButton;
    private Spinner timeSpinner;
    private RadioGroup sendWayGroup;
    private RadioButton smsButton;
    private RadioButton whatsAppButton;
    Button scheduleButton;
    /**
     * Cursor position of the displayed row in the SELECT result, not its ID. Next and Previous
     * move it by one before loading, and loadRecord steps it back when the move lands past either
     * end. It starts at 0, the first row returned.
     */
    private int recordIndex = 0;
    /**
     * Direction of the last move: 1 after Next, -1 after Previous, 0 before any move. loadRecord
     * uses it to decide how to undo recordIndex on a failed load. onViewCreated passes the stored
     * value, so a rebuilt view reloads with the last direction.
     */
    private int navDirection = 0;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    Context context;
    /**
     * ID column of the row loadRecord last placed in the form. deleteRecord deletes by it, and
     * both save paths update "ID=" plus this value, so a save writes back to the row that was
     * loaded rather than adding one.
     */
    int recordId;
    /**
     * recipientName, recipientNumber, scheduledDate and smsText are copied from the inputs only
     * when Schedule passes validation, so saveScheduledRecord writes the snapshot taken at that
     * click.
     */
    String recipientName;
    String recipientNumber;
    String smsText;
    String scheduledDate;
    /**
     * Holds "UNKNOWN" until a type is chosen or loaded, then "BIRTHDAY" or "SERVICE". The date
     * watcher applies the two-day future rule only for "SERVICE", and Schedule will not go on
     * while this is "UNKNOWN".
     */
    String scheduledType;
    /**
     * Reminder days as a slash list with a trailing slash, such as "1/15/" when the 1-day and
     * 15-day boxes are chosen, or "NA" for birthdays. loadRecord splits the stored text back on
     * "/".
     */
    String notifyBefore;
    /**
     * "0" for a single service, "3", "6", "9" or "12" for repeating every that many months, and
     * "NA" for birthdays. The repeat listener sets it, and Schedule rebuilds it from the flags.
     */
    String repeatAgain;
    /**
     * Two-digit hour code from timeValues, or "UNKNOWN". It is parsed with Integer.parseInt into
     * HOUR_OF_DAY, so "00" gives midnight and "15" gives 3 PM.
     */
    String scheduledHour;
    /**
     * "SMS", "WHATSAPP" or "UNKNOWN". Both save paths stop with a prompt while it is "UNKNOWN".
     */
    String sendAs;
    /**
     * Passed with each error tag to ErrorReporter. It stays "UNKNOWN" unless READ_PHONE_STATE is
     * granted when onViewCreated reads it from TelephonyManager.
     */
    String deviceId;
    /**
     * Text of the notice shown around a save. The service preview lists the reminder times and the
     * next service; the birthday path holds "Scheduled on" plus the send time.
     */
    String statusMessage = "";
    /**
     * These flags mirror the reminder boxes and repeat buttons, and Schedule reads only the flags,
     * never the widgets. The reminder flags change through click listeners, which a programmatic
     * setChecked does not trigger, so any code that checks or unchecks boxes sets the flags
     * itself.
     */
    private boolean oneDayChosen;
    private boolean sevenDaysChosen;
    private boolean fifteenDaysChosen;
    private boolean thirtyDaysChosen;
    private boolean singleTimeChosen;
    private boolean threeMonthsChosen;
    private boolean sixMonthsChosen;
    private boolean nineMonthsChosen;
    private boolean twelveMonthsChosen;
    /**
     * Cleared at the start of each date-watcher run and set only when the text passes its checks.
     * loadRecord forces it true for a stored row, and Schedule refuses to save while it is false.
     */
    private boolean dateValid; // USEFUL FOR CHECKING IF DATE IS CORRECT
    /**
     * Parts of the last parsed dd/MM/yyyy text. The watcher and Schedule both rewrite them from
     * the field, so the calendars built on save use the date as it reads at that click.
     */
    private int dayOfMonth = 0;
    private int monthOfYear = 0;
    private int yearValue = 0;
    /**
     * Epoch milliseconds of the next send, stored as text in NEXT_SYSTEM_TIME. The service preview
     * or the birthday path sets it just before the row is written.
     */
    long nextSystemTime;
    /**
     * Spinner labels. Index i matches timeValues index i, and index 0 is the "Select SMS Time..."
     * prompt that Schedule refuses.
     */
    private List<String> timeLabels;
    /**
     * Hour codes parallel to timeLabels, so label index 8, "On 15 Hours ...", maps to "15", and
     * index 0, "UNKNOWN", pairs with the prompt. loadRecord looks up a stored hour here to pick
     * the spinner row.
     */
    private List<String> timeValues;
    /**
     * loadRecord sets this before it checks a type button, so the type listener skips clearing the
     * date and message that were just filled in. The listener clears the flag at the next
     * BirthType or ServiceType callback it receives.
     */
    private boolean suppressChange = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment host attaches the
        // returned view. rootView then serves the findViewById calls and anchors every Snackbar.
        rootView = inflater.inflate(R.layout.editor_layout, container, false);
        return rootView;

    }

    /**
     * Returns true when the DELETE on ID = recordId removes at least one row. Zero rows affected
     * or a thrown exception gives false. The helper comes from getActivity rather than the context
     * field.
     */
    private Boolean deleteRecord() {
        // Delete the currently shown record from the database
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity(), "IPDB");
        SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
        boolean deleted = false;
        try {
            // delete returns the number of rows removed. The ID is bound through the ? placeholder
            // as recordId in text form.
            if (writableDatabase.delete("DOBSCHEDULAR", "ID = ?", new String[]{String.valueOf(recordId)}) != 0) {
                deleted = true;
            }
        } catch (Exception exception) {
            // A failure shows a Snackbar, sends tag API29_ES2_CRASH and leaves deleted false, so
            // the Remove handler skips its reload.
            exception.printStackTrace();
            Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context, deviceId).reportError("API29_ES2_CRASH");
        } finally {
            // Closed in finally, so the database and helper are released whether the delete
            // succeeded or threw.
            writableDatabase.close();
            databaseHelper.close();
        }

        return deleted;
    }

    /**
     * Empty-table state. It clears every input and unchecks every group, and it disables every
     * control, including Schedule and all three navigation buttons, so nothing on the form can be
     * edited, saved or navigated.
     */
    private void resetForm() {
        nameField.setText("");
        nameField.setEnabled(false);
        numberField.setText("");
        numberField.setEnabled(false);
        dateField.setText("");
        dateField.setEnabled(false);
        messageField.setText("");
        messageField.setEnabled(false);
        scheduleTypeGroup.clearCheck();
        birthTypeButton.setEnabled(false);
        serviceTypeButton.setEnabled(false);
        repeatGroup.clearCheck();
        singleTimeButton.setEnabled(false);
        threeMonthsButton.setEnabled(false);
        sixMonthsButton.setEnabled(false);
        nineMonthsButton.setEnabled(false);
        twelveMonthsButton.setEnabled(false);
        oneDayCheckBox.setChecked(false);
        oneDayCheckBox.setEnabled(false);
        sevenDaysCheckBox.setChecked(false);
        sevenDaysCheckBox.setEnabled(false);
        fifteenDaysCheckBox.setChecked(false);
        fifteenDaysCheckBox.setEnabled(false);
        thirtyDaysCheckBox.setChecked(false);
        thirtyDaysCheckBox.setEnabled(false);
        sendWayGroup.clearCheck();
        smsButton.setEnabled(false);
        whatsAppButton.setEnabled(false);
        // Position 0 is the "Select SMS Time..." prompt, the selection Schedule rejects.
        timeSpinner.setSelection(0);
        timeSpinner.setEnabled(false);
        scheduleButton.setEnabled(false);
        previousButton.setEnabled(false);
        removeButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    /**
     * Shows the row at cursor position recordPosition. An empty table resets the form; otherwise
     * the row is copied into the widgets and the field state. direction is 1, -1 or 0 and only
     * matters when no row can be shown: the finally block then undoes the index step, or for 0
     * resets the form and reports that there are no records.
     */
    private void loadRecord(int recordPosition, int direction) {
        // Load the record at the given position from the database
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        boolean successFullyLoaded = false;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        try
        {
            // Counted first, so an empty table takes the reset path without running the SELECT.
            long rowCount = DatabaseUtils.queryNumEntries(db, "DOBSCHEDULAR");

            if(rowCount == 0) {

                // For an empty table successFullyLoaded stays false, so the finally block also
                // treats this as a failed load for the given direction.
                resetForm();

            } else {

                // The query has no ORDER BY, so positions follow the order SQLite returns rows in.
                // Column indexes 0 to 9 below follow this select list; CREATED_AT and
                // NEXT_SYSTEM_TIME are selected but not read.
                Cursor cursor = db.rawQuery("SELECT ID, NAME, NUMBER, SCHEDULED_TYPE, SCHEDULED_DATE, SMS_TEXT, REPEAT_AGAIN, NOTIFY_BEFORE, SCHEDULED_HOUR, SEND_AS, CREATED_AT, NEXT_SYSTEM_TIME FROM DOBSCHEDULAR", null);

                if (cursor != null) {

                    // Returns false for a position below 0 or at or past the row count, for
                    // example position 3 in a three-row table. That leaves successFullyLoaded
                    // false for the finally block.
                    if (cursor.moveToPosition(recordPosition)) {

                        // Kept for deleteRecord and for the update in both save paths.
                        recordId = cursor.getInt(0);

                        String name = cursor.getString(1);
                        String number = cursor.getString(2);
                        String theType = cursor.getString(3);
                        String servicedate = cursor.getString(4);
                        String smsText = cursor.getString(5);
                        String repeatAfter = cursor.getString(6);
                        String notifyBefore = cursor.getString(7);
                        String hourIs = cursor.getString(8);
                        String sendAsType = cursor.getString(9);



                        nameField.setText(name);
                        numberField.setText(number);
                        dateField.setEnabled(true);
                        // setText runs the date watcher while scheduledType still holds the
                        // previous record's type, so the watcher may enable or disable controls or
                        // check Single Time. The lines that follow set dateValid, the repeat
                        // group, the reminder boxes and the type controls again, replacing what
                        // the watcher did.
                        dateField.setText(servicedate);
                        messageField.setText(smsText);
                        // A stored row counts as having a valid date even if that date is now in
                        // the past, because the watcher's verdict from the setText above is
                        // overwritten here.
                        dateValid = true;

                        // The type listener clears this flag when birthTypeButton or
                        // serviceTypeButton is checked below, so that check does not wipe the date
                        // and message just loaded.
                        suppressChange = true; // Start suppressing listener reaction

                        // Clearing the group fires the repeat listener with an ID that matches no
                        // case, so only repeatAgain and the repeat flags are blanked.
                        repeatGroup.clearCheck();
                        twelveMonthsButton.setChecked(false);
                        oneDayCheckBox.setChecked(false);
                        sevenDaysCheckBox.setChecked(false);
                        fifteenDaysCheckBox.setChecked(false);
                        thirtyDaysCheckBox.setChecked(false);

                        // Resets the type, send-way, hour and device fields before the row's own
                        // values are applied. A stored send type other than SMS or WHATSAPP leaves
                        // sendAs at "UNKNOWN", so Schedule will ask for it.
                        deviceId = "UNKNOWN";
                        sendAs = "UNKNOWN";
                        scheduledType = "UNKNOWN";
                        scheduledHour = "UNKNOWN";
                        oneDayChosen = sevenDaysChosen = fifteenDaysChosen = thirtyDaysChosen = false;

                        // Any stored type other than "BIRTHDAY" is treated as SERVICE. Birthday
                        // rows get the repeat and reminder controls disabled, with the reminder
                        // flags left false.
                        if (theType.contentEquals("BIRTHDAY")) {

                            scheduledType = "BIRTHDAY";
                            birthTypeButton.setChecked(true);
                            singleTimeButton.setEnabled(false);
                            threeMonthsButton.setEnabled(false);
                            sixMonthsButton.setEnabled(false);
                            nineMonthsButton.setEnabled(false);
                            twelveMonthsButton.setEnabled(false);
                            oneDayCheckBox.setEnabled(false);
                            sevenDaysCheckBox.setEnabled(false);
                            fifteenDaysCheckBox.setEnabled(false);
                            thirtyDaysCheckBox.setEnabled(false);
                        }
                        else {

                            scheduledType = "SERVICE";
                            serviceTypeButton.setChecked(true);
                            singleTimeButton.setEnabled(true);
                            threeMonthsButton.setEnabled(true);
                            sixMonthsButton.setEnabled(true);
                            nineMonthsButton.setEnabled(true);
                            twelveMonthsButton.setEnabled(true);
                            oneDayCheckBox.setEnabled(true);
                            sevenDaysCheckBox.setEnabled(true);
                            fifteenDaysCheckBox.setEnabled(true);
                            thirtyDaysCheckBox.setEnabled(true);

                            // The repeat flag is set here as well as by the repeat listener,
                            // because the first load runs before onViewCreated attaches that
                            // listener and nothing else would set it then.
                            if (repeatAfter.contentEquals("0")){
                                // Checking a repeat button fires the repeat listener. For 3, 6, 9
                                // and 12 that listener unchecks all four reminder boxes and clears
                                // their flags, so the loop below re-checks them after this block.
                                singleTimeButton.setChecked(true); // Will call oneDayCheckbox.setText etc
                                singleTimeChosen = true;
                            }
                            else if (repeatAfter.contentEquals("3")) {
                                threeMonthsButton.setChecked(true);
                                threeMonthsChosen = true;
                            }
                            else if (repeatAfter.contentEquals("6")) {
                                sixMonthsButton.setChecked(true);
                                sixMonthsChosen = true;
                            }
                            else if (repeatAfter.contentEquals("9")) {
                                nineMonthsButton.setChecked(true);
                                nineMonthsChosen = true;
                            }
                            else {
                                twelveMonthsButton.setChecked(true);
                                // Any REPEAT_AGAIN other than "0", "3", "6" or "9" selects twelve
                                // months.
                                twelveMonthsChosen = true;
                            }

                            // A stored "1/15/" splits into "1" and "15", because split drops the
                            // trailing empty piece, and that checks the 1-day and 15-day boxes.
                            // Pieces that match no box are ignored.
                            String[] timeArray = notifyBefore.split("/");

                            for (int i = 0; i < timeArray.length; i++) {

                                if (timeArray[i].contentEquals("1")) {
                                    oneDayCheckBox.setChecked(true);
                                    oneDayChosen = true;
                                }
                                else if (timeArray[i].contentEquals("7")) {
                                    sevenDaysCheckBox.setChecked(true);
                                    sevenDaysChosen = true;
                                }
                                else if (timeArray[i].contentEquals("15"))
                                {
                                    fifteenDaysCheckBox.setChecked(true);
                                    fifteenDaysChosen = true;
                                }
                                else if (timeArray[i].contentEquals("30"))
                                {
                                    thirtyDaysCheckBox.setChecked(true);
                                    thirtyDaysChosen = true;
                                }
                            }
                        }

                        // Maps the stored hour back to its spinner row, for example "09" to index
                        // 4. Schedule uses the same list order for the reverse lookup.
                        int timeIndex = timeValues.indexOf(hourIs);
                        timeSpinner.setSelection(timeIndex);

                        if (sendAsType.contentEquals("SMS")) {

                            smsButton.setChecked(true);
                            sendAs = "SMS";
                        }
                        else if (sendAsType.contentEquals("WHATSAPP")) {

                            whatsAppButton.setChecked(true);
                            sendAs = "WHATSAPP";
                        }

                        successFullyLoaded = true;
                    }
                    // Closed inside the null check, whichever way moveToPosition went.
                    cursor.close();
                }
            }
        }
        catch (Exception e){
            // Any failure while reading shows a Snackbar and sends tag API29_ES1_CRASH.
            // successFullyLoaded stays false, so the finally block handles it like a missing row.
            e.printStackTrace();
            Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context, deviceId).reportError("API29_ES1_CRASH");
        }
        finally {
            db.close();
            databaseHelper.close();
            // Runs on every exit path. With three rows and position 2 shown, Next raises
            // recordIndex to 3, moveToPosition fails and this branch returns it to 2. Previous
            // from position 0 goes to -1 and back to 0. The indefinite Snackbars stay up until
            // OKAY is pressed.
            if (!successFullyLoaded) {

                if (direction == 1) {
                    recordIndex = recordIndex - 1;
                    final Snackbar noNextBar = Snackbar.make(rootView, "NO NEXT RECORDS..", Snackbar.LENGTH_INDEFINITE);
                    noNextBar.setAction("OKAY", new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            noNextBar.dismiss();
                        }
                    });
                    noNextBar.show();
                } else if (direction == -1) {
                    recordIndex = recordIndex + 1;
                    final Snackbar noPreviousBar = Snackbar.make(rootView, "NO PREV RECORDS..", Snackbar.LENGTH_INDEFINITE);
                    noPreviousBar.setAction("OKAY", new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            noPreviousBar.dismiss();
                        }
                    });
                    noPreviousBar.show();
                } else {
                    resetForm();
                    Snackbar.make(rootView, " NO RECORDS FOUND..", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Result handler for the contact picker started from the number field. Request code 1 is the
     * picker.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // With RESULT_OK the returned URI is queried for its NUMBER column alone. A null
            // cursor or an empty one shows a notice instead, and other result codes fall through
            // without any effect.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.NUMBER };

                if (uri != null) {
                    Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String rawNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Strips dashes, spaces and parentheses, so "+91 (98) 765-43210" becomes
                        // "+919876543210". That is 13 characters, inside the 10 to 15 range
                        // Schedule accepts. Other characters, such as '+', are kept.
                        String phoneNumber = rawNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");

                        numberField.setText(phoneNumber);
                    } else {
                        Snackbar.make(rootView, " UNABLE TO SELECT CONTACT ..", Snackbar.LENGTH_LONG).show();
                    }
                    // Closed whether or not a row was read.
                    if (cursor != null) cursor.close();
                }
            }

            // A cancelled pick only shows a notice. numberField keeps its empty text, so the next
            // time it gains focus the picker is offered again.
            if (resultCode == Activity.RESULT_CANCELED) {
                Snackbar.make(rootView, " CONTACT NOT SELECTED ..", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Kept for views, dialogs, database helpers and system services; onDetach sets it back to
        // null.
        this.context = context;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // finding Id's
        previousButton = rootView.findViewById(R.id.Previous);
        removeButton = rootView.findViewById(R.id.Remove);
        nextButton = rootView.findViewById(R.id.Next);
        nameField = rootView.findViewById(R.id.NameField);
        numberField = rootView.findViewById(R.id.NumberField);
        dateHeading = rootView.findViewById(R.id.BirthHeading);
        smsHeading = rootView.findViewById(R.id.SMSHeading);
        dateField = rootView.findViewById(R.id.BirthField);
        messageField = rootView.findViewById(R.id.MessageField);
        oneDayCheckBox = rootView.findViewById(R.id.CheckboxOne);
        sevenDaysCheckBox = rootView.findViewById(R.id.CheckboxSeven);
        fifteenDaysCheckBox = rootView.findViewById(R.id.CheckboxFifteen);
        thirtyDaysCheckBox = rootView.findViewById(R.id.CheckboxThirty);
        scheduleTypeGroup = rootView.findViewById(R.id.ScheduleRadioGroup);
        birthTypeButton = rootView.findViewById(R.id.BirthType);
        serviceTypeButton = rootView.findViewById(R.id.ServiceType);
        singleTimeButton = rootView.findViewById(R.id.SingleTime);
        threeMonthsButton = rootView.findViewById(R.id.ThreeMonths);
        sixMonthsButton = rootView.findViewById(R.id.SixMonths);
        nineMonthsButton = rootView.findViewById(R.id.NineMonths);
        twelveMonthsButton = rootView.findViewById(R.id.TwelveMonths);
        repeatGroup = rootView.findViewById(R.id.RepeatingRadioGroup);
        timeSpinner = rootView.findViewById(R.id.TimeSpinner);
        sendWayGroup = rootView.findViewById(R.id.TheWayRadioGroup);
        smsButton = rootView.findViewById(R.id.AsSMS);
        whatsAppButton = rootView.findViewById(R.id.AsWhatsApp);
        scheduleButton = rootView.findViewById(R.id.Schedule);
        // finding Id's end
        // disabling the views
        dateField.setEnabled(false);
        // The date field and the repeat and reminder controls start disabled. Choosing a type or
        // loading a row enables the ones that type uses.
        oneDayCheckBox.setEnabled(false);
        sevenDaysCheckBox.setEnabled(false);
        fifteenDaysCheckBox.setEnabled(false);
        thirtyDaysCheckBox.setEnabled(false);
        singleTimeButton.setEnabled(false);
        threeMonthsButton.setEnabled(false);
        sixMonthsButton.setEnabled(false);
        nineMonthsButton.setEnabled(false);
        twelveMonthsButton.setEnabled(false);
        // initializing labels and values strings
        timeLabels = new ArrayList<>(Arrays.asList(
                "Select SMS Time...",
                "On 03 Hours { 03 AM in Early-Morning}",
                "On 04 Hours { 04 AM in Early-Morning}",
                "On 05 Hours { 05 AM in Early-Morning }",
                "On 09 Hours { 09 AM in Morning }",
                "On 10 Hours { 10 AM in Morning }",
                "On 11 Hours { 11 AM in Morning }",
                "On 12 Hours { 12 PM in Noon }",
                "On 15 Hours { 03 PM in After-Noon }",
                "On 16 Hours { 04 PM in After-Noon }",
                "On 17 Hours { 05 PM in After-Noon }",
                "On 20 Hours { 08 PM in Early-Night }",
                "On 21 Hours { 09 PM in Early-Night }",
                "On 22 Hours { 10 PM in Early-Night }",
                "On 00 Hours { 12 AM in Mid-Night }"));

        // Must keep the same length and order as timeLabels, because loadRecord and Schedule
        // translate between the two lists by index.
        timeValues = new ArrayList<>(Arrays.asList("UNKNOWN","03","04","05","09","10","11","12","15","16","17","20","21","22","00"));
        // making adapter ..
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, timeLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(adapter);
        // initializing state values
        {
            // Defaults for a form with no row; loadRecord replaces them when it finds one.
            deviceId = "UNKNOWN";
            sendAs = "UNKNOWN";
            scheduledType = "UNKNOWN";
            scheduledHour = "UNKNOWN";
            dateValid = false;
            twelveMonthsChosen = false;
            nineMonthsChosen = false;
            sixMonthsChosen = false;
            threeMonthsChosen = false;
            singleTimeChosen = false;
            thirtyDaysChosen = false;
            fifteenDaysChosen = false;
            sevenDaysChosen = false;
            oneDayChosen = false;
        }


        // Runs before any listener below is attached, so on this first load the setChecked and
        // setText calls inside loadRecord trigger none of them, and loadRecord's own assignments
        // are the only state set. suppressChange therefore stays set until the type listener next
        // reports BirthType or ServiceType.
        loadRecord(recordIndex, navDirection);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                // Steps back one position. If no row is there, loadRecord adds the one back and
                // shows "NO PREV RECORDS..".
                recordIndex = recordIndex - 1;
                navDirection = -1;
                loadRecord(recordIndex, navDirection);

            }
        });
        {
            final TextWatcher dateWatcher = new TextWatcher() {
                @Override
                public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public final void afterTextChanged(Editable s) {
                    // Revalidates the date on every edit. The text counts only when it is exactly
                    // 10 trimmed characters that split into three numeric parts, with day 1 to 31,
                    // month 1 to 12 and year above 1900. Birthday and unset types pass on those
                    // checks alone; service dates must also be at least two days after today.
                    Date representedDate;
                    Date currentDate;
                    long difference;
                    // Reset first, so any early exit leaves the date invalid, whether from a short
                    // text, a wrong split or a parse error.
                    dateValid = false;
                    String enteredDate = dateField.getText().toString().trim();

                    try {
                        int dateLength = dateField.getText().toString().trim().length();
                        SimpleDateFormat sdfInstance = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                        if (dateLength == 10) {

                            String[] birthSplits = dateField.getText().toString().trim().split("/");

                            if (birthSplits.length == 3) {
                                dayOfMonth = Integer.parseInt(birthSplits[0]);
                                monthOfYear = Integer.parseInt(birthSplits[1]);
                                yearValue = Integer.parseInt(birthSplits[2]);

                                if (dayOfMonth > 0 && dayOfMonth < 32 && monthOfYear > 0 && monthOfYear < 13 && yearValue > 1900) {

                                    if (scheduledType.contentEquals("SERVICE")) {

                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                        // Formats now as dd/MM/yyyy and parses it back to get
                                        // today at midnight. Both dates are then midnights, and
                                        // the difference counts whole days.
                                        currentDate = sdfInstance.parse(dateFormat.format(new Date()));
                                        representedDate = sdfInstance.parse(enteredDate);

                                        // A past date gives a negative gap and is refused as a
                                        // near one is.
                                        difference = representedDate.getTime() - currentDate.getTime();

                                        // Integer division by 86,400,000 ms. An entered date two
                                        // days after today gives 2 and passes. Tomorrow gives 1
                                        // and today gives 0, and both are refused.
                                        long averageDays = difference / (24 * 60 * 60 * 1000);

                                        // Days between dates
                                        if (averageDays < 2) {
                                            singleTimeButton.setEnabled(false);
                                            threeMonthsButton.setEnabled(false);
                                            sixMonthsButton.setEnabled(false);
                                            nineMonthsButton.setEnabled(false);
                                            twelveMonthsButton.setEnabled(false);
                                            oneDayCheckBox.setEnabled(false);
                                            sevenDaysCheckBox.setEnabled(false);
                                            fifteenDaysCheckBox.setEnabled(false);
                                            thirtyDaysCheckBox.setEnabled(false);
                                            dateValid = false;
                                        } else {

                                            singleTimeButton.setEnabled(true);
                                            threeMonthsButton.setEnabled(true);
                                            sixMonthsButton.setEnabled(true);
                                            nineMonthsButton.setEnabled(true);
                                            twelveMonthsButton.setEnabled(true);
                                            // Checking Single Time fires the repeat listener,
                                            // which sets repeatAgain to "0", sets the single-time
                                            // flag and applies the "Before Service Date" labels.
                                            // Each accepted service-date edit therefore replaces
                                            // an earlier 3, 6, 9 or 12 month choice.
                                            singleTimeButton.setChecked(true);
                                            oneDayCheckBox.setEnabled(true);
                                            sevenDaysCheckBox.setEnabled(true);
                                            fifteenDaysCheckBox.setEnabled(true);
                                            thirtyDaysCheckBox.setEnabled(true);
                                            dateValid = true;
                                        }
                                    } else {

                                        // Any type other than SERVICE, including a still-unknown
                                        // one, is accepted on the range checks alone.
                                        dateValid = true;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A non-numeric part such as "ab" makes parseInt throw. The catch shows a
                        // Snackbar and sends API29_ES3_CRASH, and dateValid stays false from the
                        // top of the method.
                        e.printStackTrace();
                        Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                        new ErrorReporter(context, deviceId).reportError("API29_ES3_CRASH");
                    }
                }

                @Override
                public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }
            };
            dateField.addTextChangedListener(dateWatcher);
        }
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Deletes by recordId, then picks the position to show. Nothing else happens when
                // no row was removed.
                boolean recordRemoved = deleteRecord();

                if (recordRemoved) {
                    // show the row that now sits at the same position, else the one before it,
                    // else the empty state
                    DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
                    SQLiteDatabase db = databaseHelper.getReadableDatabase();
                    // Counts the rows left. With three rows and position 2 shown, a delete leaves
                    // two rows; 2 >= 2, so the form moves to position 1. Deleting position 0 of
                    // three keeps 0, which now holds the next row. Deleting the only row keeps 0,
                    // and loadRecord then finds the table empty.
                    if (recordIndex > 0 && recordIndex >= DatabaseUtils.queryNumEntries(db, "DOBSCHEDULAR"))
                        recordIndex = recordIndex - 1;
                    db.close();
                    databaseHelper.close();
                    // Direction 0, so a failure resets the form instead of adjusting recordIndex.
                    loadRecord(recordIndex, 0);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                // Steps forward. Past the last row, loadRecord subtracts the one again and shows
                // "NO NEXT RECORDS..".
                recordIndex = recordIndex + 1;
                navDirection = 1;
                loadRecord(recordIndex, navDirection);

            }
        });
        // Below API 23 the single device id is read; from 23 on, the ids for slot indexes 1 and 2
        // are joined with "#". Without READ_PHONE_STATE, deviceId keeps "UNKNOWN". This runs after
        // the first loadRecord, so errors from that load carry "UNKNOWN".
        if (Build.VERSION.SDK_INT < 23)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            }
        }
        else
        {
            int permissionCheck = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId(1) + "#" + telephonyManager.getDeviceId(2);
            }
        }

        // These are click listeners, which run on user taps but not on setChecked from code, so
        // the places that check or uncheck boxes in code update the flags themselves.
        oneDayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                oneDayChosen = ((CheckBox) view).isChecked();
            }
        });
        sevenDaysCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                sevenDaysChosen = ((CheckBox) view).isChecked();
            }
        });
        fifteenDaysCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                fifteenDaysChosen = ((CheckBox) view).isChecked();
            }
        });
        thirtyDaysCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                thirtyDaysChosen = ((CheckBox) view).isChecked();
            }
        });
        new LicenseChecker2(context, deviceId).getLicenseStatus().split("#");
        scheduleTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Prepares the form for the chosen type. The service date hint is today plus two
                // months in dd/MM/yyyy; for example, a month starting on the 15th gives a hint on
                // the 15th two months later. It is computed on every callback, whatever the
                // choice.
                Calendar defaultTime = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                // default service date hint is two months ahead
                defaultTime.add(Calendar.MONTH, 2);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String dateText = sdf.format(defaultTime.getTime());

                try {
                    switch (checkedId) {
                        case R.id.BirthType:
                            // Consumes the flag set by loadRecord, so a type checked while loading
                            // keeps the date and message just loaded.
                            if (suppressChange) {
                                suppressChange = false; // Reset and skip logic this time
                                break;
                            }
                            scheduledType = "BIRTHDAY";
                            // Clearing the date runs the watcher on empty text, which sets
                            // dateValid false, so after a type change the date must be entered
                            // again.
                            dateField.setText("");
                            dateField.setHint("02/08/1985");
                            dateField.setEnabled(true);
                            messageField.setText("");
                            messageField.setHint("Happy Birthday Dear Friend..!!");
                            dateHeading.setText("Birth date in past :");
                            smsHeading.setText("Birthday SMS :");
                            // Blanked here. Schedule rebuilds notifyBefore from the flags, and the
                            // birthday save sets "NA".
                            notifyBefore = "";
                            singleTimeButton.setEnabled(false);
                            threeMonthsButton.setEnabled(false);
                            sixMonthsButton.setEnabled(false);
                            nineMonthsButton.setEnabled(false);
                            twelveMonthsButton.setEnabled(false);
                            oneDayCheckBox.setEnabled(false);
                            sevenDaysCheckBox.setEnabled(false);
                            fifteenDaysCheckBox.setEnabled(false);
                            thirtyDaysCheckBox.setEnabled(false);
                            break;

                        case R.id.ServiceType:
                            if (suppressChange) {
                                suppressChange = false;
                                break;
                            }
                            scheduledType = "SERVICE";
                            dateField.setText("");
                            dateField.setHint(dateText);
                            dateField.setEnabled(true);
                            messageField.setText("");
                            messageField.setHint("Your Car is awaiting for getting Serviced..!!");
                            dateHeading.setText("Service Date upcoming :");
                            smsHeading.setText("Service SMS :");
                            notifyBefore = "";
                            singleTimeButton.setEnabled(true);
                            threeMonthsButton.setEnabled(true);
                            sixMonthsButton.setEnabled(true);
                            nineMonthsButton.setEnabled(true);
                            twelveMonthsButton.setEnabled(true);
                            oneDayCheckBox.setEnabled(true);
                            sevenDaysCheckBox.setEnabled(true);
                            fifteenDaysCheckBox.setEnabled(true);
                            thirtyDaysCheckBox.setEnabled(true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    new ErrorReporter(context, deviceId).reportError("API29_ES4_CRASH");
                }
            }
        });
        // Records the repeat choice and relabels the four reminder boxes. For 3, 6, 9 and 12
        // months it also unchecks the boxes and clears the matching reminder flags.
        repeatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Runs before the switch, so an ID matching no case, such as -1 from clearCheck,
                // leaves repeatAgain empty and every repeat flag false.
                repeatAgain = "";
                // A repeat choice replaces the earlier one, so only the shown choice is saved.
                singleTimeChosen = threeMonthsChosen = sixMonthsChosen = false;
                nineMonthsChosen = twelveMonthsChosen = false;

                try {
                    switch (checkedId) {
                        // Single Time only relabels the boxes. Their checks and the reminder flags
                        // stay as they were, unlike in the month cases below.
                        case R.id.SingleTime:
                            singleTimeChosen = true;
                            repeatAgain = "0";
                            oneDayCheckBox.setText("1 Day Before Service Date");
                            sevenDaysCheckBox.setText("7 Days Before Service Date");
                            fifteenDaysCheckBox.setText("15 Days Before Service Date");
                            thirtyDaysCheckBox.setText("30 Days Before Service Date");
                            break;

                        case R.id.ThreeMonths:
                            threeMonthsChosen = true;
                            repeatAgain = "3";
                            // The reminder flags are cleared along with the boxes, because
                            // setChecked(false) does not run the boxes' click listeners. The 6, 9
                            // and 12 month cases repeat this pattern with only the month count
                            // changed.
                            oneDayChosen = sevenDaysChosen = fifteenDaysChosen = thirtyDaysChosen = false;
                            oneDayCheckBox.setChecked(false);
                            oneDayCheckBox.setEnabled(true);
                            String oneDayText = "1 Day Before Every " + "3 Months";
                            oneDayCheckBox.setText(oneDayText);
                            sevenDaysCheckBox.setChecked(false);
                            sevenDaysCheckBox.setEnabled(true);
                            String sevenDaysText = "7 Days Before Every " + "3 Months";
                            sevenDaysCheckBox.setText(sevenDaysText);
                            fifteenDaysCheckBox.setChecked(false);
                            fifteenDaysCheckBox.setEnabled(true);
                            String fifteenDaysText = "15 Days Before Every " + "3 Months";
                            fifteenDaysCheckBox.setText(fifteenDaysText);
                            thirtyDaysCheckBox.setChecked(false);
                            thirtyDaysCheckBox.setEnabled(true);
                            String thirtyDaysText = "30 Days Before Every " + "3 Months";
                            thirtyDaysCheckBox.setText(thirtyDaysText);
                            break;

                        case R.id.SixMonths:
                            sixMonthsChosen = true;
                            repeatAgain = "6";
                            oneDayChosen = sevenDaysChosen = fifteenDaysChosen = thirtyDaysChosen = false;
                            oneDayCheckBox.setChecked(false);
                            oneDayCheckBox.setEnabled(true);
                            String oneDayText6 = "1 Day Before Every " + "6 Months";
                            oneDayCheckBox.setText(oneDayText6);
                            sevenDaysCheckBox.setChecked(false);
                            sevenDaysCheckBox.setEnabled(true);
                            String sevenDaysText6 = "7 Days Before Every " + "6 Months";
                            sevenDaysCheckBox.setText(sevenDaysText6);
                            fifteenDaysCheckBox.setChecked(false);
                            fifteenDaysCheckBox.setEnabled(true);
                            String fifteenDays6Months = "15 Days Before Every " + "6 Months";
                            fifteenDaysCheckBox.setText(fifteenDays6Months);
                            thirtyDaysCheckBox.setChecked(false);
                            thirtyDaysCheckBox.setEnabled(true);
                            String thirtyDaysText6 = "30 Days Before Every " + "6 Months";
                            thirtyDaysCheckBox.setText(thirtyDaysText6);
                            break;

                        case R.id.NineMonths:
                            nineMonthsChosen = true;
                            repeatAgain = "9";
                            oneDayChosen = sevenDaysChosen = fifteenDaysChosen = thirtyDaysChosen = false;
                            oneDayCheckBox.setChecked(false);
                            oneDayCheckBox.setEnabled(true);
                            String oneDayText9 = "1 Day Before Every " + "9 Months";
                            oneDayCheckBox.setText(oneDayText9);
                            sevenDaysCheckBox.setChecked(false);
                            sevenDaysCheckBox.setEnabled(true);
                            String sevenDaysText9 = "7 Days Before Every " + "9 Months";
                            sevenDaysCheckBox.setText(sevenDaysText9);
                            fifteenDaysCheckBox.setChecked(false);
                            fifteenDaysCheckBox.setEnabled(true);
                            String fifteenDaysText9 = "15 Days Before Every " + "9 Months";
                            fifteenDaysCheckBox.setText(fifteenDaysText9);
                            thirtyDaysCheckBox.setChecked(false);
                            thirtyDaysCheckBox.setEnabled(true);
                            String thirtyDaysText9 = "30 Days Before Every " + "9 Months";
                            thirtyDaysCheckBox.setText(thirtyDaysText9);
                            break;

                        case R.id.TwelveMonths:
                            twelveMonthsChosen = true;
                            repeatAgain = "12";
                            oneDayChosen = sevenDaysChosen = fifteenDaysChosen = thirtyDaysChosen = false;
                            oneDayCheckBox.setChecked(false);
                            oneDayCheckBox.setEnabled(true);
                            String oneDayText12 = "1 Day Before Every " + "12 Months";
                            oneDayCheckBox.setText(oneDayText12);
                            sevenDaysCheckBox.setChecked(false);
                            sevenDaysCheckBox.setEnabled(true);
                            String sevenDaysText12 = "7 Days Before Every " + "12 Months";
                            sevenDaysCheckBox.setText(sevenDaysText12);
                            fifteenDaysCheckBox.setChecked(false);
                            fifteenDaysCheckBox.setEnabled(true);
                            String fifteenDaysText12 = "15 Days Before Every " + "12 Months";
                            fifteenDaysCheckBox.setText(fifteenDaysText12);
                            thirtyDaysCheckBox.setChecked(false);
                            thirtyDaysCheckBox.setEnabled(true);
                            String thirtyDaysText12 = "30 Days Before Every " + "12 Months";
                            thirtyDaysCheckBox.setText(thirtyDaysText12);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    new ErrorReporter(context, deviceId).reportError("API29_ES5_CRASH");
                }
            }
        });
        sendWayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck reports -1, which matches neither case, so sendAs keeps its previous
                // value.
                switch (checkedId) {
                    case R.id.AsSMS:
                        sendAs = "SMS";
                        break;

                    case R.id.AsWhatsApp:
                        sendAs = "WHATSAPP";
                        break;
                }
            }
        });
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure with a Snackbar,
                // usually focusing the field in question: name, number, type, date format, date
                // validity, message length, then newlines. The service and birthday paths then
                // check their own choices.
                int timePosition;

                try {
                    // The name must be more than four characters and contain a space, so "Jo Li"
                    // passes and "John" fails. The length is taken before trimming.
                    if (nameField.getText().toString().length() > 4 && nameField.getText().toString().contains(" ")) {
                        // The number is trimmed and must be 10 to 15 characters long; its
                        // characters are not checked.
                        if (numberField.getText().toString().trim().length() > 9 && numberField.getText().toString().trim().length() < 16) {
                            if (scheduledType.contentEquals("UNKNOWN")) {
                                scheduleTypeGroup.requestFocus();
                                Snackbar.make(rootView, " SELECT SMS RELATED TO", Snackbar.LENGTH_LONG).show();
                            } else {
                                // The date parts are parsed again here instead of using the
                                // watcher's copies. A parse error here lands in the outer catch.
                                if (dateField.getText().toString().trim().length() == 10) {
                                    String[] birthSplits = dateField.getText().toString().trim().split("/");

                                    if (birthSplits.length == 3) {
                                        dayOfMonth = Integer.parseInt(birthSplits[0]);
                                        monthOfYear = Integer.parseInt(birthSplits[1]);
                                        yearValue = Integer.parseInt(birthSplits[2]);

                                        if (dayOfMonth > 0 && dayOfMonth < 32 && monthOfYear > 0 && monthOfYear < 13 && yearValue > 1900) {
                                            // Set by the watcher or by loadRecord. For a service
                                            // entry, this is where a past date or one less than
                                            // two days ahead is refused.
                                            if (dateValid) {
                                                // The trimmed length must be 6 to 139. The newline
                                                // test below uses the untrimmed text, so a trailing
                                                // newline is refused too.
                                                if (messageField.getText().toString().trim().length() >= 6 && messageField.getText().toString().trim().length() < 140) {
                                                    if (!messageField.getText().toString().contains("\n")) {

                                                        if (scheduledType.contentEquals("SERVICE")) {

                                                            // Service schedules need a repeat choice and at
                                                            // least one reminder day, both read from the flags.
                                                            if (!singleTimeChosen && !threeMonthsChosen && !sixMonthsChosen && !nineMonthsChosen && !twelveMonthsChosen) {
                                                                Snackbar.make(rootView, " SELECT IF REPEATING OR NOT ..", Snackbar.LENGTH_LONG).show();
                                                            } else {
                                                                if (!oneDayChosen && !sevenDaysChosen && !fifteenDaysChosen && !thirtyDaysChosen) {
                                                                    Snackbar.make(rootView, " SELECT AT LEAST ONE CHECK BOX", Snackbar.LENGTH_LONG).show();
                                                                } else {
                                                                    // The prompt label is compared by its text, so
                                                                    // renaming the first timeLabels entry means changing
                                                                    // this test and the matching one in the birthday
                                                                    // path.
                                                                    if (timeSpinner.getSelectedItem().toString().contentEquals("Select SMS Time...")) {
                                                                        Snackbar.make(rootView, " SELECT THE TIME ..", Snackbar.LENGTH_LONG).show();
                                                                    } else if (sendAs.contentEquals("UNKNOWN")) {
                                                                        Snackbar.make(rootView, " SELECT SEND SMS AS ..", Snackbar.LENGTH_LONG).show();
                                                                    } else {
                                                                        String currentTimeSet = timeSpinner.getSelectedItem().toString();
                                                                        // Maps the label text back to its index, then to the
                                                                        // hour code. For example, "On 21 Hours { 09 PM in
                                                                        // Early-Night }" gives index 12 and then "21".
                                                                        timePosition = timeLabels.indexOf(currentTimeSet);
                                                                        scheduledHour = timeValues.get(timePosition);
                                                                        // The button stays disabled until
                                                                        // saveScheduledRecord, the birthday branch or
                                                                        // the dialog closing re-enables it.
                                                                        scheduleButton.setEnabled(false);
                                                                        // Hides the soft keyboard for the fragment's window
                                                                        // before the preview dialog appears.
                                                                        InputMethodManager iManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                        iManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);



                                                                        try
                                                                        {
                                                                            // Builds the reminder list in a fixed order, 1, 7,
                                                                            // 15, 30, each followed by a slash; with the 7-day
                                                                            // and 30-day boxes chosen, it is "7/30/".
                                                                            notifyBefore = "";
                                                                            recipientName = nameField.getText().toString().trim();
                                                                            recipientNumber = numberField.getText().toString().trim();
                                                                            scheduledDate = dateField.getText().toString().trim();
                                                                            smsText = messageField.getText().toString();
                                                                            SimpleDateFormat sdfInstance = new SimpleDateFormat("EEE, d MMM yyyy hh:mm a", Locale.ENGLISH);

                                                                            if (oneDayChosen) {
                                                                                notifyBefore = notifyBefore + "1/";
                                                                            }

                                                                            if (sevenDaysChosen) {
                                                                                notifyBefore = notifyBefore + "7/";
                                                                            }

                                                                            if (fifteenDaysChosen) {
                                                                                notifyBefore = notifyBefore + "15/";
                                                                            }

                                                                            if (thirtyDaysChosen) {
                                                                                notifyBefore = notifyBefore + "30/";
                                                                            }

                                                                            // Rebuilt from the flags. When more than one flag is
                                                                            // true, the last one tested in this order wins.
                                                                            repeatAgain = "";
                                                                            if (singleTimeChosen) {
                                                                                repeatAgain = "0";
                                                                            }

                                                                            if (threeMonthsChosen) {
                                                                                repeatAgain = "3";
                                                                            }

                                                                            if (sixMonthsChosen) {
                                                                                repeatAgain = "6";
                                                                            }

                                                                            if (nineMonthsChosen) {
                                                                                repeatAgain = "9";
                                                                            }

                                                                            if (twelveMonthsChosen) {
                                                                                repeatAgain = "12";
                                                                            }
                                                                            statusMessage = "The messages will be sent on below valid dates :\n";
                                                                            // The service moment: the entered day at the chosen
                                                                            // hour, with minutes and seconds set to zero.
                                                                            Calendar toBeMainDate = Calendar.getInstance();
                                                                            toBeMainDate.set(Calendar.YEAR, yearValue);
                                                                            toBeMainDate.set(Calendar.DATE, dayOfMonth);
                                                                            toBeMainDate.set(Calendar.MONTH, monthOfYear - 1);
                                                                            toBeMainDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                                                                            toBeMainDate.set(Calendar.MINUTE, 0);
                                                                            toBeMainDate.set(Calendar.SECOND, 0);
                                                                            // split drops the trailing empty piece, so "7/30/"
                                                                            // gives ["7", "30"]. At least one reminder flag was
                                                                            // checked above, so every piece is a number.
                                                                            String[] arr = notifyBefore.split("/");
                                                                            System.out.println("arr: " + Arrays.toString(arr));
                                                                            boolean nextTimeFound = false;

                                                                            // Each reminder moment is the service moment minus
                                                                            // that many days, and Calendar carries the change
                                                                            // across months and years. For example, 7 days
                                                                            // before the 3rd of a month that follows a 30-day
                                                                            // month is the 26th of that earlier month.
                                                                            for (int i = 0; i < arr.length; i++) {
                                                                                int dayOfNotify = Integer.valueOf(arr[i]);
                                                                                Calendar toBeNotifyDate = Calendar.getInstance();
                                                                                toBeNotifyDate.set(Calendar.YEAR, yearValue);
                                                                                toBeNotifyDate.set(Calendar.DATE, dayOfMonth);
                                                                                toBeNotifyDate.set(Calendar.MONTH, monthOfYear - 1);
                                                                                toBeNotifyDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                                                                                toBeNotifyDate.set(Calendar.MINUTE, 0);
                                                                                toBeNotifyDate.set(Calendar.SECOND, 0);
                                                                                toBeNotifyDate.add(Calendar.DATE, -dayOfNotify);
                                                                                String textualTime = sdfInstance.format(toBeNotifyDate.getTime());
                                                                                long toBeNotifySystemTime = toBeNotifyDate.getTimeInMillis();
                                                                                long currentSystemTime = System.currentTimeMillis();

                                                                                // Only reminders still ahead are listed.
                                                                                // nextSystemTime takes the first one found in the
                                                                                // order 1, 7, 15, 30, and keeps its earlier value if
                                                                                // none is ahead. For a service 20 days out with 1, 7
                                                                                // and 30 chosen, the 1-day and 7-day reminders are
                                                                                // listed, the 30-day one is skipped, and the 1-day
                                                                                // moment is stored.
                                                                                if (toBeNotifySystemTime > currentSystemTime) {

                                                                                    if (!nextTimeFound) {
                                                                                        nextSystemTime = toBeNotifySystemTime;
                                                                                        nextTimeFound = true;
                                                                                    }

                                                                                    statusMessage = statusMessage + textualTime + "\n";
                                                                                }
                                                                            }

                                                                            // For a repeating service, the preview adds the
                                                                            // repeat months to the service moment and shows the
                                                                            // result as the next service. Calendar month
                                                                            // addition clamps the day, so the 31st plus 3
                                                                            // months, landing in a 30-day month, becomes the
                                                                            // 30th.
                                                                            if (repeatAgain.contentEquals("0")) {
                                                                                statusMessage = statusMessage + "Next Service :\n" + "N/A \nRepeat :\n" + "N/A";
                                                                            } else {
                                                                                toBeMainDate.add(Calendar.MONTH, Integer.parseInt(repeatAgain));
                                                                                String mainDateText = sdfInstance.format(toBeMainDate.getTime());
                                                                                statusMessage = statusMessage + "Next Service :\n" + mainDateText + "\n" + "Repeat :\n" + "On Every " + repeatAgain + "Months";
                                                                            }

                                                                            // The dialog shows the preview. Only its Schedule
                                                                            // button writes, through saveScheduledRecord; Cancel
                                                                            // leaves the row untouched.
                                                                            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
                                                                            alert.setIcon(R.drawable.splash);
                                                                            alert.setTitle("Kind Attention :");
                                                                            alert.setMessage(statusMessage);
                                                                            alert.setPositiveButton("Schedule", new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                    dialog.dismiss();
                                                                                    saveScheduledRecord(ScheduleEditorFragment.this);
                                                                                }
                                                                            });
                                                                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                }
                                                                            });
                                                                            // Runs whichever way the dialog is dismissed,
                                                                            // including either button, so Schedule is enabled
                                                                            // again after every preview.
                                                                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                @Override
                                                                                public void onDismiss(DialogInterface dialog) {
                                                                                    scheduleButton.setEnabled(true);
                                                                                }
                                                                            });
                                                                            alert.create().show();
                                                                        }
                                                                        catch (Exception e)
                                                                        {
                                                                            // A failure while building the preview enables
                                                                            // Schedule again here, because no dialog exists
                                                                            // whose dismissal would do it.
                                                                            e.printStackTrace();
                                                                            Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                                                                            new ErrorReporter(context, deviceId).reportError("API29_ES9_CRASH");
                                                                            scheduleButton.setEnabled(true);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // birthday schedules are saved directly
                                                            if (timeSpinner.getSelectedItem().toString().contentEquals("Select SMS Time...")) {
                                                                // The birthday path repeats the time and send-way
                                                                // checks but needs no repeat or reminder choice.
                                                                Snackbar.make(rootView, " SELECT THE TIME ..", Snackbar.LENGTH_LONG).show();
                                                            } else if (sendAs.contentEquals("UNKNOWN")) {
                                                                Snackbar.make(rootView, " SELECT SEND SMS AS ..", Snackbar.LENGTH_LONG).show();
                                                            } else {
                                                                String currentTimeSet = timeSpinner.getSelectedItem().toString();
                                                                timePosition = timeLabels.indexOf(currentTimeSet);
                                                                scheduledHour = timeValues.get(timePosition);
                                                                scheduleButton.setEnabled(false);
                                                                InputMethodManager iManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                iManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                                                                recipientName = nameField.getText().toString().trim();
                                                                recipientNumber = numberField.getText().toString().trim();
                                                                scheduledDate = dateField.getText().toString().trim();
                                                                smsText = messageField.getText().toString();
                                                                // Birthday rows store "NA" for both. loadRecord
                                                                // parses these columns only in its service branch,
                                                                // so they are not read back for a birthday.
                                                                repeatAgain = "NA";
                                                                notifyBefore = "NA";

                                                                DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
                                                                SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
                                                                SQLiteDatabase db = databaseHelper.getReadableDatabase();

                                                                try {

                                                                    // Next birthday send: the current year with the
                                                                    // entered day and month, at the chosen hour; the
                                                                    // entered year is not used. If that moment has
                                                                    // already passed, one year is added, so a birthday
                                                                    // five days ago is scheduled for next year and one
                                                                    // later this year stays in this year.
                                                                    Calendar todayCal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                                                                    todayCal.set(Calendar.DATE, dayOfMonth);
                                                                    todayCal.set(Calendar.MONTH, monthOfYear - 1);
                                                                    todayCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                                                                    todayCal.set(Calendar.MINUTE, 0);
                                                                    todayCal.set(Calendar.SECOND, 0);
                                                                    SimpleDateFormat sdfInstance = new SimpleDateFormat("EEE, d MMM yyyy hh:mm a", Locale.ENGLISH);
                                                                    String textualTime = sdfInstance.format(todayCal.getTime());
                                                                    long todaySystemTime = todayCal.getTimeInMillis();
                                                                    long currentSystemTime = System.currentTimeMillis();


                                                                    if (currentSystemTime > todaySystemTime) {
                                                                        todayCal.add(Calendar.YEAR, 1);
                                                                        String textualTime2 = sdfInstance.format(todayCal.getTime());
                                                                        statusMessage = "Scheduled on " + textualTime2;
                                                                        nextSystemTime = todayCal.getTimeInMillis();
                                                                    }
                                                                    else {
                                                                        statusMessage = "Scheduled on " + textualTime;
                                                                        nextSystemTime = todayCal.getTimeInMillis();
                                                                    }

                                                                    // Uses the same columns as saveScheduledRecord.
                                                                    // CREATED_AT is rewritten with the current time on
                                                                    // every save, and both times are stored as text.
                                                                    ContentValues datarow = new ContentValues();
                                                                    datarow.put("NAME", recipientName);
                                                                    datarow.put("NUMBER", recipientNumber);
                                                                    datarow.put("SCHEDULED_TYPE", scheduledType);
                                                                    datarow.put("SCHEDULED_DATE", scheduledDate);
                                                                    datarow.put("SMS_TEXT", smsText);
                                                                    datarow.put("REPEAT_AGAIN", repeatAgain);
                                                                    datarow.put("NOTIFY_BEFORE", notifyBefore);
                                                                    datarow.put("SCHEDULED_HOUR", scheduledHour);
                                                                    datarow.put("SEND_AS", sendAs);
                                                                    datarow.put("CREATED_AT", String.valueOf(System.currentTimeMillis()));
                                                                    datarow.put("NEXT_SYSTEM_TIME", String.valueOf(nextSystemTime));

                                                                    writableDatabase.beginTransaction();
                                                                    // Updates the loaded row by recordId inside a
                                                                    // transaction instead of inserting a new row.
                                                                    writableDatabase.update("DOBSCHEDULAR", datarow, "ID=" + recordId, null);
                                                                    writableDatabase.setTransactionSuccessful();
                                                                    writableDatabase.endTransaction();

                                                                    // Stays up until OKAY is pressed, which also clears
                                                                    // statusMessage.
                                                                    final Snackbar snackbar = Snackbar.make(rootView, statusMessage, Snackbar.LENGTH_INDEFINITE);
                                                                    snackbar.setAction("OKAY", new View.OnClickListener() {
                                                                        @Override
                                                                        public final void onClick(View view) {
                                                                            snackbar.dismiss();
                                                                            statusMessage = "";
                                                                        }
                                                                    });
                                                                    snackbar.show();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                                                                    new ErrorReporter(context, deviceId).reportError("API29_ES8_CRASH");
                                                                }
                                                                finally {
                                                                    // Schedule is enabled again and all handles are
                                                                    // closed whether the write worked or not.
                                                                    scheduleButton.setEnabled(true);
                                                                    db.close();
                                                                    writableDatabase.close();
                                                                    databaseHelper.close();
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Reached when the message contains a newline
                                                        // anywhere.
                                                        messageField.requestFocus();
                                                        Snackbar.make(rootView, " AVOID NEW LINES ..", Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    messageField.requestFocus();
                                                    Snackbar.make(rootView, " ENTER SMS 6 - 140 CHARACTERS IN SIZE", Snackbar.LENGTH_LONG).show();
                                                }
                                            }
                                            else {
                                                // The date text parsed, but neither the watcher nor
                                                // loadRecord marked it valid; a service date less
                                                // than two days ahead ends here.
                                                dateField.setEnabled(true);
                                                dateField.requestFocus();
                                                Snackbar.make(rootView, " ENTER THE DATE IN THE FUTURE..", Snackbar.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // Day, month or year is out of range, for example
                                            // month 13 or year 1900.
                                            dateField.setEnabled(true);
                                            dateField.requestFocus();
                                            Snackbar.make(rootView, " ENTER THE DATE IN FORMAT", Snackbar.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Ten characters that do not split into exactly three
                                        // parts on "/", such as a date written with dashes.
                                        dateField.setEnabled(true);
                                        dateField.requestFocus();
                                        Snackbar.make(rootView, " ENTER THE DATE IN FORMAT", Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    // The trimmed date is not exactly 10 characters, for example a
                                    // one-digit day or month without its leading zero.
                                    dateField.setEnabled(true);
                                    dateField.requestFocus();
                                    Snackbar.make(rootView, " ENTER CORRECT DATE", Snackbar.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // The number is too short or too long after trimming.
                            numberField.requestFocus();
                            Snackbar.make(rootView, " ENTER THE VALID PHONE NUMBER", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // This notice waits for OKAY, which then moves focus to the name field.
                        final Snackbar snackbar = Snackbar.make(rootView, " ENTER THE VALID NAME..", Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("OKAY", new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                snackbar.dismiss();
                                nameField.requestFocus();
                            }
                        });
                        snackbar.show();
                    }
                } catch (Exception e) {
                    // Outer catch: a parse error in the date parts, or any other failure in the
                    // checks, shows a Snackbar and sends API29_ES6_CRASH.
                    e.printStackTrace();
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    new ErrorReporter(context, deviceId).reportError("API29_ES6_CRASH");
                }
            }
        });
        // When the number field gains focus while empty, a dialog asks whether to pick a contact.
        // Answering Okay starts the phone-number picker, and onActivityResult handles its result.
        numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // offer the phone-book picker when no number is typed yet
                    try {
                        if (numberField.getText().toString().trim().length() == 0) {
                            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
                            alert.setIcon(R.drawable.splash);
                            alert.setTitle("Kind Attention :");
                            alert.setMessage("Would you like to select any contact from phone-book, Instead of typing..?");
                            alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    // ACTION_PICK with the phone content type returns a single
                                    // phone-number row, so onActivityResult can read NUMBER
                                    // straight from the returned URI.
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    // The result handler expects request code 1 for this pick.
                                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                    ScheduleEditorFragment.this.startActivityForResult(intent, 1);
                                }
                            });
                            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            alert.create().show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                        new ErrorReporter(context, deviceId).reportError("API29_ES7_CRASH");
                    }
                }
            }
        });
    }

    /**
     * Writes the service schedule that the Schedule click prepared. It must run after that click
     * has filled recipientName, notifyBefore, repeatAgain, scheduledHour, nextSystemTime and the
     * other fields, and it updates the row whose ID is recordId.
     */
    private static void saveScheduledRecord(ScheduleEditorFragment scheduleEditorFragment) {
        DatabaseHelper databaseHelper = new DatabaseHelper(scheduleEditorFragment.context, "IPDB");
        SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        try {
            ContentValues datarow = new ContentValues();
            datarow.put("NAME", scheduleEditorFragment.recipientName);
            datarow.put("NUMBER", scheduleEditorFragment.recipientNumber);
            datarow.put("SCHEDULED_TYPE", scheduleEditorFragment.scheduledType);
            datarow.put("SCHEDULED_DATE", scheduleEditorFragment.scheduledDate);
            datarow.put("SMS_TEXT", scheduleEditorFragment.smsText);
            datarow.put("REPEAT_AGAIN", scheduleEditorFragment.repeatAgain);
            datarow.put("NOTIFY_BEFORE", scheduleEditorFragment.notifyBefore);
            datarow.put("SCHEDULED_HOUR", scheduleEditorFragment.scheduledHour);
            datarow.put("SEND_AS", scheduleEditorFragment.sendAs);
            datarow.put("CREATED_AT", String.valueOf(System.currentTimeMillis()));
            datarow.put("NEXT_SYSTEM_TIME", String.valueOf(scheduleEditorFragment.nextSystemTime));

            writableDatabase.beginTransaction();
            // The transaction wraps this single update. The Snackbar below follows any update that
            // does not throw.
            writableDatabase.update("DOBSCHEDULAR", datarow, "ID=" + scheduleEditorFragment.recordId, null);
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();

            final Snackbar snackbar = Snackbar.make(scheduleEditorFragment.rootView, "Service scheduled ..", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("OKAY", new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(scheduleEditorFragment.rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(scheduleEditorFragment.context, scheduleEditorFragment.deviceId).reportError("API29_ES10_CRASH");
        } finally {
            // Enables Schedule again on success and on failure; the dialog's dismiss listener does
            // the same.
            scheduleEditorFragment.scheduleButton.setEnabled(true);
            db.close();
            writableDatabase.close();
            databaseHelper.close();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // The stored context is cleared once the fragment leaves its host, so any code that uses
        // it must run while the fragment is attached.
        context = null;
    }
}
