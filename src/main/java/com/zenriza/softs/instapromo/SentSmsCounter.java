package com.zenriza.softs.instapromo;

import android.content.Context;

import java.io.File;
import java.util.Scanner;

/**
 * Counts the messages the app has sent by SMS, from its own record of the numbers sent to
 * (files/Numbers.txt).
 */
final class SentSmsCounter {
    Context context;
    private String tag;

    SentSmsCounter(Context context, String tag)
    {
        this.context = context;
        this.tag = tag;
    }

    /**
     * Returns 0 when there is no record yet, and -1 when it can't be read.
     */
    final int getSentSmsCount()
    {
        int count = 0;
        File file = new File(context.getFilesDir() + "/", "Numbers.txt");
        if (file.exists()) {
            try {
                Scanner scanner = new Scanner(file);
                // This counts whitespace-separated tokens. Numbers.txt keeps each number followed
                // by a space, so "9822012345 " counts as one.
                while (scanner.hasNext()) {
                    scanner.next();
                    count++;
                }
                scanner.close();
            } catch (Exception e) {
                // -1 keeps a read failure distinct from an empty record.
                count = -1;
                new ErrorReporter(context, tag).reportError("API29_SSC1_CRASH");
            }
        }
        return count;
    }
}
