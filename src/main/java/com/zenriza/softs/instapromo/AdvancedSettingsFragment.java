/*
 * Shows and edits the app's stored settings, which live in a SETTINGS table of the "IPDB"
 * database. When the view is created, the fragment reads the device identifier if phone-state
 * permission is granted. It then loads the settings row with loadSettings to set each switch,
 * label and the remember bar, and only after that attaches the listeners. Each listener writes one
 * or more columns of the row with ID 1 through a small helper that reports whether any row
 * changed, and then updates the switch text or reverts the switch. Every database access opens and
 * closes its own helper, and every caught exception shows a snackbar and passes a code string to
 * ErrorReporter.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

@SuppressWarnings("deprecation")
public final class AdvancedSettingsFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Every database helper, dialog and error report
     * below uses it, so those calls need the fragment to be attached.
     */
    Context context;
    /**
     * Kept from onCreateView. All view lookups use it, and every Snackbar uses it as its anchor.
     */
    private View rootView;
    private Switch doNotRememberSwitch;
    private Switch servicePauseSwitch;
    private Switch phoneSmsSwitch;
    private Switch whatsAppSwitch;
    private Switch neverAskSwitch;
    private Switch smsReplySwitch;
    private Switch askSenderIdSwitch;
    /**
     * Shows the stored sender entries as "{ a | b }", built from the '#'-terminated SENDERIDS
     * text.
     */
    private TextView senderIdsList;
    /**
     * Its progress is the stored REPEAT step from 1 to 10. The number of remembered phone numbers
     * shown is progress times 100, so 3 gives 300.
     */
    private SeekBar rememberBar;
    private TextView rememberBarText;
    /**
     * Stays null unless READ_PHONE_STATE is granted and the lookup succeeds. It is passed to every
     * ErrorReporter, so reports may carry null. On API 23 and later it holds two slot values
     * joined by '#'.
     */
    private String deviceId;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public AdvancedSettingsFragment(){

    }

    //inflate the settings layout
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The view is kept in rootView for onViewCreated and the snackbars.
        rootView = inflater.inflate(R.layout.advanced_settings, container, false);
        return rootView;
    }

    @Override
    public final void onAttach(Context c) {
        super.onAttach(c);
        // Stored so the listeners and the database helpers can reach a Context while the fragment
        // is attached.
        this.context = c;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDetach() {
        //drop the context reference
        super.onDetach();
        // After this, any listener or helper that uses context would get null. They run only from
        // view events while the fragment is attached.
        this.context = null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        doNotRememberSwitch = rootView.findViewById(R.id.DoNotRemember);
        servicePauseSwitch = rootView.findViewById(R.id.ServicePause);
        phoneSmsSwitch = rootView.findViewById(R.id.PhoneSMS);
        // This switch is a local, because only its own listener refers to it.
        Switch gateSwitch = rootView.findViewById(R.id.GateSMS);
        smsReplySwitch = rootView.findViewById(R.id.SMSAutoReplySwitch);
        askSenderIdSwitch = rootView.findViewById(R.id.AskSenderIdSwitch);
        senderIdsList = rootView.findViewById(R.id.SenderIdsList);
        whatsAppSwitch = rootView.findViewById(R.id.SendOnWhats);
        neverAskSwitch = rootView.findViewById(R.id.NeverAsk);
        rememberBar = rootView.findViewById(R.id.RememberBar);
        rememberBarText = rootView.findViewById(R.id.RememberBarText);
        // setProgress(1) runs while the default max of 100 still applies. setMax(10) then limits
        // the bar to steps 0 to 10, and incrementProgressBy(1) moves it to 2. All of this happens
        // before any listener is attached, so nothing is written, and loadSettings later sets the
        // stored step.
        rememberBar.setProgress(1);
        rememberBar.setMax(10);
        rememberBar.incrementProgressBy(1);
        try {
            // Below API 23 the single-argument getDeviceId is used. From 23 on, the slot-indexed
            // overload is called for slots 1 and 2 and the results are joined with '#'. A null
            // slot value becomes the text "null" through string concatenation, for example
            // "null#X".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    //noinspection ConstantConditions
                    deviceId = telephonyManager.getDeviceId();
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId1 = telephonyManager.getDeviceId(1);
                    String deviceId2 = telephonyManager.getDeviceId(2);
                    deviceId = deviceId1 + "#" + deviceId2;
                }
            }
        }catch (Exception e){
            // An exception from the permission check or the lookup is shown and reported, and
            // deviceId keeps its value, possibly null. Setup then continues, so the settings still
            // load.
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS1_CRASH");
        }
        // loadSettings runs before the listeners below are attached. Its setChecked and
        // setProgress calls therefore do not trigger any database writes.
        loadSettings();

        // Turning remembering on stores REPEAT "1" through setRememberOn and clears the
        // strike-through on the bar text. Turning it off stores "OFF" through setRememberOff and
        // strikes the text through.
        doNotRememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //update
                    rememberBar.setEnabled(true);
                    // Masking out only the strike-through bit keeps the other paint flags of the
                    // text view as they were.
                    rememberBarText.setPaintFlags(rememberBarText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    if(setRememberOn()) {
                        String str1 = "Remembering last 100" + " phone numbers and NOT sending SMS to them again, If SMS is already Sent";
                        rememberBarText.setText(str1);
                        // This matches the stored "1". If the bar was on another step, this call
                        // fires the seek bar listener, which writes REPEAT "1" again and shows the
                        // 100-number message.
                        rememberBar.setProgress(1);
                        doNotRememberSwitch.setText("REMEMBERING LAST 100 :-");
                    }else{
                        rememberBar.setProgress(1);
                        rememberBar.setEnabled(false);
                        // Unchecking here re-enters this listener with isChecked false, which runs
                        // the off branch below.
                        doNotRememberSwitch.setChecked(false);
                    }
                }else{
                    //override
                    rememberBar.setEnabled(false);
                    doNotRememberSwitch.setText("SENDING SMS TO EACH CALL");
                    // OR-ing in the strike-through bit marks the bar text as inactive while
                    // remembering is off.
                    rememberBarText.setPaintFlags(rememberBarText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    if(setRememberOff())
                        Snackbar.make(rootView," NOT REMEMBERING ANY MORE...",Snackbar.LENGTH_LONG).show();
                    else
                        Snackbar.make(rootView," COULD NOT STOP REMEMBERING...",Snackbar.LENGTH_LONG).show();
                }
            }
        });
        // fromUser is ignored, so programmatic setProgress calls from the remember switch listener
        // also reach this write.
        rememberBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                String limit = null;
                int limitInt = 0;
                // No minimum is set, so the user can drag to 0. The bar is pushed back to 1 and
                // stored as "1", which is 100 numbers. The setProgress(1) call re-enters this
                // listener with progress 1, so the row is written twice.
                if (progress == 0) {
                    progress = 1;
                    rememberBar.setProgress(progress);
                    limit = "1";
                    limitInt = 100;
                } else {
                    // Any other step is stored as its own number, so progress 4 stores "4" and
                    // shows 400.
                    limit = String.valueOf(progress);
                    limitInt = progress * 100;
                }
                //update last repeatBar value to the database

                //open the DB for writing
                DatabaseHelper database = new DatabaseHelper(context, "IPDB");
                SQLiteDatabase sqldb = database.getWritableDatabase();
                int status = 0;
                try {
                    ContentValues args = new ContentValues();
                    args.put("REPEAT", limit);
                    sqldb.beginTransaction();
                    // Only the row with ID 1 is updated. update returns the number of changed
                    // rows, so 0 means no row with that ID exists.
                    status = sqldb.update("SETTINGS", args, "ID=" + "1", null);
                    sqldb.setTransactionSuccessful();
                    // endTransaction commits because setTransactionSuccessful ran just before it.
                    // An exception before that skips both calls and leaves status at 0.
                    sqldb.endTransaction();
                } catch (Exception e) {
                    Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS3_CRASH");
                } finally {
                    sqldb.close();
                    database.close();

                    // status is 0 both when no row matched and when an exception was caught. In
                    // either case the view falls back to the not-remembering state, and unchecking
                    // the switch fires its listener, which stores "OFF".
                    if (status == 0) {
                        Snackbar.make(rootView, " FAILURE TO UPDATE THE REMEMBER BAR..", Snackbar.LENGTH_LONG).show();
                        doNotRememberSwitch.setText("SENDING SMS TO EACH CALL");
                        rememberBarText.setPaintFlags(rememberBarText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        rememberBar.setEnabled(false);
                        doNotRememberSwitch.setChecked(false);
                    }else{
                        Snackbar.make(rootView, " REMEMBERING " + limitInt + " PHONE NUMBERS..", Snackbar.LENGTH_LONG).show();
                        String str1 = "Remembering last " + limitInt + " phone numbers and NOT sending SMS to them again, If SMS is already Sent";
                        String str2 = "REMEMBERING LAST " + limitInt + " :-";
                        rememberBarText.setText(str1);
                        doNotRememberSwitch.setText(str2);
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // When checked, this stores SSTOP "NO" together with the current time in milliseconds as
        // LASTTIME. When unchecked, it stores only SSTOP "YES". A zero row count sets the switch
        // back to its previous state.
        servicePauseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //open the DB for writing
                DatabaseHelper database = new DatabaseHelper(context,"IPDB");
                SQLiteDatabase sqldb = database.getWritableDatabase();
                ContentValues args = new ContentValues();
                int status = 0;
                try {
                    if(isChecked){
                        //update
                        String lastTime = String.valueOf(System.currentTimeMillis());
                        args.put("LASTTIME",lastTime);
                        args.put("SSTOP","NO");
                        sqldb.beginTransaction();
                        // LASTTIME and SSTOP go into one update, so they change together or not at
                        // all.
                        status = sqldb.update("SETTINGS", args, "ID=" + "1", null);
                        sqldb.setTransactionSuccessful();
                        sqldb.endTransaction();
                        if(status == 0){
                            Snackbar.make(rootView," CAN NOT ENABLE.. ",Snackbar.LENGTH_LONG).show();
                            servicePauseSwitch.setChecked(false);
                        }else {
                            servicePauseSwitch.setText("APP IS ENABLED");
                            Snackbar.make(rootView, " APP IS ENABLED..", Snackbar.LENGTH_LONG).show();
                        }
                    }else{
                        //override
                        args.put("SSTOP","YES");
                        sqldb.beginTransaction();
                        status = sqldb.update("SETTINGS", args, "ID=" + "1", null);
                        sqldb.setTransactionSuccessful();
                        sqldb.endTransaction();
                        if(status == 0){
                            Snackbar.make(rootView," CAN NOT DISABLE.. ",Snackbar.LENGTH_LONG).show();
                            servicePauseSwitch.setChecked(true);
                        }else {
                            servicePauseSwitch.setText("APP IS DISABLED");
                            Snackbar.make(rootView, " APP IS DISABLED..", Snackbar.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
                    new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS4_CRASH");
                }finally {
                    sqldb.close();
                    database.close();
                }
            }
        });
        // This writes PHONESMS "YES" or "NO". setChecked with the value the switch already has
        // does not notify listeners, so the success branches do not recurse. The failure branches
        // flip the switch and so re-enter this listener with the opposite value.
        phoneSmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //update
                    if(setPhoneSms("YES")){
                        phoneSmsSwitch.setChecked(true);
                        Snackbar.make(rootView," STARTED PHONE SMS..",Snackbar.LENGTH_LONG).show();
                    }else{
                        phoneSmsSwitch.setChecked(false);
                        Snackbar.make(rootView," FAILED TO START..",Snackbar.LENGTH_LONG).show();
                    }
                }else{
                    //override
                    if(setPhoneSms("NO")){
                        phoneSmsSwitch.setChecked(false);
                        Snackbar.make(rootView," STOPPED PHONE SMS..",Snackbar.LENGTH_LONG).show();
                    }else{
                        phoneSmsSwitch.setChecked(true);
                        Snackbar.make(rootView," FAILED TO STOP..",Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        // This fires on both checking and unchecking. It stores nothing and only opens a web page
        // through ACTION_VIEW, so an app able to handle that URL must be installed or
        // startActivity throws.
        gateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                Snackbar.make(rootView," CHECKING ON SERVER WAIT..",Snackbar.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://203.0.113.10/smspanel/login.jsp"));
                // NEW_TASK lets the page open as a separate task from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //noinspection ConstantConditions
                startActivity(intent);
            }
        });
        // When checked, this stores ASK "ON" through enableAsking and labels the switch "NOT
        // ASKING". When unchecked, it stores "OFF" and labels it "ASKING EVERY TIME", which
        // matches how loadSettings reads ASK.
        neverAskSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //update
                    if(enableAsking()){
                        neverAskSwitch.setText("NOT ASKING");
                        neverAskSwitch.setChecked(true);
                        Snackbar.make(rootView," NOT ASKING ANYMORE..",Snackbar.LENGTH_LONG).show();
                    }else{
                        Snackbar.make(rootView," CAN NOT STOP ASKING..",Snackbar.LENGTH_LONG).show();
                        neverAskSwitch.setText("ASKING EVERY TIME");
                        neverAskSwitch.setChecked(false);
                    }
                }else{
                    //override
                    if(disableAsking()){
                        neverAskSwitch.setText("ASKING EVERY TIME");
                        neverAskSwitch.setChecked(false);
                        Snackbar.make(rootView," STARTED ASKING..",Snackbar.LENGTH_LONG).show();
                    }else{
                        Snackbar.make(rootView," FAILED TO START ASKING..",Snackbar.LENGTH_LONG).show();
                        neverAskSwitch.setChecked(true);
                        neverAskSwitch.setText("NOT ASKING");
                    }
                }
            }
        });
        // Both directions go through helpers that also reset SENDERIDS to "N/A", so toggling the
        // reply setting empties the stored sender list. The list view is then set to a placeholder
        // rather than rebuilt.
        smsReplySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //update
                    if(enableSmsReply()){
                        smsReplySwitch.setText("SMS REPLY IS ON");
                        smsReplySwitch.setChecked(true);
                        Snackbar.make(rootView," SMS REPLY IS ON..",Snackbar.LENGTH_LONG).show();
                        senderIdsList.setText("{ ... | ... }");
                    }else{
                        Snackbar.make(rootView," FAILED TO START SMS REPLY..",Snackbar.LENGTH_LONG).show();
                        smsReplySwitch.setText("SMS REPLY IS OFF");
                        smsReplySwitch.setChecked(false);
                    }
                }else{
                    //override
                    if(disableSmsReply()){
                        smsReplySwitch.setText("SMS REPLY IS OFF");
                        smsReplySwitch.setChecked(false);
                        Snackbar.make(rootView," SMS REPLY TURNED OFF..",Snackbar.LENGTH_LONG).show();
                        senderIdsList.setText("{ ... | ... }");
                    }else{
                        Snackbar.make(rootView," FAILED TO STOP SMS REPLY..",Snackbar.LENGTH_LONG).show();
                        smsReplySwitch.setChecked(true);
                        smsReplySwitch.setText("SMS REPLY IS ON");
                    }
                }
            }
        });
        // Only the checked state does anything. It opens a dialog with one text field, and either
        // button passes the raw text to addSenderId with the type "SENDER_ID" or "MOBILE".
        // Dismissing the dialog without pressing a button leaves the switch checked.
        askSenderIdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //ask for a sender id or mobile number to add
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    dialog.setTitle("  ");
                    dialog.setIcon(R.drawable.splash);
                    final EditText input = new EditText(context);
                    dialog.setView(input);

                    dialog.setPositiveButton("ADD AS ID-SENDER", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String selectedType = "SENDER_ID";
                            String selectedSenderID = input.getText().toString();
                            addSenderId(selectedSenderID, selectedType);
                            // The dialog is closed after the entry is handled, whether or not the
                            // entry was accepted.
                            dialog.cancel();
                        }
                    });
                    dialog.setNegativeButton("ADD AS MOBILE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String selectedType = "MOBILE";
                            String selectedMobile = input.getText().toString();
                            addSenderId(selectedMobile, selectedType);
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // This writes WHATSTYPE "ON" or "OFF". loadSettings treats any value other than "OFF" as
        // started.
        whatsAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //update
                    if(enableWhatsApp()){
                        Snackbar.make(rootView," STARTED WHATSAPP SMS..",Snackbar.LENGTH_LONG).show();
                        whatsAppSwitch.setChecked(true);
                        whatsAppSwitch.setText("WHATSAPP STARTED");
                    }else {
                        Snackbar.make(rootView, " CAN NOT START..", Snackbar.LENGTH_LONG).show();
                        whatsAppSwitch.setChecked(false);
                    }
                }else{
                    //override
                    if(disableWhatsApp()){
                        Snackbar.make(rootView," STOPPED WHATSAPP..",Snackbar.LENGTH_LONG).show();
                        whatsAppSwitch.setChecked(false);
                        whatsAppSwitch.setText("WHATSAPP STOPPED");
                    }else {
                        Snackbar.make(rootView, " CAN NOT STOP..", Snackbar.LENGTH_LONG).show();
                        whatsAppSwitch.setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * Reads the first row that SETTINGS returns, with no ID filter, into locals inside the try,
     * then applies them to the views after the finally. A missing table, an empty table, a query
     * with no row, or an exception all leave isRegistered false. In those cases the method only
     * disables the remember bar and asks the user to register.
     */
    private void loadSettings() {
        //open the DB for fetching
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getReadableDatabase();
        boolean isRegistered = false;
        String serviceStop = null;
        String repeatBar = null;
        String phoneSms = null;
        String whatsType = null;
        String neverAsk = null;
        String smsReply = null;
        String senderIds = null;
        String askSenderIds = null;
        try {
            //check for data if not available return message..
            boolean isTableExists = DatabaseUtils.queryNumEntries(sqldb, "SETTINGS") != 0;
            if(isTableExists){
                //fetch data from the DB
                Cursor cursor = sqldb.rawQuery("SELECT SSTOP, REPEAT, PHONESMS, WHATSTYPE, ASK, SMSREPLY, SENDERIDS, ASKIDS FROM SETTINGS", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        serviceStop = cursor.getString(0);
                        repeatBar = cursor.getString(1);
                        phoneSms = cursor.getString(2);
                        whatsType = cursor.getString(3);
                        neverAsk = cursor.getString(4);
                        smsReply = cursor.getString(5);
                        senderIds = cursor.getString(6);
                        askSenderIds = cursor.getString(7);
                        cursor.close();
                        isRegistered = true;
                    }else{
                        isRegistered = false;
                    }
                }else{
                    isRegistered = false;
                }
            }else{
                isRegistered = false;
            }
        }catch (Exception e){
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS2_CRASH");
        }finally {
            sqldb.close();
            database.close();
            // This runs after both handles are closed, whether loading succeeded or failed.
            if(!isRegistered) {
                //UNREGISTERED
                rememberBar.setEnabled(false);
                rememberBarText.setPaintFlags(rememberBarText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                Snackbar.make(rootView," REGISTER FIRST BEFORE APPLYING SETTINGS..",Snackbar.LENGTH_LONG).show();
            }
        }
        // The views are set only when a row was loaded. Each stored value must be non-null here,
        // because contentEquals is called on every one of them.
        if(isRegistered) {
            //REGISTERED
            if(serviceStop.contentEquals("YES")){
                //user want to disable app services
                servicePauseSwitch.setChecked(false);
                servicePauseSwitch.setText("APP IS DISABLED");
            }else{
                //user want to enable app services
                servicePauseSwitch.setChecked(true);
                servicePauseSwitch.setText("APP IS ENABLED");
            }
            // REPEAT holds either "OFF" or a decimal step that parseInt accepts. For example, "2"
            // gives 200 in the labels and bar progress 2.
            if(repeatBar.contentEquals("OFF")){
                //user do not want to stop sending sms off a sender when the sender's call recurs automatically
                doNotRememberSwitch.setText("SENDING SMS TO EACH CALL");
                doNotRememberSwitch.setChecked(false);
                rememberBar.setEnabled(false);
                rememberBarText.setPaintFlags(rememberBarText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                //user wants to stop sending sms off a sender when the sender's call recurs automatically
                int limitInt = Integer.parseInt(repeatBar) * 100;
                String limitStr = String.valueOf(limitInt);
                String str1 = "REMEMBERING LAST " + limitStr + " :-";
                doNotRememberSwitch.setText(str1);
                doNotRememberSwitch.setChecked(true);
                rememberBar.setEnabled(true);
                rememberBar.setProgress(Integer.parseInt(repeatBar));
                String rbt = "Remembering last " + limitStr + " phone numbers and NOT sending SMS to them again, If SMS is already Sent.";
                rememberBarText.setText(rbt);
                rememberBarText.setPaintFlags(rememberBarText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Any value other than "YES" leaves phone SMS off. The label is the same in both
            // cases.
            if(phoneSms.contentEquals("YES")){
                //user wants to use phone to send sms
                phoneSmsSwitch.setChecked(true);
            }else{
                //user doesn't want to use phone to send sms
                phoneSmsSwitch.setChecked(false);
            }
            phoneSmsSwitch.setText("N/W SMS ( Default SMS SIM )");
            if(whatsType.contentEquals("OFF")){
                //user doesn't want to send sms via whatsapp
                whatsAppSwitch.setChecked(false);
                whatsAppSwitch.setText("WHATSAPP STOPPED");
            }else{
                //user  want to send sms via whatsapp
                whatsAppSwitch.setChecked(true);
                whatsAppSwitch.setText("WHATSAPP STARTED");
            }
            // Only "ON" and "OFF" are handled. Any other ASK value leaves the switch as the layout
            // set it.
            if (neverAsk.contentEquals("ON")) {
                //user doesn't want to be asked again
                neverAskSwitch.setText("NOT ASKING");
                neverAskSwitch.setChecked(true);
            } else if (neverAsk.contentEquals("OFF")) {
                //user want to chose for each sms..
                neverAskSwitch.setText("ASKING EVERY TIME");
                neverAskSwitch.setChecked(false);
            }
            if(smsReply.contentEquals("ON")){
                //user want to reply on each sms
                smsReplySwitch.setText("SMS REPLY IS ON");
                smsReplySwitch.setChecked(true);
            }else{
                //user want to turn off smsReply on each sms
                smsReplySwitch.setText("SMS REPLY IS OFF");
                smsReplySwitch.setChecked(false);
            }

            // "N/A" marks an empty sender list and is only logged here.
            if(senderIds.contentEquals("N/A")){
                //no ids to be recorded
                Log.d("Advanced_Settings","Not available sender ids list.. \n");
            }else {
                //split the stored sender ids
                String all = senderIds;
                String[] a = all.split("#");
                String output = "";
                for(int i=0; i<a.length; i++){
                    String b = " "+a[i]+" ";
                    output = output+b;
                }
            }

            // ASKIDS "ON" checks the sender-id switch. Its listener is attached later, so no
            // dialog opens here.
            if(askSenderIds.contentEquals("ON")){
                //user wants to be asked for sender ids
                askSenderIdSwitch.setChecked(true);
            }else{
                //user doesn't want to be asked for sender ids
                askSenderIdSwitch.setChecked(false);
            }
            // Each stored entry ends in '#', so after '#' becomes " | " the trailing three
            // characters are cut off: "AB-CDEF#XY-ZZZZ#" becomes "{ AB-CDEF | XY-ZZZZ }". The
            // marker "N/A" has exactly three characters and no '#', so it is cut to nothing and
            // shown as "{  }".
            String output = senderIds.replace("#"," | ");
            //noinspection ConstantConditions
            String outputA = "{ "+output.substring(0,output.length()-3)+" }";
            senderIdsList.setText(outputA);
        }
    }

    /**
     * Appends one validated entry, followed by '#', to SENDERIDS in row 1. The first entry
     * replaces the "N/A" marker. senderIdsList is then redrawn from the new string. The current
     * list is read first and the new value is built from it, so the read and the update both
     * assume a single settings row.
     */
    private void addSenderId(String senderId, String type) {
        //open the DB for reading and writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        SQLiteDatabase sqldbRead = database.getReadableDatabase();
        try {
            // With an empty table nothing happens and the switch stays checked.
            if (DatabaseUtils.queryNumEntries(sqldbRead, "SETTINGS") != 0) {
                Cursor cursor = sqldbRead.rawQuery("SELECT SENDERIDS FROM SETTINGS", null);
                if (cursor != null && cursor.moveToFirst()) {
                    String storedIds = cursor.getString(0);
                    cursor.close();
                    if (type.contains("SENDER_ID")) {
                        // A sender id needs 7 to 9 characters, at least one '-', and no space.
                        // "AB-CDEF" (7 characters) passes, "ABCDEFG" fails for lack of '-', and
                        // "AB-CDEFGHI" (10 characters) is too long.
                        if (senderId.length() < 10 && senderId.length() > 6 && senderId.contains("-") && !senderId.contains(" ")) {
                            askSenderIdSwitch.setChecked(false);
                            String updatedIds;
                            // The first entry replaces "N/A" and later ones are appended, so
                            // "AB-CDEF#" becomes "AB-CDEF#CD-EFGH#". An entry already in the list
                            // is appended again.
                            if (storedIds.contentEquals("N/A")) {
                                updatedIds = senderId + "#";
                            } else {
                                updatedIds = storedIds + senderId + "#";
                            }
                            ContentValues args = new ContentValues();
                            args.put("SENDERIDS", updatedIds);
                            sqldb.beginTransaction();
                            // As in the other writers, a zero count means no row with ID 1 exists,
                            // and the display is left unchanged.
                            int status = sqldb.update("SETTINGS", args, "ID=" + "1", null);
                            sqldb.setTransactionSuccessful();
                            sqldb.endTransaction();
                            askSenderIdSwitch.setChecked(false);
                            if (status != 0) {
                                Snackbar.make(rootView, "ADDED THE SENDER ID..", Snackbar.LENGTH_LONG).show();
                                String output = updatedIds.replace("#", " | ");
                                // This uses the same display rule as loadSettings: " | "
                                // separators with the trailing one cut off.
                                senderIdsList.setText("{ " + output.substring(0, output.length() - 3) + " }");
                            } else {
                                Snackbar.make(rootView, "COULD NOT ADD SENDER ID..", Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            askSenderIdSwitch.setChecked(false);
                            Snackbar.make(rootView, " NOT A VALID SENDER ID..", Snackbar.LENGTH_LONG).show();
                        }
                    } else if (type.contains("MOBILE")) {
                        // A mobile entry must start with '+'. After every '+' is removed, the rest
                        // must be exactly 12 digits, so "+123456789012" passes and "123456789012"
                        // fails the prefix check.
                        if (senderId.startsWith("+")) {
                            String digits = senderId.replace("+", "");
                            if (digits.matches("[0-9]+") && !digits.contains(" ") && digits.length() == 12) {
                                askSenderIdSwitch.setChecked(false);
                                String updatedIds;
                                if (storedIds.contentEquals("N/A")) {
                                    updatedIds = senderId + "#";
                                } else {
                                    updatedIds = storedIds + senderId + "#";
                                }
                                ContentValues args = new ContentValues();
                                args.put("SENDERIDS", updatedIds);
                                sqldb.beginTransaction();
                                int status = sqldb.update("SETTINGS", args, "ID=" + "1", null);
                                sqldb.setTransactionSuccessful();
                                sqldb.endTransaction();
                                askSenderIdSwitch.setChecked(false);
                                if (status != 0) {
                                    Snackbar.make(rootView, "ADDED THE MOBILE NUMBER..", Snackbar.LENGTH_LONG).show();
                                    String output = updatedIds.replace("#", " | ");
                                    // The display is rebuilt from updatedIds, so it shows the
                                    // mobile number with its leading '+'.
                                    senderIdsList.setText("{ " + output.substring(0, output.length() - 3) + " }");
                                } else {
                                    Snackbar.make(rootView, "COULD NOT ADD MOBILE NUMBER..", Snackbar.LENGTH_LONG).show();
                                }
                            } else {
                                askSenderIdSwitch.setChecked(false);
                                Snackbar.make(rootView, "NOT A VALID MOBILE NUMBER", Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            askSenderIdSwitch.setChecked(false);
                            Snackbar.make(rootView, "NOT A VALID MOBILE NUMBER", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached only for a type containing neither string. The dialog passes
                        // only "SENDER_ID" or "MOBILE".
                        askSenderIdSwitch.setChecked(false);
                        Snackbar.make(rootView, " INVALID INPUT..", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView, " CAN NOT READ THE TABLES..", Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS14_CRASH");
        } finally {
            // Both handles come from the same helper and are closed with it on every path,
            // including after a caught exception.
            sqldb.close();
            sqldbRead.close();
            database.close();
        }
    }

    /**
     * Stores REPEAT "OFF" in row 1. It returns true only if a row changed, and an exception is
     * reported and yields false.
     */
    private Boolean setRememberOff(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try {
            ContentValues args = new ContentValues();
            args.put("REPEAT", "OFF");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS5_CRASH");
        } finally {
            sqldb.close();
            database.close();
        }
        // status stays 0 when the update matched nothing or threw, so both cases return false.
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Stores REPEAT "1", the lowest step, which the bar shows as 100 numbers. The return rule is
     * the same as in setRememberOff.
     */
    private Boolean setRememberOn(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try {
            ContentValues args = new ContentValues();
            args.put("REPEAT","1");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS6_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Stores ASK "ON", which the neverAsk switch shows as "NOT ASKING". It returns true only when
     * row 1 was updated.
     */
    private Boolean enableAsking(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try{
            ContentValues args = new ContentValues();
            args.put("ASK","ON");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS7_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Stores ASK "OFF", which is shown as "ASKING EVERY TIME". An exception or a missing row
     * returns false.
     */
    private Boolean disableAsking(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try{
            ContentValues args = new ContentValues();
            args.put("ASK","OFF");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS8_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Writes the given value unchanged to PHONESMS. Callers pass "YES" or "NO", and loadSettings
     * treats only "YES" as on.
     */
    private Boolean setPhoneSms(String val) {
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try {
            ContentValues args = new ContentValues();
            args.put("PHONESMS", val);
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS9_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Stores WHATSTYPE "ON". It returns false when no row with ID 1 exists or the update threw.
     */
    private Boolean enableWhatsApp(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try{
            ContentValues args = new ContentValues();
            args.put("WHATSTYPE","ON");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS10_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Stores WHATSTYPE "OFF", the only value that loadSettings shows as stopped.
     */
    private Boolean disableWhatsApp(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try{
            ContentValues args = new ContentValues();
            args.put("WHATSTYPE","OFF");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS11_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets SMSREPLY "ON" and resets SENDERIDS to "N/A" in one update, so the sender list starts
     * empty after switching on.
     */
    private Boolean enableSmsReply(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try{
            ContentValues args = new ContentValues();
            args.put("SMSREPLY","ON");
            args.put("SENDERIDS","N/A");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS12_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets SMSREPLY "OFF" and also resets SENDERIDS to "N/A", so switching off discards any stored
     * entries as well.
     */
    private Boolean disableSmsReply(){
        //open the DB for writing
        DatabaseHelper database = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqldb = database.getWritableDatabase();
        int status = 0;
        try{
            ContentValues args = new ContentValues();
            args.put("SMSREPLY","OFF");
            args.put("SENDERIDS","N/A");
            sqldb.beginTransaction();
            int updated = sqldb.update("SETTINGS", args, "ID=" + "1", null);
            sqldb.setTransactionSuccessful();
            sqldb.endTransaction();
            status = updated;
        } catch (Exception e) {
            Snackbar.make(rootView," CRASH PREVENTED ..", Snackbar.LENGTH_LONG).show();
            new ErrorReporter(context.getApplicationContext(),deviceId).reportError("API29_AS13_CRASH");
        }finally {
            sqldb.close();
            database.close();
        }
        if(status != 0)
            return true;
        else
            return false;
    }

}
