/*
 * Defines the local SQLite schema: a helper opened by name, fixed at schema version 1, that
 * creates seven tables of TEXT columns the first time the database is opened. The other classes
 * here open it under the name "IPDB". SyncResponseListener updates the USER, AUTOSYNC and SETTINGS
 * tables at ID=1, so those tables are expected to hold one row each.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context, String DATABASE_NAME)
    {
        // Version 1 with a null cursor factory; because onUpgrade has an empty body, raising this
        // number would leave existing tables exactly as they are.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // Every value, including times and flags, is stored as TEXT, and AUTOINCREMENT IDs are
        // never reused after a delete.
        db.execSQL("CREATE TABLE SMSTABLE(ID INTEGER PRIMARY KEY AUTOINCREMENT, MSG TEXT, SETBYUSER TEXT);");
        db.execSQL("CREATE TABLE SETTINGS(ID INTEGER PRIMARY KEY AUTOINCREMENT, LASTTIME TEXT, SSTOP TEXT, REPEAT TEXT, PHONESMS TEXT, GATEWAYMSG TEXT, WHATSTYPE TEXT, WHATSSENT TEXT, TODAY TEXT, ASK TEXT, SMSREPLY TEXT, SENDERIDS TEXT, ASKIDS TEXT );");
        db.execSQL("CREATE TABLE USER(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, EMAIL TEXT, MOBILE TEXT, CNTRYNAME TEXT, CNTRYCODE TEXT, BIZ TEXT, AREA TEXT, DEALER TEXT, TYPE TEXT, INSTALL TEXT, KEYGEN TEXT);");
        db.execSQL("CREATE TABLE WHITELIST(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, NUMBER TEXT);");
        db.execSQL("CREATE TABLE DOBSCHEDULAR(ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, NUMBER TEXT, SCHEDULED_TYPE TEXT, SCHEDULED_DATE TEXT, SMS_TEXT TEXT, REPEAT_AGAIN TEXT, NOTIFY_BEFORE TEXT, SCHEDULED_HOUR TEXT, SEND_AS TEXT, CREATED_AT TEXT, NEXT_SYSTEM_TIME TEXT );");
        db.execSQL("CREATE TABLE AUTOSYNC(ID INTEGER PRIMARY KEY AUTOINCREMENT, DEALERPHONE TEXT, NOTIFDATE TEXT);");
        db.execSQL("CREATE TABLE SCHEDULED(ID INTEGER PRIMARY KEY AUTOINCREMENT, BIRTHDAYS TEXT, SERVICES TEXT, TODAY TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
