/*
 * Shows the phone's contacts as a multi-choice list that narrows by name as the user types. It
 * hands back the checked names and numbers with RESULT_OK under WhitelistNames and
 * WhitelistNumbers. Contacts are read once at creation, numbers are stripped of dashes, spaces and
 * parentheses, and each number is kept once under the first name found in sort order. The adapter
 * shows filteredNames, which must stay position-aligned with filteredNumbers so a checked row maps
 * to its own number. If setup fails, the error is reported and the activity finishes without a
 * result.
 */
package com.zenriza.softs.instapromo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UriSelector extends AppCompatActivity {
    public String deviceId;
    public ListView contactList;
    Button selectButton;
    private EditText searchText;

    /**
     * Each pair of lists is parallel: index i in a names list and the same index in its numbers
     * list describe one contact.
     */
    private List<String> selectedNames, selectedNumbers, filteredNames, filteredNumbers;
    public List<String> allNames, allNumbers;
    public ArrayAdapter<String> contactAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uri_selector);
        Cursor cur = null;
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    deviceId = telephonyManager.getDeviceId();
                } else {
                    deviceId = telephonyManager.getDeviceId(1) + "#" + telephonyManager.getDeviceId(2);
                }
            }
            selectButton = findViewById(R.id.SelectContactsButton);
            searchText = findViewById(R.id.SearchText);
            contactList = findViewById(R.id.SelectContacts);

            // The watcher is attached before the lists exist; this works because it runs only on
            // later edits, after onCreate has filled them.
            TextWatcher filterTextWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strSearch = searchText.getText().toString();

                    // the numbers follow the names, so each shown name keeps its own number
                    filteredNumbers.clear();
                    // A blank or whitespace-only search restores the full list.
                    if (strSearch.trim().length() == 0) {
                        filteredNames.clear();
                        filteredNames.addAll(allNames);
                        filteredNumbers.addAll(allNumbers);
                    } else {
                        filteredNames.clear();
                        for (int i = 0; i < allNames.size(); i++) {
                            // The match is a case-insensitive substring test, so "off" matches
                            // both "Office" and "Head Office".
                            if (allNames.get(i).toLowerCase().contains(strSearch.toLowerCase())) {
                                filteredNames.add(allNames.get(i));
                                filteredNumbers.add(allNumbers.get(i));
                            }
                        }
                    }
                    // Filtering shifts positions, so old checks are cleared; otherwise they would
                    // point at different contacts.
                    contactList.clearChoices();
                    // The adapter wraps filteredNames itself, so in-place changes show up after
                    // this notification.
                    contactAdapter.notifyDataSetChanged();

                }
            };
            searchText.addTextChangedListener(filterTextWatcher);
            allNames = new ArrayList<>();
            allNumbers = new ArrayList<>();
            filteredNames = new ArrayList<>();
            filteredNumbers = new ArrayList<>();

            selectedNames = new ArrayList<>();
            selectedNumbers = new ArrayList<>();

            //Set to eliminate duplicates
            Set<String> contactSet = new HashSet<>();

            ContentResolver cr = getContentResolver();
            // Phone rows come sorted by the primary sort key, which sets both display order and
            // which name a duplicate number keeps.
            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC"
            );
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String no = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Stripping formatting characters lets duplicates match; for example,
                        // "(555) 123-4567" becomes "5551234567".
                        no = no.replace("-", "");
                        no = no.replace(" ", "");
                        no = no.replace("(", "");
                        no = no.replace(")", "");
                        // Set.add returns false for a number already seen, so a number stored
                        // under two contacts appears only once.
                        if (contactSet.add(no)) {
                            allNames.add(name);
                            filteredNames.add(name);
                            allNumbers.add(no);
                            filteredNumbers.add(no);
                        }
                    } while (cur.moveToNext());
                }
            }

            contactAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, filteredNames);
            contactList.setAdapter(contactAdapter);
            contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked positions refer to the current filtered list, so each one indexes
                    // filteredNumbers directly.
                    int len = contactList.getCount();
                    SparseBooleanArray checked = contactList.getCheckedItemPositions();
                    for (int position = 0; position < len; position++) {
                        if (checked.get(position)) {
                            String name = contactList.getItemAtPosition(position).toString();
                            selectedNames.add(name);
                            String number = filteredNumbers.get(position);
                            selectedNumbers.add(number);
                        }
                    }
                    Intent intent = new Intent();
                    // These casts hold because both lists were created as ArrayList.
                    intent.putStringArrayListExtra("WhitelistNames", (ArrayList<String>) selectedNames);
                    intent.putStringArrayListExtra("WhitelistNumbers", (ArrayList<String>) selectedNumbers);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } catch (Exception ex) {
            // CRASH_API29_US_1
            ErrorReporter reporter = new ErrorReporter(this, deviceId);
            reporter.reportError("API29_US1_CRASH");
            // a half-built list can't be picked from; the caller gets a cancel
            finish();
        } finally {
            // The contacts cursor is closed whether setup succeeded or failed.
            if (cur != null) cur.close();
        }
    }
}
