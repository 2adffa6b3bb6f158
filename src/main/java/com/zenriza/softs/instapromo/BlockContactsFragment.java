/*
 * Shows the rows of the WHITELIST table in the IPDB database, which the screen labels as blocked
 * contacts, and lets the user add picked contacts, add every phone contact at once, or remove an
 * entry by long-press. Two in-memory lists hold the names and numbers index for index and back the
 * ListView adapter, so each successful insert or delete is followed by the same change to both
 * lists and a notifyDataSetChanged. Each database operation opens its own DatabaseHelper and
 * closes it in a finally block. On an exception it shows a snackbar and posts a coded report
 * through ErrorReporter, using the device id read in onViewCreated. Picked contacts come back from
 * UriSelector in onActivityResult under request code 1.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class BlockContactsFragment extends androidx.fragment.app.Fragment
{
    /**
     * Created in onViewCreated. The adapter wraps whitelistNames itself, so adding to or removing
     * from it and then calling notifyDataSetChanged is what updates the screen.
     */
    private List<String> whitelistNames,whitelistNumbers;
    private Button blockAllBtn,contactsBtn;
    private Context context;
    private View rootView;
    private ArrayAdapter<String> adapter;
    /**
     * Stays empty unless READ_PHONE_STATE is granted. It is passed to every ErrorReporter this
     * fragment creates.
     */
    private String deviceId="";


    /**
     * The context is kept only between onAttach and onDetach. Every handler below reads this
     * field, so they work only while the fragment is attached.
     */
    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept in a field because every snackbar in this class uses it as its anchor.
        rootView= inflater.inflate(R.layout.block_contacts, container, false);
        return rootView;
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // rootView is the same view returned by onCreateView and passed in here as view.
        contactsBtn=rootView.findViewById(R.id.ContactsBtn);
        blockAllBtn=rootView.findViewById(R.id.BlockAllBtn);

        ListView contactsListView=rootView.findViewById(R.id.ContactsListView);
        contactsListView.setLongClickable(true);
        whitelistNames=new ArrayList<>();
        whitelistNumbers=new ArrayList<>();

        // This connection is used only to load the table and is closed in the finally block below.
        DatabaseHelper dbHelper=new DatabaseHelper(getActivity(),"IPDB");
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        try
        {
            if(Build.VERSION.SDK_INT<23)
            {
                int readStatePermissionError=ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE);
                if(readStatePermissionError==PackageManager.PERMISSION_GRANTED)
                    deviceId= ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            }
            else
            {
                // On API 23 and above the id is the GSM id, then "#", then the CDMA id. String
                // concatenation turns a null id into the text null, so a device with no CDMA id
                // gives an id ending in "#null".
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED)
                {
                    TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId=tm.getDeviceId(TelephonyManager.PHONE_TYPE_GSM)+"#"+tm.getDeviceId(TelephonyManager.PHONE_TYPE_CDMA);
                }
            }

            // Counting the rows first skips the query on an empty table. The lists then stay
            // empty, and the finally block shows the not-found snackbar.
            long whitelistCount=DatabaseUtils.queryNumEntries(db,"WHITELIST");
            if(whitelistCount>0)
            {
                Cursor cursor = db.rawQuery("SELECT ID,NAME,NUMBER FROM WHITELIST", null);
                if (cursor != null && cursor.moveToFirst())
                {
                    String name,number;
                    do
                    {
                        // Column 0 (ID) is selected but not read. The name and number are added in
                        // the same step so their indices stay aligned.
                        name=cursor.getString(1);
                        number=cursor.getString(2);
                        whitelistNames.add(name);
                        whitelistNumbers.add(number);
                    }
                    while (cursor.moveToNext());
                    cursor.close(); //Avoiding memory leak...
                }
            }
        }
        catch(Exception e)
        {
            // Any failure while reading the device id or the table lands here. The lists keep
            // whatever rows were added before the failure.
            Snackbar.make(rootView," CRASH PREVENTED ..",Snackbar.LENGTH_LONG).show();
            ErrorReporter errorReporter = new ErrorReporter(context.getApplicationContext(),deviceId);
            errorReporter.reportError("API29_BC1_CRASH");
        }
        finally
        {
            db.close();
            dbHelper.close(); //Important

            // The adapter is built in the finally block so the list is bound even after a failure,
            // with whatever rows were loaded.
            adapter=new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, whitelistNames);
            contactsListView.setAdapter(adapter);
            if(whitelistNames.isEmpty())
                Snackbar.make(rootView," BLOCKED CONTACTS NOT FOUND ..",Snackbar.LENGTH_LONG).show();
        }


        contactsBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button stays disabled until onActivityResult re-enables it, so a second tap
                // cannot open a second picker.
                contactsBtn.setEnabled(false);
                Intent intent = new Intent(context, UriSelector.class);
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        });


        blockAllBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                androidx.appcompat.app.AlertDialog.Builder confirmDialog=new androidx.appcompat.app.AlertDialog.Builder(context);
                confirmDialog.setIcon(R.drawable.splash);
                confirmDialog.setTitle("Kind Attention :");
                confirmDialog.setMessage("Your all phone contacts will be blocked, are you sure..??");
                confirmDialog.setPositiveButton("Yes, Block All Contacts", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // blockAllContacts runs on the UI thread inside this click. The button is
                        // re-enabled on both outcomes, and only a false result shows the failure
                        // snackbar.
                        blockAllBtn.setEnabled(false);
                        if(blockAllContacts())
                        {
                            blockAllBtn.setEnabled(true);
                        }
                        else
                        {
                            blockAllBtn.setEnabled(true);
                            Snackbar.make(rootView, " FAILED TO BLOCK ALL CONTACTS ..", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                androidx.appcompat.app.AlertDialog alertDialog=confirmDialog.create();
                alertDialog.show();
            }
        });


        contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes whitelistNames directly because the adapter displays that
                // list.
                final String itemName=whitelistNames.get(position);
                try
                {
                    androidx.appcompat.app.AlertDialog.Builder confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    confirmDialog.setTitle("Remove :");
                    confirmDialog.setMessage("Do you really want to remove " + itemName + " from the whitelist? Auto SMS will be sent to this number in future..!!");
                    confirmDialog.setPositiveButton("I know", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The database delete matches on NAME, so it removes every row with
                            // this name. The loop below mirrors that by matching names, not
                            // positions.
                            if(removeFromWhitelist(itemName))
                            {
                                // Names and numbers are kept in parallel, so drop both entries
                                for (int k = whitelistNames.size() - 1; k >= 0; k--)
                                {
                                    String name = whitelistNames.get(k);
                                    // This comparison treats null names as equal. Walking from the
                                    // end keeps the indices not yet visited valid after a removal.
                                    if (name == null ? itemName == null : name.equals(itemName))
                                    {
                                        whitelistNames.remove(k);
                                        whitelistNumbers.remove(k);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                Snackbar.make(rootView," REMOVED FROM BLOCKED LIST ..."	,Snackbar.LENGTH_LONG).show();
                            }
                            else
                            {
                                Snackbar.make(rootView," UNABLE TO REMOVE...",Snackbar.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                    });
                    confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    androidx.appcompat.app.AlertDialog alertDialog = confirmDialog.create();
                    alertDialog.show();
                }
                catch(Exception e)
                {
                    Snackbar.make(rootView," CRASH PREVENTED ..",Snackbar.LENGTH_LONG).show();
                    ErrorReporter errorReporter = new ErrorReporter(context.getApplicationContext(),deviceId);
                    errorReporter.reportError("API29_BC2_CRASH");
                }
                return true;
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The button is re-enabled for every result, including request codes other than 1.
        contactsBtn.setEnabled(true);
        if(requestCode==1)
        {
            if(resultCode==Activity.RESULT_OK)
            {
                // The two extras are read as parallel lists: the loop takes its size from the
                // numbers list and reads the name at the same index.
                ArrayList<String> TempWhitelistNames = data.getStringArrayListExtra("WhitelistNames");
                final ArrayList<String> TempWhitelistNumbers = data.getStringArrayListExtra("WhitelistNumbers");

                DatabaseHelper dbHelper=new DatabaseHelper(context,"IPDB");
                SQLiteDatabase db=dbHelper.getWritableDatabase();
                try
                {
                    final int totalSize = TempWhitelistNumbers.size();
                    long insertCount = 0;
                    // All inserts share one transaction and are committed together by
                    // setTransactionSuccessful and endTransaction.
                    db.beginTransaction();
                    String number,name;
                    int duplicateCount = 0;
                    int failedCount = 0;
                    ContentValues values;
                    for (int i = 0; i < totalSize; i++)
                    {
                        number = TempWhitelistNumbers.get(i);
                        name = TempWhitelistNames.get(i);
                        // The check runs against the in-memory list, which grows as rows are
                        // inserted. A number picked twice is therefore counted once as inserted
                        // and once as a duplicate. For example, 5 picks with 1 number already
                        // listed and 1 number repeated give 3 inserted and 2 found in the list, if
                        // no insert fails.
                        if (!whitelistNumbers.contains(number))
                        {
                            values = new ContentValues();
                            values.putNull("ID");
                            values.put("NAME", name);
                            values.put("NUMBER", number);
                            // SQLiteDatabase.insert returns -1 on failure. A failed row is counted
                            // and left out of the in-memory lists.
                            if(db.insert("WHITELIST",null,values)!=-1)
                            {
                                whitelistNames.add(name);
                                whitelistNumbers.add(number);
                                adapter.notifyDataSetChanged();
                                insertCount++;
                            }
                            else{ failedCount++; }
                        }
                        else { duplicateCount++;}
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // The three counts always add up to totalSize, because each picked entry is
                    // counted exactly once as inserted, failed or duplicate.
                    androidx.appcompat.app.AlertDialog.Builder confirmDialog=new androidx.appcompat.app.AlertDialog.Builder(context);
                    confirmDialog.setTitle("Summary :");
                    confirmDialog.setMessage("Success in whitelisting..." +
                            "\nSelected Contacts : " + totalSize +
                            "\nInsertion Contacts : " + insertCount +
                            "\nUnable to Insertion : " + failedCount +
                            "\nFound In White list : " + duplicateCount);
                    confirmDialog.setPositiveButton("OKay", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    androidx.appcompat.app.AlertDialog alertDialog=confirmDialog.create();
                    alertDialog.show();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Snackbar.make(rootView," CRASH PREVENTED ..",Snackbar.LENGTH_LONG).show();
                    ErrorReporter errorReporter = new ErrorReporter(context.getApplicationContext(),deviceId);
                    errorReporter.reportError("API29_BC3_CRASH");
                }
                finally
                {
                    db.close();
                    dbHelper.close(); //Important
                }
            }
            else if(resultCode==Activity.RESULT_CANCELED)
            {
                // Only a cancel shows feedback. Any other result code does nothing beyond
                // re-enabling the button.
                Snackbar.make(rootView," NOT SELECTED ANY CONTACTS...",Snackbar.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        // After this point the handlers above can no longer read a context.
        context=null;
    }


    /**
     * Reads every phone number from the device contacts, sorted ascending by primary sort key, and
     * strips dashes, spaces and parentheses from each one. It keeps the first name seen for each
     * stripped number and inserts the numbers not already listed into WHITELIST in one
     * transaction. Returns true only when the cursor has at least one row and no exception occurs.
     * A null or empty cursor returns false.
     */
    private Boolean blockAllContacts()
    {
        List<String> contactName=new ArrayList<>();
        List<String> contactNumber=new ArrayList<>();
        HashSet<String> uniqueSet=new HashSet<>();
        boolean result=false;
        ContentResolver cResolver=context.getContentResolver();
        Cursor contactsCursor=cResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone._ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER},null,null,ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY+" ASC");
        DatabaseHelper dbHelper=new DatabaseHelper(context,"IPDB");
        SQLiteDatabase db=dbHelper.getWritableDatabase();

        try
        {
            if(contactsCursor!=null && contactsCursor.moveToFirst())
            {
                String name,number;
                do
                {
                    name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // For example, "(555) 123-4567" becomes "5551234567". Other characters such as
                    // "+" are kept.
                    number = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
                    // HashSet.add returns false for a repeated number, so only the first contact
                    // in sort order is kept for each stripped number.
                    if(uniqueSet.add(number))
                    {
                        contactName.add(name);
                        contactNumber.add(number);
                    }
                }
                while (contactsCursor.moveToNext());
                db.beginTransaction();
                final int totalSize = contactNumber.size();
                long insertCount=0;
                int failedCount=0;
                ContentValues contentValues;
                for(int j=0;j<totalSize;j++)
                {
                    number=contactNumber.get(j);
                    name = contactName.get(j);
                    // Numbers already in the list are skipped without being counted, so they
                    // appear in neither total of the snackbar.
                    if (!whitelistNumbers.contains(number))
                    {
                        contentValues = new ContentValues();
                        contentValues.putNull("ID");
                        contentValues.put("NAME", name);
                        contentValues.put("NUMBER", number);
                        if(db.insert("WHITELIST",null,contentValues)!=-1)
                        {
                            whitelistNames.add(name);
                            whitelistNumbers.add(number);
                            adapter.notifyDataSetChanged();
                            insertCount++;
                        }else{ failedCount++;}
                    }

                }
                db.setTransactionSuccessful();
                db.endTransaction();

                // For example, 40 unique numbers with 10 already listed and no failures show "
                // INSERTED:30 - FAILED:0..".
                String resultDisplay=" INSERTED:" +insertCount+
                        " - FAILED:" +failedCount+
                        "..";
                Snackbar.make(rootView,resultDisplay,Snackbar.LENGTH_LONG).show();
                result=true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Snackbar.make(rootView," CRASH PREVENTED ..",Snackbar.LENGTH_LONG).show();
            ErrorReporter errorReporter = new ErrorReporter(context.getApplicationContext(),deviceId);
            errorReporter.reportError("API29_BC5_CRASH");
        }
        finally
        {
            if(contactsCursor!=null) contactsCursor.close(); //Avoiding memory leak...
            db.close();
            dbHelper.close(); //Important
        }
        return result;
    }

    /**
     * Deletes every WHITELIST row whose NAME equals itemName, passing the name as a bound
     * argument. Returns true only when at least one row is deleted. On an exception it shows a
     * snackbar, sends a report and returns false.
     */
    private Boolean removeFromWhitelist(final String itemName)
    {
        boolean result=false;
        final DatabaseHelper dbHelper=new DatabaseHelper(context,"IPDB");
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        try
        {
            db.beginTransaction();
            int delete=db.delete("WHITELIST","NAME = ?",new String[]{itemName});
            db.setTransactionSuccessful();
            db.endTransaction();
            // A delete that matches no rows still commits, but it returns false, so the caller
            // shows "UNABLE TO REMOVE".
            if(delete>0) { result=true; }
        }
        catch(Exception e)
        {
            Snackbar.make(rootView," CRASH PREVENTED ..",Snackbar.LENGTH_LONG).show();
            ErrorReporter errorReporter = new ErrorReporter(context.getApplicationContext(),deviceId);
            errorReporter.reportError("API29_BC4_CRASH");
        }
        finally
        {
            db.close();
            dbHelper.close(); //Important
        }
        return result;
    }

}
