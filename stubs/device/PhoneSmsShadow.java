// Stand-in for a phone's SMS service, for the tests under Robolectric (README: Stand-ins).
package com.zenriza.softs.instapromo;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Stand-in for the phone's SMS service, which Robolectric lacks ("Sms is not supported"):
 * divideMessage splits a text as GSM 7-bit SMS does, 160 characters in one part, else 153 a part.
 */
@Implements(SmsManager.class)
public class PhoneSmsShadow extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        if (parts.isEmpty()) {
            parts.add("");
        }
        return parts;
    }
}
