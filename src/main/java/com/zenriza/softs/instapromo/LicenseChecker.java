/*
 * Decides whether the app may keep running by comparing today's date with the INSTALL date stored
 * in the USER table, together with the TYPE stored next to it. checkLicense returns "READY" when
 * use is allowed and a status message otherwise. Every non-ready outcome also shows a
 * ServiceNotifier with a longer explanation. As with the other readers, each call opens and closes
 * its own DatabaseHelper.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LicenseChecker {
    // Days after INSTALL that a demo and a licence stay valid; LicenseChecker2 uses the same.
    static final long DEMO_DAYS = 1, LICENSE_DAYS = 364;
    Context context;
        private String tag;
    LicenseChecker(Context context, String tag)
    {
                this.context = context;
                this.tag = tag;
    }
    /**
     * Only the first USER row is read. A TYPE other than exactly "DEMO" or "LICENSE" never expires
     * and returns "READY".
     */
    final String checkLicense()
    {
        String result = "NOT ABLE TO READ THE THINGS";
        DatabaseHelper databaseHelper = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
		try {
			long num_of_entries = DatabaseUtils.queryNumEntries(sqLiteDatabase, "USER");
			if (num_of_entries != 0L) {
				String query = "SELECT TYPE, INSTALL FROM USER";
				Cursor cursor = sqLiteDatabase.rawQuery(query, null);
				String tdate, idate;
				long diff, diffd;
				boolean demo = false, license = false;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String TYPE = cursor.getString(0);
						String INSTALL = cursor.getString(1);
						// Today is formatted to dd/MM/yyyy and then parsed back, so both dates
						// land on midnight in the default time zone. INSTALL must be stored in the
						// same format; otherwise parse throws and the catch path runs.
						tdate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
						idate = INSTALL;

						SimpleDateFormat sdformat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
						Date d1 = sdformat.parse(tdate);
						Date d2 = sdformat.parse(idate);

						// days between today and the install date
						diff = Math.abs(d1.getTime() - d2.getTime());
						// One day is 86,400,000 ms, so dates three calendar days apart give diffd
						// 3. Math.abs makes a future install date count the same as a past one.
						// The division truncates, so a span that includes a 23-hour
						// daylight-saving day counts one day fewer.
						diffd = diff / (24 * 60 * 60 * 1000);
						String diffs = Long.toString(diffd);

						// A demo is valid for 0 and 1 days, a licence up to 364 days; after
						// that each stays expired.
						if (diffd > DEMO_DAYS) {
							demo = true;
						}
						if (diffd > LICENSE_DAYS) {
							license = true;
						}

						// contentEquals is case-sensitive, so "demo" does not match. A null TYPE
						// throws and ends in the catch path.
						if (TYPE.contentEquals("DEMO") && demo == true) {
							result = "DEMO EXPIRED CONTACT US BY OPENING THIS APP...";
							// The notifier is shown right away, before the result goes back to the
							// caller.
							ServiceNotifier notifier = new ServiceNotifier(context, result, "PLEASE PURCHASE THE LICENSE, IF YOU WANTS TO WORK THIS APP FURTHER, YOU CAN CONTACT US FROM THE APP DASHBOARD..");
							notifier.show();
						} else if (TYPE.contentEquals("LICENSE") && license == true) {
							result = "LICENSE EXPIRED CONTACT US BY OPENING THIS APP";
							ServiceNotifier notifier = new ServiceNotifier(context, result, "PLEASE RENEW YOUR LICENSE, IF YOU WANTS TO WORK THIS APP FURTHER, YOU CAN CONTACT US FROM THE APP DASHBOARD..");
							notifier.show();
						} else {
							result = "READY";
						}
					} else {
						// Reached when the count found rows but the query returns none.
						result = "NOT ABLE TO READ THE THINGS";
						ServiceNotifier notifier = new ServiceNotifier(context, result, "WE DO NOT KNOW THE EXACT ERROR, BUT SOMETHING IS NULL AND IT SHOULD NOT BE NULL, IN ORDER TO WORK FURTHER AHEAD..");
						notifier.show();
					}
					cursor.close();
				} else {
					result = "NOT ABLE TO READ THE THINGS";
					ServiceNotifier notifier = new ServiceNotifier(context, result, "WE DO NOT KNOW THE EXACT ERROR, BUT SOMETHING IS NULL AND IT SHOULD NOT BE NULL, IN ORDER TO WORK FURTHER AHEAD..");
					notifier.show();
				}
			} else {
                // An empty USER table means no registration has been stored, so this asks the user
                // to register.
                result = "REGISTER TO START SENDING AUTO SMS";
                ServiceNotifier serviceNotifier = new ServiceNotifier(context,result,"PLEASE REGISTER YOURSELF, IN ORDER TO START THE AUTO SMS, IT HAS JUST FEW SIMPLE STEPS & ITS ALL FREE..");
                serviceNotifier.show();
            }
		}
		catch(Exception e)
		{
            // Any failure, including an unparseable date, overwrites the result and is reported
            // under tag.
            result = "NOT ABLE TO READ THE THINGS";
            ServiceNotifier notifier = new ServiceNotifier(context,result,"WE DO NOT KNOW THE EXACT ERROR, BUT SOMETHING IS NULL AND IT SHOULD NOT BE NULL, IN ORDER TO WORK FURTHER AHEAD..");
            notifier.show();
            ErrorReporter error = new ErrorReporter(context,tag);
            error.reportError("API29_GVT1_CRASH");
		}
        finally {
        sqLiteDatabase.close();
        databaseHelper.close();
		}
        return result;

    }
}
