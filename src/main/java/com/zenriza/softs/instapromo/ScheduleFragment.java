/*
 * Collects a recipient name, phone number, date, message text, send hour and send channel, checks
 * them, and writes one row to the DOBSCHEDULAR table of the "IPDB" database. onViewCreated binds
 * the widgets, fills the hour spinner, reads the device id, seeds the SCHEDULED table when it is
 * empty and installs every listener. The listeners record choices in shared fields such as
 * scheduledType, repeatAgain, sendAs, dateValid and the selection flags, and the schedule button
 * reads only those fields. A birthday row is stored at once with its next send time, while a
 * service schedule first shows its reminder dates in a confirmation dialog and is stored only on
 * confirm. resetForm returns widgets and fields to the start state after each save, cancel or
 * failure in the save paths.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
 * The framework calls onAttach, then onCreate, onCreateView and onViewCreated, so context and
 * rootView are set before any widget lookup or listener runs. All form state lives in instance
 * fields shared by the listeners, so the order in which the user touches the widgets decides which
 * values the schedule button finds.
 */
public final class ScheduleFragment extends androidx.fragment.app.Fragment {
    /**
     * Host context from onAttach, used for the database helper, system services, dialogs and error
     * reports; onDetach sets it to null, so the listeners assume the fragment is still attached
     * when they run.
     */
    Context context;
    /**
     * Form values kept as strings. "UNKNOWN" marks deviceId, sendAs, scheduledType and
     * scheduledHour as unset, and the button compares them with contentEquals. repeatAgain holds
     * "0", "3", "6", "9" or "12" for a service and "NA" for a birthday; notifyBefore holds
     * slash-terminated day counts such as "7/30/" for a service, or "NA".
     */
    String deviceId, number, name, scheduledDate, scheduledType,
            smsText, repeatAgain, notifyBefore, sendAs, scheduledHour;
    /**
     * Checked on save to be longer than four characters and to contain a space.
     */
    EditText nameField;
    private EditText numberField, dateField, messageField;
    private TextView dateLabel, smsLabel;
    private RadioGroup scheduleRadioGroup, repeatingRadioGroup, sendAsRadioGroup;
    private RadioButton singleTimeRadio, threeMonthsRadio,
            sixMonthsRadio, nineMonthsRadio, twelveMonthsRadio;
    private CheckBox checkOne, checkSeven, checkFifteen, checkThirty;
    /**
     * Set to true by the repeat listener and never set back to false there; only resetForm clears
     * them, so once any repeat choice is made the button sees a selection until the next reset.
     */
    private boolean singleTimeSelected, threeMonthsSelected, sixMonthsSelected, nineMonthsSelected, twelveMonthsSelected;
    /**
     * Mirrors of the four reminder boxes, kept by the click listeners and cleared by resetForm and
     * by the monthly repeat choices.
     */
    private boolean checkOneChecked, checkSevenChecked, checkFifteenChecked, checkThirtyChecked;
    private Spinner timeSpinner;
    /**
     * Parallel lists: the label at index i maps to the two-digit hour at index i, so both must
     * keep the same length and order. For example index 4 is the "On 09 Hours" label and maps to
     * "09".
     */
    private List<String> timeLabels, timeValues;
    /**
     * Written only by the date watcher and reset to false by resetForm; the button refuses a date
     * while it is false.
     */
    private boolean dateValid;
    /**
     * Epoch milliseconds of the next send, stored as the NEXT_SYSTEM_TIME column.
     */
    long nextSystemTime;
    private Button scheduleButton;
    /**
     * Text shown in the service confirmation dialog or the birthday snackbar; rebuilt on each save
     * and emptied by resetForm.
     */
    String scheduleSummary = "";
    /**
     * Parsed from the date field by the watcher and again by the button; month is 1-based (1 to
     * 12), so month-1 is passed to Calendar.MONTH.
     */
    private int day, month, year;
    /**
     * Replaced in onViewCreated with "- " followed by the first '#'-separated token of the license
     * status.
     */
    private String signature = "- BY UNKNOWN";
    /**
     * The inflated layout from onCreateView; every findViewById and Snackbar in this class uses
     * it.
     */
    View rootView;

    /**
     * Called from the finally blocks and dialog handlers of both save paths and from the service
     * path's catch, so the form always returns to its start state and the button is enabled again
     * after a save attempt that got past validation.
     */
    final void resetForm() {
        nameField.setText("");
        numberField.setText("");
        // clearCheck notifies each group's listener with id -1, which falls to the default
        // branches and changes no field, so the related fields are reset by hand below.
        scheduleRadioGroup.clearCheck();
        repeatingRadioGroup.clearCheck();
        sendAsRadioGroup.clearCheck();
        // This fires the date watcher; an empty field is not ten characters long, so the watcher
        // returns without touching dateValid, which is set to false further down.
        dateField.setText("");
        messageField.setText("");
        checkOne.setChecked(false);
        checkSeven.setChecked(false);
        checkFifteen.setChecked(false);
        checkThirty.setChecked(false);
        // The spinner ends on index 4 ("09"), set further down, because the later setSelection
        // wins.
        timeSpinner.setSelection(0);
        scheduleButton.setEnabled(true);
        nameField.requestFocus();
        // Needed because the send-as listener ignores the -1 that clearCheck passes it.
        sendAs = "UNKNOWN";
        // The service path appends to notifyBefore with +=, so without emptying it the day lists
        // of two saves would join, for example "7/" then "7/1/".
        repeatAgain = "";
        notifyBefore = "";
        // nor may an earlier schedule's reminder time carry over
        nextSystemTime = 0;
        // Repeat choices and reminder boxes stay disabled until a service type and a date at least
        // two days ahead are entered again.
        singleTimeRadio.setEnabled(false);
        threeMonthsRadio.setEnabled(false);
        sixMonthsRadio.setEnabled(false);
        nineMonthsRadio.setEnabled(false);
        twelveMonthsRadio.setEnabled(false);
        checkOne.setEnabled(false);
        checkSeven.setEnabled(false);
        checkFifteen.setEnabled(false);
        checkThirty.setEnabled(false);
        // setChecked and clearCheck do not touch these flags, so they are cleared here together
        // with the widgets.
        dateValid = false;
        threeMonthsSelected = sixMonthsSelected = false;
        nineMonthsSelected = twelveMonthsSelected = false;
        singleTimeSelected = false;
        checkOneChecked = checkSevenChecked = false;
        checkFifteenChecked = checkThirtyChecked = false;
        // Index 4 is the "09" hour, the same default as in onViewCreated.
        timeSpinner.setSelection(4);
        // The birthday path prepends this field to its summary, so it must be empty before the
        // next save.
        scheduleSummary = "";
        // Labels go back to the neutral text used before a type is chosen.
        dateLabel.setText("Birth date / Service Date :");
        smsLabel.setText("SMS goes here :");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container; the
        // view is kept in rootView for widget lookups and Snackbars.
        rootView = inflater.inflate(R.layout.schedule_sms, container, false);
        return rootView;
    }

    // Receives the phone number picked from the contacts (request code 1).
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only request code 1, the contact picker started from the number field's focus dialog, is
        // handled; other codes are ignored.
        if (reqCode == 1) {
            if (resCode == Activity.RESULT_OK) {
                // The URI points to the picked phone row, which is why a projection with only the
                // NUMBER column is enough.
                Uri contactData = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                if (contactData != null) {
                    Cursor cursor = context.getContentResolver().query(contactData, projection, null, null, null);
                    // moveToFirst is false for an empty result, so an empty cursor shows the same
                    // message as a failed query.
                    if (cursor != null && cursor.moveToFirst()) {
                        int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String phone = cursor.getString(numberColumn);
                        // Dashes, spaces and parentheses are stripped so the button's length check
                        // counts digits: "(012) 345-6789" becomes "0123456789", ten characters,
                        // which passes the 10 to 15 range. A leading plus sign is kept and counts
                        // toward the length.
                        phone = phone.replace("-", "");
                        phone = phone.replace(" ", "");
                        phone = phone.replace("(", "");
                        phone = phone.replace(")", "");
                        numberField.setText(phone);
                    } else {
                        Snackbar.make(rootView, " UNABLE TO SELECT CONTACT ..", Snackbar.LENGTH_LONG).show();
                    }
                    // The cursor is closed whether or not a row was read.
                    if (cursor != null) cursor.close();
                }
            }
            // Runs when the picker is backed out of without a choice, so the user sees why the
            // field is still empty.
            if (resCode == Activity.RESULT_CANCELED) {
                Snackbar.make(rootView, " CONTACT NOT SELECTED ..", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the database helper, system services, dialogs and the error reports the
        // listeners create.
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is the same view onCreateView returned, so these lookups find the inflated
        // widgets.
        nameField = rootView.findViewById(R.id.NameField);
        numberField = rootView.findViewById(R.id.NumberField);
        dateLabel = rootView.findViewById(R.id.BirthHeading);
        smsLabel = rootView.findViewById(R.id.SMSHeading);
        dateField = rootView.findViewById(R.id.BirthField);
        messageField = rootView.findViewById(R.id.MessageField);
        checkOne = rootView.findViewById(R.id.CheckboxOne);
        checkSeven = rootView.findViewById(R.id.CheckboxSeven);
        checkFifteen = rootView.findViewById(R.id.CheckboxFifteen);
        checkThirty = rootView.findViewById(R.id.CheckboxThirty);
        scheduleRadioGroup = rootView.findViewById(R.id.ScheduleRadioGroup);
        singleTimeRadio = rootView.findViewById(R.id.SingleTime);
        threeMonthsRadio = rootView.findViewById(R.id.ThreeMonths);
        sixMonthsRadio = rootView.findViewById(R.id.SixMonths);
        nineMonthsRadio = rootView.findViewById(R.id.NineMonths);
        twelveMonthsRadio = rootView.findViewById(R.id.TwelveMonths);
        repeatingRadioGroup = rootView.findViewById(R.id.RepeatingRadioGroup);
        timeSpinner = rootView.findViewById(R.id.TimeSpinner);
        sendAsRadioGroup = rootView.findViewById(R.id.TheWayRadioGroup);
        scheduleButton = rootView.findViewById(R.id.Schedule);

        // The date field and every repeat and reminder control start disabled; the type listener
        // turns them on after a type is chosen.
        dateField.setEnabled(false);
        checkOne.setEnabled(false);
        checkSeven.setEnabled(false);
        checkFifteen.setEnabled(false);
        checkThirty.setEnabled(false);
        singleTimeRadio.setEnabled(false);
        threeMonthsRadio.setEnabled(false);
        sixMonthsRadio.setEnabled(false);
        nineMonthsRadio.setEnabled(false);
        twelveMonthsRadio.setEnabled(false);

        // Initializing the time spinner..
        String[] timeLabelsArray = {"Select SMS Time...",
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
                "On 00 Hours { 12 AM in Mid-Night }"};
        // The list passed to the adapter is also searched by indexOf when saving, so it must hold
        // exactly the labels the spinner shows.
        timeLabels = new ArrayList<>(Arrays.asList(timeLabelsArray));
        // "UNKNOWN" pairs with the prompt label at index 0; the button rejects the prompt label
        // before the lookup, so this value is never parsed as an hour.
        String[] timeValuesArray = {"UNKNOWN",
                "03", "04", "05",
                "09", "10", "11",
                "12", "15", "16",
                "17", "20", "21",
                "22", "00"};
        timeValues = new ArrayList<>(Arrays.asList(timeValuesArray));
        // The adapter shows timeLabels in the spinner's default item and drop-down layouts.
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, timeLabels);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);
        // Preselects index 4, the "09" hour.
        timeSpinner.setSelection(4);

        // "UNKNOWN" is the unset marker the button and error reports rely on; deviceId keeps it
        // when the phone-state permission is missing.
        deviceId = "UNKNOWN";
        sendAs = "UNKNOWN";
        scheduledType = "UNKNOWN";
        scheduledHour = "UNKNOWN";
        dateValid = false;

        threeMonthsSelected = sixMonthsSelected = false;
        nineMonthsSelected = twelveMonthsSelected = false;
        singleTimeSelected = false;
        checkOneChecked = checkSevenChecked = false;
        checkFifteenChecked = checkThirtyChecked = false;

        // Runs after every edit but acts only once the trimmed text is exactly ten characters. For
        // a service it needs the date at least two days after today and then enables the repeat
        // choices and reminder boxes; for a birthday any in-range date is accepted. A partial date
        // leaves dateValid at its last value.
        TextWatcher dateWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String currentDate = dateField.getText().toString().trim();
                try {
                    int strLength = dateField.getText().toString().trim().length();
                    // Parsing with "dd/MM/yyyy" in the default, lenient mode accepts values such
                    // as a day past the end of its month by rolling into the next month.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    if (strLength == 10) {
                        String dmyStr = dateField.getText().toString().trim();
                        // A ten-character string with other separators splits into fewer than
                        // three parts and is skipped; three parts that are not numbers, such as
                        // "aa/bb/cccc", throw NumberFormatException, which the catch below
                        // reports.
                        String[] dmyArr = dmyStr.split("/");
                        if (dmyArr.length == 3) {
                            day = Integer.parseInt(dmyArr[0]);
                            month = Integer.parseInt(dmyArr[1]);
                            year = Integer.parseInt(dmyArr[2]);
                            // Only broad ranges are checked, not month lengths, so day 31 passes
                            // for any month here; the lenient parse then rolls such a day into the
                            // next month.
                            if ((day > 0 && day < 32) && (month > 0 && month < 13) && (year > 1900)) {
                                if (scheduledType.contentEquals("SERVICE")) {
                                    // Today is formatted and parsed back so both dates fall at
                                    // midnight and the gap counts whole days.
                                    String currentDateString = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                                    Date presentDate = sdf.parse(currentDateString);
                                    Date futureDate = sdf.parse(currentDate);
                                    // A past date gives a negative gap and is refused as a near
                                    // one is. Both dates are parsed from "dd/MM/yyyy", so they
                                    // fall on the same time of day.
                                    long diff = futureDate.getTime() - presentDate.getTime();
                                    // Integer division drops partial days: a gap of three days
                                    // gives 3 and is accepted, while tomorrow gives 1 and today
                                    // gives 0, both refused.
                                    long days = diff / ((1000 * 60 * 60 * 24));
                                    // Refused dates turn every repeat and reminder control off and
                                    // mark the date invalid, so the button shows the future-date
                                    // message.
                                    if (days < 2) {
                                        singleTimeRadio.setEnabled(false);
                                        threeMonthsRadio.setEnabled(false);
                                        sixMonthsRadio.setEnabled(false);
                                        nineMonthsRadio.setEnabled(false);
                                        twelveMonthsRadio.setEnabled(false);
                                        checkOne.setEnabled(false);
                                        checkSeven.setEnabled(false);
                                        checkFifteen.setEnabled(false);
                                        checkThirty.setEnabled(false);
                                        dateValid = false;
                                    } else {
                                        singleTimeRadio.setEnabled(true);
                                        threeMonthsRadio.setEnabled(true);
                                        sixMonthsRadio.setEnabled(true);
                                        nineMonthsRadio.setEnabled(true);
                                        twelveMonthsRadio.setEnabled(true);
                                        // Checking this radio button fires the repeat group's
                                        // listener with the SingleTime id, which sets
                                        // singleTimeSelected and repeatAgain to "0"; a valid
                                        // service date therefore always arrives with a repeat
                                        // choice.
                                        singleTimeRadio.setChecked(true);
                                        checkOne.setEnabled(true);
                                        checkSeven.setEnabled(true);
                                        checkFifteen.setEnabled(true);
                                        checkThirty.setEnabled(true);
                                        dateValid = true;
                                    }
                                } else {
                                    // A birthday date needs only the range check; the button later
                                    // works out the next occurrence.
                                    dateValid = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    ErrorReporter reporter = new ErrorReporter(context, deviceId);
                    reporter.reportError("API29_SCS2_CRASH");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // Attached after scheduledType is set to "UNKNOWN", so the watcher's contentEquals call
        // never sees a null type.
        dateField.addTextChangedListener(dateWatcher);

        try {
            // Keeps the soft keyboard hidden when the form opens.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Below API 23 the single-id getDeviceId is used; from API 23 the per-slot form is
            // called for slots 1 and 2 and joined with "#". Both need READ_PHONE_STATE to be
            // granted, and without it deviceId stays "UNKNOWN".
            if (Build.VERSION.SDK_INT < 23) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tManager.getDeviceId(1) + "#" + tManager.getDeviceId(2);
                }
            }

            // Each box mirrors its state into a flag on click, and the save path reads only the
            // flags. Calls to setChecked(false) do not update these flags, so resetForm and the
            // monthly repeat choices clear them.
            checkOne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkOneChecked = ((CheckBox) view).isChecked();
                }
            });
            checkSeven.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkSevenChecked = ((CheckBox) view).isChecked();
                }
            });
            checkFifteen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkFifteenChecked = ((CheckBox) view).isChecked();
                }
            });
            checkThirty.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkThirtyChecked = ((CheckBox) view).isChecked();
                }
            });

            // The license status is split on "#", and its first part becomes the signature with a
            // "- " prefix.
            LicenseChecker2 checker2 = new LicenseChecker2(context, deviceId);
            String result = checker2.getLicenseStatus();
            String[] assets = result.split("#");
            signature = "- " + assets[0];

        } catch (Exception e) {
            Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            ErrorReporter reporter = new ErrorReporter(context, deviceId);
            reporter.reportError("API29_SCS1_CRASH");
        }

        // Opens the database so the SCHEDULED table holds a row; when it is empty one row with
        // both counters at "0" and today's date is inserted, and later openings only log.
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        SQLiteDatabase rdb = databaseHelper.getReadableDatabase();
        try {
            // queryNumEntries counts all rows in SCHEDULED, so the insert runs only while the
            // count is 0.
            long scheduledEntries = DatabaseUtils.queryNumEntries(rdb, "SCHEDULED");
            if (scheduledEntries == 0) {
                String todayDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                ContentValues values = new ContentValues();
                // ID is left null so the table's definition supplies it.
                values.putNull("ID");
                values.put("BIRTHDAYS", "0");
                values.put("SERVICES", "0");
                values.put("TODAY", todayDate);
                // setTransactionSuccessful before endTransaction commits the insert; if insert
                // throws, control jumps to the catch and endTransaction is not reached here.
                db.beginTransaction();
                db.insert("SCHEDULED", null, values);
                db.setTransactionSuccessful();
                db.endTransaction();

            } else {
                Log.d("ST : ", "SRP... \n");
            }
        } catch (Exception e) {
            Snackbar.make(rootView, " CRASH PREVENTED 7..", Snackbar.LENGTH_LONG).show();
            ErrorReporter reporter = new ErrorReporter(context, deviceId);
            reporter.reportError("API29_SCS7_CRASH");
        } finally {
            // The finally block closes both handles and the helper whether or not the seed insert
            // ran.
            rdb.close();
            db.close();
            databaseHelper.close();
        }

        // Fixes scheduledType, clears the date and message, and swaps hints and labels for the
        // chosen type. Birthday turns all repeat and reminder controls off; service turns them on
        // at once, and the date watcher can turn them off again for a near date.
        scheduleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rgp, int checkedId) {
                Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                // The service hint shows today plus two months in "dd/MM/yyyy", for example a day
                // 10 today gives day 10 two months later; it is only a hint and is never saved.
                currentCalendar.add(Calendar.MONTH, 2);
                String techDateFormat = "dd/MM/yyyy";
                SimpleDateFormat techSdf = new SimpleDateFormat(techDateFormat, Locale.getDefault());
                String formattedDate = techSdf.format(currentCalendar.getTime());

                try {
                    switch (checkedId) {
                        case R.id.BirthType:
                            scheduledType = "BIRTHDAY";
                            // Clearing the field fires the watcher, which sees an empty string and
                            // returns at once.
                            dateField.setText("");
                            dateField.setHint("02/08/1985");
                            dateField.setEnabled(true);
                            messageField.setText("");
                            messageField.setHint("Happy Birthday Dear Friend..!!");
                            dateLabel.setText("Birth date in past :");
                            smsLabel.setText("Birthday SMS :");
                            // Any day list from an earlier choice is dropped, so the service save
                            // starts appending from an empty string.
                            notifyBefore = "";
                            singleTimeRadio.setEnabled(false);
                            threeMonthsRadio.setEnabled(false);
                            sixMonthsRadio.setEnabled(false);
                            nineMonthsRadio.setEnabled(false);
                            twelveMonthsRadio.setEnabled(false);
                            checkOne.setEnabled(false);
                            checkSeven.setEnabled(false);
                            checkFifteen.setEnabled(false);
                            checkThirty.setEnabled(false);
                            break;
                        case R.id.ServiceType:
                            scheduledType = "SERVICE";
                            dateField.setText("");
                            dateField.setHint(formattedDate);
                            dateField.setEnabled(true);
                            messageField.setText("");
                            messageField.setHint("Your Car is awaiting for getting Serviced..!!");
                            dateLabel.setText("Service Date upcoming :");
                            smsLabel.setText("Service SMS :");
                            notifyBefore = "";
                            singleTimeRadio.setEnabled(true);
                            threeMonthsRadio.setEnabled(true);
                            sixMonthsRadio.setEnabled(true);
                            nineMonthsRadio.setEnabled(true);
                            twelveMonthsRadio.setEnabled(true);
                            checkOne.setEnabled(true);
                            checkSeven.setEnabled(true);
                            checkFifteen.setEnabled(true);
                            checkThirty.setEnabled(true);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    ErrorReporter reporter = new ErrorReporter(context, deviceId);
                    reporter.reportError("API29_SCS3_CRASH");
                }
            }
        });//scheduleRadioGroup..

        // Records the repeat interval in repeatAgain and relabels the four reminder boxes. The
        // monthly choices also uncheck the boxes and clear their flags, so reminders picked for
        // another interval are not kept; Single Time leaves the boxes and flags as they are.
        repeatingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rgp, int checkedId) {
                // Used only in the box labels, such as "7 Days Before Every 6 Months".
                String repeatPeriod = "";
                try {
                    switch (checkedId) {
                        case R.id.SingleTime:
                            singleTimeSelected = true;
                            // "0" tells the button to show "N/A" for the next service instead of
                            // adding months.
                            repeatAgain = "0";
                            checkOne.setText("1 Day Before Service Date");
                            checkSeven.setText("7 Days Before Service Date");
                            checkFifteen.setText("15 Days Before Service Date");
                            checkThirty.setText("30 Days Before Service Date");
                            break;
                        case R.id.ThreeMonths:
                            threeMonthsSelected = true;
                            repeatPeriod = "3 Months";
                            // The button parses this string and adds it with Calendar.MONTH to get
                            // the next service date.
                            repeatAgain = "3";
                            // setChecked(false) fires no click listener, so the flags are
                            // cleared here with the boxes.
                            checkOneChecked = checkSevenChecked = checkFifteenChecked = checkThirtyChecked = false;
                            checkOne.setChecked(false);
                            checkOne.setEnabled(true);
                            checkOne.setText("1 Day Before Every " + repeatPeriod);
                            checkSeven.setChecked(false);
                            checkSeven.setEnabled(true);
                            checkSeven.setText("7 Days Before Every " + repeatPeriod);
                            checkFifteen.setChecked(false);
                            checkFifteen.setEnabled(true);
                            checkFifteen.setText("15 Days Before Every " + repeatPeriod);
                            checkThirty.setChecked(false);
                            checkThirty.setEnabled(true);
                            checkThirty.setText("30 Days Before Every " + repeatPeriod);
                            break;
                        case R.id.SixMonths:
                            // Same as the three-month case with a six-month interval.
                            sixMonthsSelected = true;
                            repeatPeriod = "6 Months";
                            repeatAgain = "6";
                            checkOneChecked = checkSevenChecked = checkFifteenChecked = checkThirtyChecked = false;
                            checkOne.setChecked(false);
                            checkOne.setEnabled(true);
                            checkOne.setText("1 Day Before Every " + repeatPeriod);
                            checkSeven.setChecked(false);
                            checkSeven.setEnabled(true);
                            checkSeven.setText("7 Days Before Every " + repeatPeriod);
                            checkFifteen.setChecked(false);
                            checkFifteen.setEnabled(true);
                            checkFifteen.setText("15 Days Before Every " + repeatPeriod);
                            checkThirty.setChecked(false);
                            checkThirty.setEnabled(true);
                            checkThirty.setText("30 Days Before Every " + repeatPeriod);
                            break;
                        case R.id.NineMonths:
                            // Same as the three-month case with a nine-month interval.
                            nineMonthsSelected = true;
                            repeatPeriod = "9 Months";
                            repeatAgain = "9";
                            checkOneChecked = checkSevenChecked = checkFifteenChecked = checkThirtyChecked = false;
                            checkOne.setChecked(false);
                            checkOne.setEnabled(true);
                            checkOne.setText("1 Day Before Every " + repeatPeriod);
                            checkSeven.setChecked(false);
                            checkSeven.setEnabled(true);
                            checkSeven.setText("7 Days Before Every " + repeatPeriod);
                            checkFifteen.setChecked(false);
                            checkFifteen.setEnabled(true);
                            checkFifteen.setText("15 Days Before Every " + repeatPeriod);
                            checkThirty.setChecked(false);
                            checkThirty.setEnabled(true);
                            checkThirty.setText("30 Days Before Every " + repeatPeriod);
                            break;
                        case R.id.TwelveMonths:
                            // Same as the three-month case with a twelve-month interval.
                            twelveMonthsSelected = true;
                            repeatPeriod = "12 Months";
                            repeatAgain = "12";
                            checkOneChecked = checkSevenChecked = checkFifteenChecked = checkThirtyChecked = false;
                            checkOne.setChecked(false);
                            checkOne.setEnabled(true);
                            checkOne.setText("1 Day Before Every " + repeatPeriod);
                            checkSeven.setChecked(false);
                            checkSeven.setEnabled(true);
                            checkSeven.setText("7 Days Before Every " + repeatPeriod);
                            checkFifteen.setChecked(false);
                            checkFifteen.setEnabled(true);
                            checkFifteen.setText("15 Days Before Every " + repeatPeriod);
                            checkThirty.setChecked(false);
                            checkThirty.setEnabled(true);
                            checkThirty.setText("30 Days Before Every " + repeatPeriod);
                            break;
                        // clearCheck from resetForm arrives here with -1 and changes nothing.
                        default:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    ErrorReporter reporter = new ErrorReporter(context, deviceId);
                    reporter.reportError("API29_SCS4_CRASH");
                }
            }
        });

        // Maps the chosen radio to "SMS" or "WHATSAPP"; the -1 from clearCheck leaves sendAs
        // alone, so resetForm sets "UNKNOWN" itself.
        sendAsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rgp, int checkedId) {
                switch (checkedId) {
                    case R.id.AsSMS:
                        sendAs = "SMS";
                        break;
                    case R.id.AsWhatsApp:
                        sendAs = "WHATSAPP";
                        break;
                    default:
                        break;
                }
            }
        });

        // Checks run in a fixed order: name, number, type, date length, date parts, ranges,
        // dateValid, message length, newlines, then the type-specific checks. The first failure
        // shows a Snackbar, usually focuses the field and stops, so later fields are not looked
        // at.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The name must be longer than four characters and contain a space: "ab cd"
                    // passes, while "abcd" and "abcdef" fail.
                    if (nameField.getText().toString().length() > 4 && nameField.getText().toString().contains(" ")) {
                        // The trimmed number must be 10 to 15 characters long; digits are not
                        // checked, only length.
                        if (numberField.getText().toString().trim().length() > 9 && numberField.getText().toString().trim().length() < 16) {

                            // scheduledType stays "UNKNOWN" until a type radio is chosen.
                            if (scheduledType.contentEquals("UNKNOWN")) {
                                scheduleRadioGroup.requestFocus();
                                Snackbar.make(rootView, " SELECT SMS RELATED TO", Snackbar.LENGTH_LONG).show();
                            } else {

                                // The date is parsed again because day, month and year must match
                                // the text at the moment of saving.
                                if (dateField.getText().toString().trim().length() == 10) {
                                    String dmyStr = dateField.getText().toString().trim();
                                    String[] dmyArr = dmyStr.split("/");
                                    if (dmyArr.length == 3) {
                                        day = Integer.parseInt(dmyArr[0]);
                                        month = Integer.parseInt(dmyArr[1]);
                                        year = Integer.parseInt(dmyArr[2]);
                                        if ((day > 0 && day < 32) && (month > 0 && month < 13) && (year > 1900)) {
                                            // dateValid comes from the watcher; for a service it
                                            // is true only when the date is at least two days
                                            // ahead.
                                            if (dateValid) {

                                                // The trimmed message must be 6 to 139 characters: a
                                                // 139-character message passes and 140 is refused.
                                                if (messageField.getText().toString().trim().length() < 6 ||
                                                        messageField.getText().toString().trim().length() >= 140) {
                                                    messageField.requestFocus();
                                                    Snackbar.make(rootView, " ENTER SMS 6 - 140 CHARACTERS IN SIZE",
                                                            Snackbar.LENGTH_LONG).show();
                                                } else if (messageField.getText().toString().contains("\n")) {
                                                    messageField.requestFocus();
                                                    Snackbar.make(rootView, " AVOID NEW LINES ..", Snackbar.LENGTH_LONG).show();
                                                } else {
                                                    // Repeating Dates of SERVICE or ONE-TIME dates..
                                                    if (scheduledType.contentEquals("SERVICE")) {

                                                        // These flags are set to true by the repeat listener
                                                        // and cleared by resetForm.
                                                        if (!singleTimeSelected && !threeMonthsSelected && !sixMonthsSelected &&
                                                                !nineMonthsSelected && !twelveMonthsSelected) {
                                                            Snackbar.make(rootView, " SELECT IF REPEATING OR NOT ..", Snackbar.LENGTH_LONG).show();
                                                        } else {
                                                            // At least one reminder flag must be set; the flags,
                                                            // not the boxes, are read.
                                                            if (!checkOneChecked && !checkSevenChecked &&
                                                                    !checkFifteenChecked && !checkThirtyChecked) {
                                                                Snackbar.make(rootView, " SELECT AT LEAST ONE CHECK BOX", Snackbar.LENGTH_LONG).show();
                                                            } else if (timeSpinner.getSelectedItem().toString().contentEquals("Select SMS Time...")) {
                                                                Snackbar.make(rootView, " SELECT THE TIME ..", Snackbar.LENGTH_LONG).show();
                                                            } else if (sendAs.contentEquals("UNKNOWN")) {
                                                                Snackbar.make(rootView, " SELECT SEND SMS AS ..", Snackbar.LENGTH_LONG).show();
                                                            } else {
                                                                // Label to index to hour: the "On 15 Hours" label at
                                                                // index 8 gives "15", which is later parsed as the
                                                                // hour of day.
                                                                String actualLabel = timeSpinner.getSelectedItem().toString();
                                                                int indexOfLabel = timeLabels.indexOf(actualLabel);
                                                                scheduledHour = timeValues.get(indexOfLabel);
                                                                // The button stays disabled until resetForm, so a
                                                                // second tap cannot open a second dialog.
                                                                scheduleButton.setEnabled(false);
                                                                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                                                                try {
                                                                    name = nameField.getText().toString().trim();
                                                                    number = numberField.getText().toString().trim();
                                                                    scheduledDate = dateField.getText().toString().trim();
                                                                    // The message is stored untrimmed; only its trimmed
                                                                    // length was checked.
                                                                    smsText = messageField.getText().toString();
                                                                    // English locale keeps the day and month names in
                                                                    // the summary in English whatever the device
                                                                    // language.
                                                                    String dateFormat = "EEE, d MMM yyyy hh:mm a";
                                                                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                                                                    // Days are appended in the fixed order 1, 7, 15, 30;
                                                                    // checking 7 and 30 gives "7/30/".
                                                                    if (checkOneChecked) {
                                                                        notifyBefore += "1/";
                                                                    }
                                                                    if (checkSevenChecked) {
                                                                        notifyBefore += "7/";
                                                                    }
                                                                    if (checkFifteenChecked) {
                                                                        notifyBefore += "15/";
                                                                    }
                                                                    if (checkThirtyChecked) {
                                                                        notifyBefore += "30/";
                                                                    }
                                                                    scheduleSummary = "The messages will be sent on below valid dates :\n";
                                                                    int amount;
                                                                    // The service date at the chosen hour; minute and
                                                                    // second are zeroed, while milliseconds keep the
                                                                    // value from getInstance.
                                                                    Calendar myCalendar = Calendar.getInstance();

                                                                    myCalendar.set(Calendar.YEAR, year);
                                                                    myCalendar.set(Calendar.DAY_OF_MONTH, day);
                                                                    myCalendar.set(Calendar.MONTH, month-1);
                                                                    myCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                                                                    myCalendar.set(Calendar.MINUTE, 0);
                                                                    myCalendar.set(Calendar.SECOND, 0);

                                                                    // String.split drops the trailing empty part, so
                                                                    // "7/30/" gives ["7", "30"].
                                                                    String[] notificationDates = notifyBefore.split("/");
                                                                    boolean validNotificationFound = false;
                                                                    for (int i = 0; i < notificationDates.length; i++) {
                                                                        amount = Integer.valueOf(notificationDates[i]);
                                                                        int daysSize = -amount;
                                                                        // A fresh calendar per reminder keeps myCalendar
                                                                        // unchanged for the next-service step below.
                                                                        Calendar tempCalendar = Calendar.getInstance();
                                                                        tempCalendar.set(Calendar.YEAR, year);
                                                                        tempCalendar.set(Calendar.DAY_OF_MONTH, day);
                                                                        tempCalendar.set(Calendar.MONTH, month-1);
                                                                        tempCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                                                                        tempCalendar.set(Calendar.MINUTE, 0);
                                                                        tempCalendar.set(Calendar.SECOND, 0);
                                                                        // Adding a negative count of days crosses month and
                                                                        // year edges: day 5 minus 7 lands near the end of
                                                                        // the previous month.
                                                                        tempCalendar.add(Calendar.DATE, daysSize);
                                                                        String currentNotifyDate = sdf.format(tempCalendar.getTime());
                                                                        long currentNotifyMillis = tempCalendar.getTimeInMillis();
                                                                        // Reminders already in the past are left out of the
                                                                        // summary; if none remain, only the next-service
                                                                        // lines follow the heading.
                                                                        if (currentNotifyMillis > System.currentTimeMillis()) {
                                                                            if (!validNotificationFound) {
                                                                                // The first future reminder in the 1, 7, 15, 30
                                                                                // order is stored, which is the one closest to the
                                                                                // service date, not the earliest. If none are in the
                                                                                // future, nextSystemTime stays 0 from resetForm, and
                                                                                // the reminder goes out at the next pass.
                                                                                nextSystemTime = currentNotifyMillis;
                                                                                validNotificationFound = true;
                                                                            }
                                                                            scheduleSummary += currentNotifyDate + "\n";
                                                                        }
                                                                    }
                                                                    // "0" comes from Single Time, so no next service or
                                                                    // repeat is shown.
                                                                    if (repeatAgain.contentEquals("0")) {
                                                                        scheduleSummary += "Next Service :\nN/A \n"
                                                                                + "Repeat :\nN/A";
                                                                    } else {
                                                                        // Calendar clamps the day to the target month: day
                                                                        // 31 plus three months landing in a 30-day month
                                                                        // gives day 30.
                                                                        myCalendar.add(Calendar.MONTH, Integer.parseInt(repeatAgain));
                                                                        String nextServiceDate = sdf.format(myCalendar.getTime());
                                                                        scheduleSummary += "Next Service :\n" + nextServiceDate + "\n"
                                                                                + "Repeat :\nOn Every " + repeatAgain + "Months";
                                                                    }
                                                                    // The row is written only from the positive button;
                                                                    // the negative button and a cancel both only reset
                                                                    // the form.
                                                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                                                                    builder.setIcon(R.drawable.splash);
                                                                    builder.setTitle("Kind Attention :");
                                                                    builder.setMessage(scheduleSummary);
                                                                    builder.setPositiveButton("Schedule", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            // A fresh helper is opened for this insert and
                                                                            // closed in the finally block.
                                                                            DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
                                                                            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                                                                            SQLiteDatabase rdb = databaseHelper.getReadableDatabase();
                                                                            try {
                                                                                ContentValues values = new ContentValues();
                                                                                values.putNull("ID");
                                                                                values.put("NAME", name);
                                                                                values.put("NUMBER", number);
                                                                                values.put("SCHEDULED_TYPE", scheduledType);
                                                                                values.put("SCHEDULED_DATE", scheduledDate);
                                                                                values.put("SMS_TEXT", smsText);
                                                                                values.put("REPEAT_AGAIN", repeatAgain);
                                                                                // The day list built above, such as "1/15/", is
                                                                                // stored as text for whatever reads DOBSCHEDULAR.
                                                                                values.put("NOTIFY_BEFORE", notifyBefore);
                                                                                values.put("SCHEDULED_HOUR", scheduledHour);
                                                                                values.put("SEND_AS", sendAs);
                                                                                // CREATED_AT and NEXT_SYSTEM_TIME are epoch
                                                                                // milliseconds stored as decimal strings.
                                                                                long currentMillis = System.currentTimeMillis();
                                                                                values.put("CREATED_AT", String.valueOf(currentMillis));
                                                                                values.put("NEXT_SYSTEM_TIME", String.valueOf(nextSystemTime));
                                                                                db.beginTransaction();
                                                                                db.insert("DOBSCHEDULAR", null, values);
                                                                                db.setTransactionSuccessful();
                                                                                db.endTransaction();
                                                                                // An indefinite Snackbar stays until OKAY is tapped.
                                                                                final Snackbar snackbar = Snackbar.make(rootView, "Service scheduled ..", Snackbar.LENGTH_INDEFINITE);
                                                                                snackbar.setAction("OKAY", new View.OnClickListener() {
                                                                                    public void onClick(View view) {
                                                                                        snackbar.dismiss();
                                                                                    }
                                                                                });
                                                                                snackbar.show();

                                                                            } catch (Exception e) {
                                                                                Snackbar.make(rootView, " CRASH PREVENTED ..",
                                                                                        Snackbar.LENGTH_LONG).show();
                                                                                ErrorReporter reporter = new ErrorReporter(context, deviceId);
                                                                                reporter.reportError("API29_SCS10_CRASH");
                                                                            } finally {
                                                                                rdb.close();
                                                                                db.close();
                                                                                databaseHelper.close();
                                                                                // resetForm runs after a successful or failed
                                                                                // insert, which also re-enables the schedule button.
                                                                                resetForm();
                                                                            }
                                                                        }
                                                                    });
                                                                    // Cancel drops everything collected so far; the user
                                                                    // must fill the form in again.
                                                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            resetForm();
                                                                        }
                                                                    });
                                                                    // back or a tap outside cancels as the button does
                                                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                        public void onCancel(DialogInterface dialog) {
                                                                            resetForm();
                                                                        }
                                                                    });
                                                                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                                                                    dialog.show();

                                                                } catch (Exception e) {
                                                                    Snackbar.make(rootView, " CRASH PREVENTED ..",
                                                                            Snackbar.LENGTH_LONG).show();
                                                                    ErrorReporter reporter = new ErrorReporter(context, deviceId);
                                                                    reporter.reportError("API29_SCS9_CRASH");
                                                                    resetForm();
                                                                }
                                                            }
                                                        }

                                                    } else {
                                                        // A birthday needs no repeat or reminder choice,
                                                        // only the hour and the send channel.
                                                        if (timeSpinner.getSelectedItem().toString().contentEquals("Select SMS Time...")) {
                                                            Snackbar.make(rootView, " SELECT THE TIME ..", Snackbar.LENGTH_LONG).show();
                                                        } else if (sendAs.contentEquals("UNKNOWN")) {
                                                            Snackbar.make(rootView, " SELECT SEND SMS AS ..", Snackbar.LENGTH_LONG).show();
                                                        } else {
                                                            String actualLabel = timeSpinner.getSelectedItem().toString();
                                                            int indexOfLabel = timeLabels.indexOf(actualLabel);
                                                            scheduledHour = timeValues.get(indexOfLabel);
                                                            scheduleButton.setEnabled(false);
                                                            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                                                            name = nameField.getText().toString().trim();
                                                            number = numberField.getText().toString().trim();
                                                            scheduledDate = dateField.getText().toString().trim();
                                                            smsText = messageField.getText().toString();
                                                            // Birthday rows store "NA" in both columns.
                                                            repeatAgain = "NA";
                                                            notifyBefore = "NA";
                                                            DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
                                                            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                                                            SQLiteDatabase rdb = databaseHelper.getReadableDatabase();
                                                            try {
                                                                // The calendar keeps the current year and takes only
                                                                // day and month from the field, since the field
                                                                // holds a birth date in the past.
                                                                Calendar calendar = Calendar.getInstance(TimeZone.getDefault(),
                                                                        Locale.getDefault());
                                                                // Calendar resolves its fields when the time is
                                                                // read, so a day beyond the month's length rolls
                                                                // into the following month.
                                                                calendar.set(Calendar.DAY_OF_MONTH, day);
                                                                calendar.set(Calendar.MONTH, month-1);
                                                                int DobHour = Integer.parseInt(scheduledHour);
                                                                calendar.set(Calendar.HOUR_OF_DAY, DobHour);
                                                                calendar.set(Calendar.MINUTE, 0);
                                                                calendar.set(Calendar.SECOND, 0);
                                                                String dateFormat = "EEE, d MMM yyyy hh:mm a";
                                                                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                                                                String dobString = sdf.format(calendar.getTime());
                                                                // If this year's date at the chosen hour has already
                                                                // passed, the send moves to the same day next year;
                                                                // otherwise this year's time is used.
                                                                if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                                                                    calendar.add(Calendar.YEAR, 1);
                                                                    String nextDobString = sdf.format(calendar.getTime());
                                                                    // scheduleSummary is prefixed here and replaced in
                                                                    // the other branch; resetForm empties it after each
                                                                    // save.
                                                                    scheduleSummary = scheduleSummary + "Scheduled on " + nextDobString;
                                                                    nextSystemTime = calendar.getTimeInMillis();
                                                                }else{
                                                                    scheduleSummary = "Scheduled on " + dobString;
                                                                    nextSystemTime = calendar.getTimeInMillis();
                                                                }
                                                                ContentValues values = new ContentValues();
                                                                values.putNull("ID");
                                                                values.put("NAME", name);
                                                                values.put("NUMBER", number);
                                                                values.put("SCHEDULED_TYPE", scheduledType);
                                                                values.put("SCHEDULED_DATE", scheduledDate);
                                                                values.put("SMS_TEXT", smsText);
                                                                values.put("REPEAT_AGAIN", repeatAgain);
                                                                values.put("NOTIFY_BEFORE", notifyBefore);
                                                                values.put("SCHEDULED_HOUR", scheduledHour);
                                                                values.put("SEND_AS", sendAs);
                                                                long currentMillis = System.currentTimeMillis();
                                                                values.put("CREATED_AT", String.valueOf(currentMillis));
                                                                values.put("NEXT_SYSTEM_TIME", String.valueOf(nextSystemTime));
                                                                db.beginTransaction();
                                                                db.insert("DOBSCHEDULAR", null, values);
                                                                db.setTransactionSuccessful();
                                                                db.endTransaction();
                                                                // The summary stays on screen until OKAY, which also
                                                                // empties scheduleSummary.
                                                                final Snackbar snackbar = Snackbar.make(rootView, scheduleSummary, Snackbar.LENGTH_INDEFINITE);
                                                                snackbar.setAction("OKAY", new View.OnClickListener() {
                                                                    public void onClick(View view) {
                                                                        snackbar.dismiss();
                                                                        scheduleSummary = "";
                                                                    }
                                                                });
                                                                snackbar.show();

                                                            } catch (Exception e) {
                                                                Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                                                                ErrorReporter reporter = new ErrorReporter(context, deviceId);
                                                                reporter.reportError("API29_SCS8_CRASH");
                                                            } finally {
                                                                rdb.close();
                                                                db.close();
                                                                databaseHelper.close();
                                                                // The form resets whether the insert worked or
                                                                // failed.
                                                                resetForm();
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Each date failure re-enables and focuses the date
                                                // field so the user can type straight away.
                                                dateField.setEnabled(true);
                                                dateField.requestFocus();
                                                // Reached when the watcher left dateValid false, for
                                                // example a service date less than two days ahead.
                                                Snackbar.make(rootView, " ENTER THE DATE IN THE FUTURE..", Snackbar.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // Reached when the date text does not split into three
                                            // parts on "/".
                                            dateField.setEnabled(true);
                                            dateField.requestFocus();
                                            Snackbar.make(rootView, " ENTER THE DATE IN FORMAT", Snackbar.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Reached when day, month or year falls outside the broad
                                        // ranges checked above.
                                        dateField.setEnabled(true);
                                        dateField.requestFocus();
                                        Snackbar.make(rootView, " ENTER THE DATE IN FORMAT", Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Reached when the trimmed date is not exactly ten characters
                                    // long.
                                    dateField.setEnabled(true);
                                    dateField.requestFocus();
                                    Snackbar.make(rootView, " ENTER CORRECT DATE", Snackbar.LENGTH_LONG).show();
                                }
                            }
                            /* Condition for Name and Number checks..*/
                        } else {
                            // The number failed the 10 to 15 character check.
                            numberField.requestFocus();
                            Snackbar.make(rootView, " ENTER THE VALID PHONE NUMBER",
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // No Contact-Name Selected..
                        final Snackbar snackbar = Snackbar.make(rootView, " ENTER THE VALID NAME..",
                                Snackbar.LENGTH_INDEFINITE);
                        // The Snackbar stays until OKAY, which then focuses the name field.
                        snackbar.setAction("OKAY", new View.OnClickListener() {
                            public void onClick(View view) {
                                snackbar.dismiss();
                                nameField.requestFocus();
                            }
                        });
                        snackbar.show();
                    }
                } catch (Exception e) {
                    // Any other error in validation or saving is reported; the button is
                    // re-enabled only if the failure happened after resetForm was reached.
                    e.printStackTrace();
                    Snackbar.make(rootView, " CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    ErrorReporter reporter = new ErrorReporter(context, deviceId);
                    reporter.reportError("API29_SCS5_CRASH");
                }
            }
        });//scheduleButton..

        // When the number field gains focus while empty, offers the contacts picker instead of
        // typing; a field that already has text shows no dialog.
        numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        if (numberField.getText().toString().trim().length() == 0) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                            builder.setIcon(R.drawable.splash);
                            builder.setTitle("Kind Attention :");
                            builder.setMessage("Would you like to select any contact from phone-book, Instead of typing..?");
                            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                                    // Phone.CONTENT_TYPE limits the picker to phone-number rows,
                                    // so the returned URI has the NUMBER column that
                                    // onActivityResult reads.
                                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                    // Request code 1 is the one onActivityResult checks.
                                    startActivityForResult(contactPickerIntent, 1);
                                }
                            });
                            // "No" only closes the dialog; the user types the number by hand.
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            androidx.appcompat.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } catch (Exception e) {
                        // A dialog failure is reported and the field keeps focus.
                        Snackbar.make(rootView, " CRASH PREVENTED ..",
                                Snackbar.LENGTH_LONG).show();
                        ErrorReporter reporter = new ErrorReporter(context, deviceId);
                        reporter.reportError("API29_SCS6_CRASH");
                    }
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No extra set-up; all widget work waits for onViewCreated.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the context reference; listener code running after detach would find it null.
        context = null;
    }
}
