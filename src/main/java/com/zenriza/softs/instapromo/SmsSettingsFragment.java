/*
 * A settings screen where the user picks one of three stored SMS templates, edits it, saves it as
 * the template in use and can append a link to a server-side profile. onViewCreated looks up the
 * views and installs a part-counting text watcher. It then reads the device id, fills the screen
 * from SMSTABLE through loadSavedTemplates, wires the switch and save listeners and shows the
 * country from the local database. selectedTemplateId, savedMessage and linkFailed are shared
 * state: the load, save and link paths write them, and the switch listeners read them. Every
 * database step opens its own DatabaseHelper on "IPDB" and closes it in a finally block.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmsSettingsFragment extends Fragment {

    /**
     * Texts of the three SMSTABLE rows, taken in the order the query returns them. Turning on a
     * template switch copies the matching text into the editor.
     */
    private String templateOneText;
    private String templateTwoText;
    private String templateThreeText;
    /**
     * ID of the row whose SETBYUSER is "YES", or "UNKNOWN" when no row is marked. A save sets it
     * to the selected id.
     */
    private String savedTemplateId;
    /**
     * ID picked with a template switch, or loaded from the saved row. saveTemplate and
     * appendProfileLink build their WHERE clauses from it, so it stays null until a switch is
     * turned on or a saved template with ID 1, 2 or 3 is loaded.
     */
    private String selectedTemplateId;
    /**
     * Text of the template in use. The profile link switch and the load and save paths test it for
     * the profile link address. It stays null until a marked row is loaded, a save runs or a link
     * is appended.
     */
    private String savedMessage;
    private EditText smsEditText;
    private Switch templateOneSwitch, templateTwoSwitch, templateThreeSwitch, profileLinkSwitch;
    private TextView smsCountText, countryNameText, countryCodeText;
    private Button saveButton;
    private View rootView;
    /**
     * Starts true and is cleared the first time the multi-part cost warning shows, so that warning
     * appears once for this fragment instance.
     */
    private boolean showPartsWarning = true;
    /**
     * deviceId stays empty unless READ_PHONE_STATE is granted. From API 23 it joins two slot ids
     * with '#', which the link request turns into '_'. Every ErrorReporter call also receives it.
     */
    private String deviceId = "", linkResponse = "";
    /**
     * Set to 1 just before code unchecks the link switch. The switch's unchecked branch then only
     * resets the flag to 0 and skips the remove-link note. loadSavedTemplates also sets it to 1
     * when the saved message already carries the link.
     */
    private int linkFailed = 0;
    // one queue for the profile lookups of this view, stopped with the view
    private RequestQueue requestQueue;
    /**
     * Set in onAttach and cleared in onDestroyView. The database helpers, system services and
     * error reports all rely on it, so they only work while the view exists.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout is kept in rootView, which serves every later view lookup and is the
        // anchor for all Snackbars.
        rootView = inflater.inflate(R.layout.sms_settings, container, false);

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        templateOneSwitch = (Switch) rootView.findViewById(R.id.TemplateOne);
        templateTwoSwitch = (Switch) rootView.findViewById(R.id.TemplateTwo);
        templateThreeSwitch = (Switch) rootView.findViewById(R.id.TemplateThree);
        saveButton = (Button) rootView.findViewById(R.id.SaveSMS);
        smsCountText = (TextView) rootView.findViewById(R.id.SMSLimit);
        countryNameText = (TextView) rootView.findViewById(R.id.CountryInfo);
        countryCodeText = (TextView) rootView.findViewById(R.id.CountryCode);
        smsEditText = (EditText) rootView.findViewById(R.id.SMSEditText);
        profileLinkSwitch = (Switch) rootView.findViewById(R.id.ProfileLinker);
        // Default until loadSavedTemplates finds a row marked "YES".
        savedTemplateId = "UNKNOWN";

        // Shows how many SMS parts the typed text needs; clears it when it gets too long
        TextWatcher smsTextWatcherNew = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // divideMessage splits the text by the standard SMS size limits. For example, 200
                // plain GSM characters give two parts of 153 and 47 characters, so the label reads
                // "47/2".
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    ArrayList<String> parts = smsManager.divideMessage(smsEditText.getText().toString());

                    int msgCount = parts.size();
                    int charReaming;
                    String countWithMax;

                    // One to four parts are accepted. With five or more, the field is cleared, and
                    // that setText runs this watcher again on the emptied text.
                    if (msgCount > 0 && msgCount < 5) {
                        // The first number in the label is the length of the last part, not the
                        // characters left.
                        charReaming = parts.get(msgCount - 1).length();
                        if (showPartsWarning) {
                            String wrnWarning = "This SMS having " + msgCount + " parts & will cost you sending " + msgCount + " SMSs.";
                            showPartsWarning = false;
                            Snackbar.make(rootView, wrnWarning, Snackbar.LENGTH_LONG).show();
                        }
                    } else if (msgCount >= 5) {
                        charReaming = 0;
                        smsEditText.setText("");
                        Snackbar.make(rootView," PLEASE PREFER EMAIL.., DELETED ALL TEXT TYPED..", Snackbar.LENGTH_LONG)
                                .show();
                    } else {
                        charReaming = 0;
                    }

                    countWithMax = "" + charReaming + "/" + msgCount;
                    smsCountText.setText(countWithMax);
                } catch (Exception e) {
                    smsCountText.setText("Error");
                    smsEditText.setText("");
                    Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    new ErrorReporter(context.getApplicationContext(), deviceId).reportError("API29_SS3_CRASH");
                }
            }
        };

        smsEditText.addTextChangedListener(smsTextWatcherNew);


        try {
            // Keeps the soft keyboard hidden when the screen opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Below API 23 only the single-id getDeviceId() exists. From API 23 the per-slot
            // getDeviceId(int) is used for slots 1 and 2. If either call throws, the catch leaves
            // deviceId as it was.
            if (Build.VERSION.SDK_INT < 23) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = telephonyManager.getDeviceId();
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = telephonyManager.getDeviceId(1) + "#" + telephonyManager.getDeviceId(2);
                }
            }
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(), deviceId).reportError("API29_SS1_CRASH");

        }

        // This must run after the views are looked up and before the switch listeners are
        // attached. Its setChecked calls on the template switches therefore fire no handler, so
        // the editor keeps the saved text and stays read-only.
        loadSavedTemplates();

        // The three template switches act as a radio group. Turning one on unchecks the other two,
        // whose listeners ignore false, enables editing and loads that template's text. Turning a
        // switch off does nothing, so selectedTemplateId keeps the last chosen id.
        templateOneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    selectedTemplateId = "1";
                    saveButton.setEnabled(true);
                    smsEditText.setEnabled(true);
                    templateTwoSwitch.setChecked(false);
                    templateThreeSwitch.setChecked(false);
                    smsEditText.setText(templateOneText);
                }
            }
        });

        templateTwoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    selectedTemplateId = "2";
                    saveButton.setEnabled(true);
                    smsEditText.setEnabled(true);
                    templateOneSwitch.setChecked(false);
                    templateThreeSwitch.setChecked(false);
                    smsEditText.setText(templateTwoText);
                }
            }
        });

        templateThreeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {
                    selectedTemplateId = "3";
                    saveButton.setEnabled(true);
                    smsEditText.setEnabled(true);
                    templateOneSwitch.setChecked(false);
                    templateTwoSwitch.setChecked(false);
                    smsEditText.setText(templateThreeText);
                }
            }
        });


        // The Snackbar reports the boolean that saveTemplate returns.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveTemplate() == true) {

                    Snackbar.make(rootView," SAVED AND SET AS DEFAULT SMS...", Snackbar.LENGTH_LONG).show();

                } else {
                    Snackbar.make(rootView," SMS COULD NOT BE SAVED...", Snackbar.LENGTH_LONG).show();

                }
            }
        });

        // The country is shown only when the SETTINGS table has rows. The name and code then come
        // from the first USER row, and the code gets a '+' prefix, so a stored 44 shows as +44.
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        String countryCode, countryName, sql;
        Cursor resultSet = null;

        try {
            long rowCount = DatabaseUtils.queryNumEntries(database, "SETTINGS");
            if (rowCount != 0) {
                sql = "SELECT CNTRYNAME, CNTRYCODE FROM USER";
                resultSet = database.rawQuery(sql, null);
                if (resultSet != null && resultSet.moveToFirst()) {

                    countryName = resultSet.getString(0);
                    countryCode = resultSet.getString(1);
                    countryCode = "+" + countryCode;
                    countryCodeText.setText(countryCode);

                    countryNameText.setText(countryName);


                } else {
                    // With no USER row, the code label shows "- -" and the country name keeps its
                    // layout text.
                    countryCodeText.setText("- -");
                }
            } else {
                countryCodeText.setText("- -");
            }

        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(), deviceId).reportError("API29_SS5_CRASH");

        } finally {
            // The cursor, database and helper are closed here whether the country lookup succeeds
            // or fails.
            if (resultSet != null) resultSet.close();
            database.close();
            databaseHelper.close();

        }


        // Turning the link switch on does nothing more than show a note when the saved message
        // already has the link. Otherwise it posts this device's id to the server and appends the
        // returned profile link to the selected template.
        profileLinkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == true) {

                    if(savedMessage.contains("https://profiles-host.example/IPprofiles/profile.php"))
                    {
                        Snackbar.make(rootView," SMS CONTAINS LINK...", Snackbar.LENGTH_LONG).show();
                    }
                    else {
                        // Disabling the switch blocks repeated taps while the request is pending.
                        // Each response branch enables it again.
                        profileLinkSwitch.setChecked(true);
                        profileLinkSwitch.setEnabled(false);
                        // The '#' between the two slot ids becomes '_' in the posted value, for
                        // example "A#B" becomes "A_B".
                        final String deviceIdNew = deviceId.replace("#", "_");

                        Snackbar.make(rootView," WAIT.. LOOKING SERVER..", Snackbar.LENGTH_LONG).show();
                        try {
                            // Asks the server for a profile created for this device; a reply "SUCCESS#<id>" carries its id
                            StringRequest createProfileRequest = new StringRequest(Request.Method.POST, "https://profiles-host.example/IPCreateProfile/iscreated.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            linkResponse = response;

                                            // A reply such as "SUCCESS#42" splits on '#' into
                                            // ["SUCCESS", "42"], and index 1 is passed on as the
                                            // profile id.
                                            if (linkResponse.contains("SUCCESS")) {
                                                String[] responseArray = linkResponse.split("#");
                                                String userProfileID = responseArray[1];
                                                boolean isSuccess = appendProfileLink(userProfileID);
                                                if (isSuccess == true) {
                                                    Snackbar.make(rootView,"FOUND AND LINKED ..", Snackbar.LENGTH_LONG).show();
                                                    // The switch is already on at this point, so
                                                    // setChecked(true) changes nothing and fires no
                                                    // listener.
                                                    profileLinkSwitch.setChecked(true);
                                                } else {
                                                    Snackbar.make(rootView,"FOUND BUT FAILED ..", Snackbar.LENGTH_LONG).show();
                                                    // as below, the uncheck only consumes the flag
                                                    linkFailed = 1;
                                                    profileLinkSwitch.setChecked(false);
                                                }
                                                profileLinkSwitch.setEnabled(true);
                                            } else {
                                                // Any other reply text is shown to the user as it
                                                // stands.
                                                Snackbar.make(rootView,linkResponse, Snackbar.LENGTH_LONG).show();
                                                linkFailed = 1;
                                                profileLinkSwitch.setEnabled(true);
                                                profileLinkSwitch.setChecked(false);
                                            }


                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // The error's toString text is tested the same way as
                                            // a normal reply.
                                            linkResponse = error.toString();

                                            if (linkResponse.contains("SUCCESS")) {
                                                String[] responseArray = linkResponse.split("#");
                                                String userProfileID = responseArray[1];
                                                boolean isSuccess = appendProfileLink(userProfileID);
                                                if (isSuccess == true) {

                                                    Snackbar.make(rootView,"FOUND AND LINKED ..", Snackbar.LENGTH_LONG).show();
                                                    profileLinkSwitch.setChecked(true);
                                                } else {
                                                    Snackbar.make(rootView,"FOUND BUT FAILED ..", Snackbar.LENGTH_LONG).show();

                                                    // Unlike the reply branch, linkFailed is not set
                                                    // here. The uncheck therefore runs the switch's
                                                    // unchecked branch with the flag at 0.
                                                    profileLinkSwitch.setChecked(false);
                                                }
                                                profileLinkSwitch.setEnabled(true);
                                            } else {
                                                Snackbar.make(rootView,linkResponse, Snackbar.LENGTH_LONG).show();

                                                linkFailed = 1;
                                                profileLinkSwitch.setEnabled(true);
                                                profileLinkSwitch.setChecked(false);
                                            }

                                        }
                                    }
                            ) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> postParam = new HashMap<String, String>();
                                    postParam.put("DEVICEID", deviceIdNew);
                                    return postParam;
                                }
                            };

                            // The queue is created on the first lookup and reused for later ones
                            // until onDestroyView cancels and drops it.
                            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
                            requestQueue.add(createProfileRequest);
                        } catch (Exception e) {
                            // linkFailed is not set here, so the uncheck shows the remove-link
                            // note.
                            profileLinkSwitch.setChecked(false);
                            Snackbar.make(rootView," CRASH PREVENTED AND REPORTED...", Snackbar.LENGTH_LONG).show();

                            new ErrorReporter(context, deviceId).reportError("API29_SS2_CRASH");

                        }
                    }
                }
                else
                {
                    // With the flag at 0, the user turned the switch off: only a note is shown, no
                    // link text is removed from the SMS, and setChecked(false) is a no-op. With
                    // the flag at 1, the uncheck came from code, and the flag is reset.
                    if(linkFailed == 0)
                    {
                        profileLinkSwitch.setChecked(false);
                        Snackbar.make(rootView," REMOVE LINK FROM SMS here..", Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        linkFailed=0;
                    }
                }
            }
        });


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The context is cleared when the view is destroyed. A profile lookup still running is
        // cancelled with its queue, so its answer never reaches a screen that is gone.
        if (requestQueue != null) {
            // The predicate matches every request, so all pending lookups are cancelled before the
            // queue stops.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
            requestQueue = null;
        }
        context = null;
    }

    /**
     * Fills the three template texts and the switch states from SMSTABLE, and only does so when
     * the table has exactly three rows. The query has no ORDER BY, so templates one to three
     * follow the order the rows come back in, not their IDs.
     */
    private void loadSavedTemplates() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        String id, smsBody, IsInUse;
        Cursor resultSet = null;
        try {
            long rowCount = DatabaseUtils.queryNumEntries(database, "SMSTABLE");
            if (rowCount == 3) {
                List<String> smsList = new ArrayList<String>();
                String sql;

                savedTemplateId = "UNKNOWN";
                sql = "SELECT ID,MSG,SETBYUSER FROM SMSTABLE";
                resultSet = database.rawQuery(sql, null);
                if (resultSet != null && resultSet.moveToFirst()) {
                    do {
                        id = resultSet.getString(0);
                        smsBody = resultSet.getString(1);
                        IsInUse = resultSet.getString(2);

                        // The row marked "YES" becomes the template in use. If several rows are
                        // marked, the last one read wins.
                        if(IsInUse.contentEquals("YES"))
                        {
                            savedTemplateId = id;
                            savedMessage = smsBody;

                            // The link switch starts checked only when the saved message already
                            // contains the profile link address. Its listener is not attached yet,
                            // so these calls only set its state and label.
                            if(savedMessage.contains("https://profiles-host.example/IPprofiles/profile.php")) {
                                profileLinkSwitch.setEnabled(true);
                                profileLinkSwitch.setChecked(true);
                                profileLinkSwitch.setText("Profile is linked");
                                linkFailed = 1;
                            }
                            else
                            {
                                profileLinkSwitch.setText("Profile not linked");
                                profileLinkSwitch.setEnabled(true);
                                profileLinkSwitch.setChecked(false);
                            }

                        }
                        smsList.add(smsBody);

                    } while (resultSet.moveToNext());

                    // List positions 0 to 2 map to templates one to three, whatever ID each row
                    // has.
                    templateOneText = smsList.get(0);
                    templateTwoText = smsList.get(1);
                    templateThreeText = smsList.get(2);


                    // With no template marked, the editor and save button stay disabled until a
                    // template switch is turned on.
                    if (savedTemplateId.contentEquals("UNKNOWN")) {
                        smsEditText.setEnabled(false);
                        saveButton.setEnabled(false);

                    } else {
                        // Only IDs "1", "2" and "3" check a switch and set selectedTemplateId. The
                        // saved text is shown read-only until a switch is turned on again.
                        if (savedTemplateId.contentEquals("1")) {
                            templateOneSwitch.setChecked(true);
                            selectedTemplateId = "1";
                        } else if (savedTemplateId.contentEquals("2")) {
                            templateTwoSwitch.setChecked(true);
                            selectedTemplateId = "2";
                        } else if (savedTemplateId.contentEquals("3")) {
                            templateThreeSwitch.setChecked(true);
                            selectedTemplateId = "3";
                        }

                        smsEditText.setText(savedMessage);
                        smsEditText.setEnabled(false);
                        saveButton.setEnabled(false);

                    }


                } else {
                    Snackbar.make(rootView," NOT ABLE TO FETCH TEMPLATES..", Snackbar.LENGTH_LONG).show();

                }
            } else {

                Snackbar.make(rootView," NOT ABLE TO READ SMS TEMPLATES..", Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(), deviceId).reportError("API29_SS4_CRASH");

        } finally {
            if (resultSet != null) resultSet.close();
            database.close();
            databaseHelper.close();

        }

    }

    /**
     * Hides the keyboard and stores the editor text as the selected template, marking it as the
     * one in use. It returns false if any step throws. The id is concatenated into the WHERE
     * clauses, so selecting template 2 gives "ID!=2" and "ID=2".
     */
    private Boolean saveTemplate() {
        boolean isSaved = true;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        String body;
        try {

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            savedTemplateId = selectedTemplateId;
            body = smsEditText.getText().toString();
            savedMessage = body;
            ContentValues newSMSBody = new ContentValues();
            newSMSBody.put("MSG", body);
            newSMSBody.put("SETBYUSER", "YES");

            ContentValues resetSMSBody = new ContentValues();
            resetSMSBody.put("SETBYUSER","NO");

            database.beginTransaction();
            // Every other row is reset to "NO" before the selected row gets the text and "YES".
            // Both updates sit in one transaction, so they commit together.
            database.update("SMSTABLE", resetSMSBody, "ID!=" + selectedTemplateId, null);
            database.update("SMSTABLE", newSMSBody, "ID=" + selectedTemplateId, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            saveButton.setEnabled(false);
            smsEditText.setEnabled(false);



            // Changing the link switch here runs its listener. Turning it on for a linked message
            // only shows the contains-link note. Turning it off while linkFailed is 0 shows the
            // remove-link note.
            if(savedMessage.contains("https://profiles-host.example/IPprofiles/profile.php")) {
                profileLinkSwitch.setEnabled(true);
                profileLinkSwitch.setChecked(true);
                profileLinkSwitch.setText("Profile is linked");
            }
            else
            {
                profileLinkSwitch.setText("Profile not linked");
                profileLinkSwitch.setEnabled(true);
                profileLinkSwitch.setChecked(false);
            }


        } catch (Exception e) {
            isSaved = false;
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(), deviceId).reportError("API29_SS6_CRASH");

        } finally {
            database.close();
            databaseHelper.close();

        }
        return isSaved;
    }

    /**
     * Appends a line "visit <profile link>" to the current edit text and stores it as the selected
     * template's MSG and as savedMessage. The SETBYUSER value is left unchanged.
     */
    private Boolean appendProfileLink(String profileId)
    {
        boolean isAppended = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // The profile id goes into the profileid query parameter of the link.
        String profileLink = "https://profiles-host.example/IPprofiles/profile.php?profileid=" + profileId;

        try {
            // The link is appended to the current editor text, not to savedMessage. For id 42 the
            // text gains a new line "visit " followed by the link ending in "profileid=42".
            String templText= smsEditText.getText().toString() + "\n"+ "visit "+ profileLink;

            ContentValues updatedSMSBody = new ContentValues();
            updatedSMSBody.put("MSG", templText);

            database.beginTransaction();
            // Only the MSG column of the selected row changes, and SETBYUSER is left as it is.
            database.update("SMSTABLE", updatedSMSBody, "ID=" + selectedTemplateId, null);
            database.setTransactionSuccessful();
            database.endTransaction();
            savedMessage = templText;

            // Setting the text runs the part-counting watcher again on the longer message.
            smsEditText.setText(templText);
            isAppended = true;

        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(), deviceId).reportError("API29_SS7_CRASH");

        } finally {
            database.close();
            databaseHelper.close();

        }

        return isAppended;
    }
}
