/*
 * Handles phone numbers with libphonenumber and Android's telephony and contacts services. It
 * validates a national number against a region, formats it as E.164, checks that the SIM is ready,
 * reads the SIM's country and looks up a contact's display name. The uppercase region string from
 * getOperatorCountryCodeString is the form that validatePhone and getOperatorCountryCodeNum take.
 * A number formatted by getFormattedNumber has the leading "+" that phoneToChannel needs.
 */
package com.ixretec.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixretec.android.log.Logger;

import java.util.Locale;

public class PhoneUtils {
    /**
     * Channel names are the number's digits after "wa".
     */
    private static final String CHANNEL_FORMAT = "wa%s";

    public static Phonenumber.PhoneNumber validatePhone(String nationalPhone, String countryCode, int countryCodeNum) {
        Logger.d("nationalPhone[%s], country Code [%s][%d]", nationalPhone, countryCode, countryCodeNum);
        // Returns null for empty input, for a parse failure (only logged) and for a number the
        // library deems invalid for the region; countryCodeNum is only logged.
        if (!TextUtils.isEmpty(nationalPhone)) {
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                final Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
                // The parse fills the given PhoneNumber object, and countryCode is the region used
                // when the input has no leading "+".
                phoneUtil.parse(nationalPhone, countryCode, number);
                if (phoneUtil.isValidNumber(number)) {
                    return number;
                }
            } catch (NumberParseException e) {
                Logger.e("[%s]", e.getMessage());
            }
        }
        return null;
    }

    public static String getFormattedNumber(@NonNull Phonenumber.PhoneNumber phoneNumber) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // E.164 gives "+" followed by the country code and national digits, with no spaces.
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static boolean simStateValid(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final int simState = tm.getSimState();
        boolean simOK = false;
        // Only SIM_STATE_READY yields true; states not listed here also return false and log
        // nothing.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_UNKNOWN:
                Logger.e("Sim card is missing or invalid");
                break;
            case TelephonyManager.SIM_STATE_READY:
                Logger.d("Sim card is OK");
                simOK = true;
                break;
        }
        return simOK;
    }

    public static String getOperatorCountryCodeString(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uppercasing with Locale.US keeps the result independent of the device locale's casing
        // rules.
        final String opCountryCode = tm.getSimCountryIso().toUpperCase(Locale.US);
        Logger.d("country code is [%s]", opCountryCode);
        return opCountryCode;
    }

    public static int getOperatorCountryCodeNum(String opCountryCode) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // For a region the library does not recognise, this returns 0.
        final int countryCodeNum = phoneUtil.getCountryCodeForRegion(opCountryCode);
        Logger.d("country code is [%d]", countryCodeNum);
        return countryCodeNum;
    }

    public static String phoneToChannel(String phoneNumber) {
        String result = "";
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Input without a leading "+" yields an empty string, e.g. "+15551234" gives
            // "wa15551234" but "15551234" gives "".
            if (phoneNumber.startsWith("+"))
                result = String.format(CHANNEL_FORMAT, phoneNumber.substring(1));
        }
        return result;
    }

    public static String getNameForPhone(String phoneNumber, Context context) {
        String contactName = phoneNumber;
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        final String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        final Cursor cursor = cr.query(uri, projection, null, null, null);

        if (cursor != null) {
            // The first matching contact wins; with no match, or a null cursor, the caller gets
            // the number itself back.
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return contactName;
    }
}
