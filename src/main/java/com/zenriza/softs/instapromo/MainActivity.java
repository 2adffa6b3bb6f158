/*
 * Hosts a navigation drawer and swaps fragments into one content frame. On creation it checks a
 * fixed set of permissions. On API 23 and up, a missing permission starts a request; an
 * all-granted result sets pendingReload, and onResume then shows the first screen. Older versions
 * show the first screen at once. The first screen is UserInfoFragment when the USER table is empty
 * and a network is up, and DashboardFragment otherwise. Refused permissions, an unexpected result
 * count, or no network on that first screen finish the activity.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Returns false and finishes the activity if the connectivity manager is null, so callers must
     * not assume the activity is still running after a false result. A network type the device
     * lacks has no info and counts as not connected.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // && binds tighter than ||, so this reads as mobile connected or wifi connected.
            // Either network alone is enough, and a null info for one type does not stop the other
            // from counting.
            if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED ||
                    wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                isConnected = true;
            }
        }
        catch (NullPointerException e) {
            Toast.makeText ( MainActivity.this, " SOME ERROR, EXITING..", Toast.LENGTH_LONG ).show (); finish ();
        }
        return isConnected;
    }


    /**
     * Picks the first screen from the row count of the USER table in the IPDB database. Zero rows
     * lead to UserInfoFragment, which is only shown with a network; any other count leads to
     * DashboardFragment. Each call opens and closes its own database helper.
     */
    private void showInitialFragment(){

        DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this, "IPDB");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "USER");
        db.close();
        databaseHelper.close();

        if (count == 0) {
            // When this is false, isNetworkConnected may already have finished the activity; this
            // branch then shows its own toast and finishes as well.
            if(isNetworkConnected()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new UserInfoFragment()).commit();
            }else{
                Toast.makeText ( MainActivity.this, " INTERNET IS NECESSARY ", Toast.LENGTH_LONG ).show (); finish ();
            }
        }
        else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DashboardFragment()).commit();

        }
    }

    /**
     * Exactly eight permissions are requested together, and onRequestPermissionsResult rejects any
     * result count other than eight, so changing this list means changing that check too.
     */
    private static String [] requiredPermissions = {
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * On API 23 and up its value, still 0, is passed as the request code. Below that, each
     * checkSelfPermission call overwrites it, so it ends up holding only the last result.
     */
    public int permissionState = 0;
    /**
     * Set once any required permission is not granted, and never reset within this instance.
     */
    public boolean permissionMissing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Sync the toggle's indicator with the current drawer state
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // From API 23, permissions are granted at run time, so each entry is checked. If any is
        // missing, the whole array is requested, and the first screen waits for the result and
        // onResume instead of being shown here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < requiredPermissions.length; i++) {
                if (checkSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED)
                    permissionMissing = true;
            }
            if (permissionMissing) {
                ActivityCompat.requestPermissions(this, requiredPermissions, permissionState);
            } else
                showInitialFragment();
        } else {
            //noinspection ResourceType
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WAKE_LOCK);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.VIBRATE);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_SMS);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
            permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG);
            // Below API 23, permissions are granted at install, so the checks above decide nothing
            // and the first screen is shown at once.
            showInitialFragment();
        }


    }

    /**
     * Set by an all-granted permission result and consumed by onResume, so the fragment
     * transaction is committed while the activity is resumed rather than at a point where saved
     * state would make a commit throw.
     */
    public boolean pendingReload = false;
    @Override
    public void onPause() {
        super.onPause();
        // A pause that comes after the grant but before the next resume drops the pending reload,
        // so onResume then does not show the first screen.
        pendingReload = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("perm:", Integer.toString(grantResults.length));
        //check permission
        // No results means the request was cut short: a screen recreated while the dialog is up
        // asks again at once. The answer of the dialog still showing follows, so it waits for that.
        if (grantResults.length == 0) {
            return;
        }
        // For example, a result of five entries toasts and finishes the activity even if all five
        // were granted.
        if (!(grantResults.length == 8)) {
            Toast.makeText(MainActivity.this, " PERMISSIONS LENGTH ISSUE ", Toast.LENGTH_LONG).show();
            finish();
        }else{
            boolean gotPermissions = true;
            // One entry that is not PERMISSION_GRANTED is enough: with seven granted and one
            // denied, gotPermissions ends false and the activity finishes.
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    gotPermissions = false;
            }
            // The first screen is not shown here; onResume shows it after this callback.
            if (gotPermissions)
                pendingReload = true;
            else{
                Toast.makeText ( MainActivity.this, " PERMISSIONS NEEDED TO WORK PROPERLY ", Toast.LENGTH_LONG ).show ();finish ();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pendingReload){
            pendingReload = false;
            showInitialFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action opens ContactFragment; the item still goes on to the superclass,
        // whose result is returned.
        if (item.getItemId() == R.id.action_settings) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ContactFragment()).commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Back first closes an open drawer; otherwise it asks before exiting. The superclass is not
     * called, so back never pops fragments, and it never finishes without the dialog's Yes.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(R.drawable.splash);
            alert.setTitle("Kind Attention :");
            alert.setMessage("Are you sure you want to exit from the Insta-Promo App..?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }

    }



    /**
     * Each drawer item replaces the content frame with a new fragment instance without adding to
     * the back stack, so the previous screen is discarded. An unlisted id changes nothing but
     * still closes the drawer.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.Dashboard) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DashboardFragment()).commit();
        }
        else if(id == R.id.Sms_Settings)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SmsSettingsFragment()).commit();
        else if(id == R.id.Block_Contacts)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new BlockContactsFragment()).commit();
        else if(id == R.id.Advanced_Settings)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AdvancedSettingsFragment()).commit();
        else if(id == R.id.User_Info)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new UserInfoFragment()).commit();
        else if(id == R.id.Schedule_Sms)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ScheduleFragment()).commit();
        else if(id == R.id.Edit_Schedule)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ScheduleEditorFragment()).commit();
        else if(id == R.id.Schedule_Backup)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new BackupFragment()).commit();

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected in the drawer, for unlisted ids too.
        return true;
    }

}
