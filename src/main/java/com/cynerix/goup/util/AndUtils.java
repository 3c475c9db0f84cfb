/*
 * Static helpers with no shared state. They cover byte formatting and BCD decoding, metric and
 * imperial conversions, and conversion between Date and the database text form in either the
 * device's default zone or GMT. They also do calendar arithmetic and look up a contact name
 * through the contacts provider.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions shared by the library and the app: units, dates in the database's text form, BCD and
 * the hex text that the command handlers match.
 */
public class AndUtils {

    /** The text form of dates in the databases. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Used by the NoTimeZone variants, so their text and dates do not depend on the device's zone
     * setting.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** Two lowercase hex digits and a space per byte: {0xff, 0x0a} gives "ff 0a ". */
    public static String stringFromBytes(byte[] data) {
        // Three characters per byte is exactly the length of the result.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            // Masking gives 0..255, so a negative byte such as -1 prints as "ff" rather than a
            // sign-extended value.
            sb.append(String.format(Locale.US, "%02x ", b & 0xff));
        }
        return sb.toString();
    }

    public static ArrayList<Byte> appendBytes(List<Byte> list, byte[] data) {
        // Builds a new list, so the caller's list is left unchanged.
        ArrayList<Byte> result = new ArrayList<Byte>(list);
        for (byte b : data) {
            result.add(b);
        }
        return result;
    }

    /** 0x59 gives 59. */
    public static int bcdToDec(byte b) {
        // The high nibble gives the tens and the low nibble the units. Nibbles above 9 are not
        // checked, so 0x1a gives 1*10 + 10 = 20.
        return ((b >> 4) & 0x0f) * 10 + (b & 0x0f);
    }

    public static float kgCovertToLb(float kg) {
        // lbCovertToKG divides by the same factor, so the two conversions undo each other apart
        // from float rounding.
        return kg * 2.20462f;
    }

    public static float lbCovertToKG(float lb) {
        return lb / 2.20462f;
    }

    public static float cmCovertToInch(float cm) {
        return cm / 2.54f;
    }

    public static float inchConvertToCM(float inch) {
        return inch * 2.54f;
    }

    public static float mCovertToMile(float m) {
        return m / 1609.344f;
    }

    /** Minutes per km for a speed in km/h; 0 when standing. */
    public static double paceFromSpeedInDouble(double speed) {
        // For example, 12 km/h gives 60 / 12 = 5.0 minutes per km. Negative speeds also give 0.
        return speed > 0 ? 60.0 / speed : 0;
    }

    /** Seconds as "HH:mm:ss". */
    public static String stringFromTimeIntervalWithSec(long seconds) {
        // Hours do not wrap at 24, so 90061 seconds gives "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Seconds as "HH:mm:ss.SSS". */
    public static String stringFromTimeIntervalWithMesc(long seconds) {
        // The fraction is always ".000" because the input is whole seconds.
        return stringFromTimeIntervalWithSec(seconds) + ".000";
    }

    public static String stringFromDate(Date date, TimeZone timeZone, String format) {
        // A null date gives an empty string instead of throwing.
        if (date == null) {
            return "";
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }

    public static String stringFromDate(Date date) {
        return stringFromDate(date, TimeZone.getDefault(), DATE_FORMAT);
    }

    public static String stringFromDateNoTimeZone(Date date) {
        return stringFromDate(date, GMT, DATE_FORMAT);
    }

    private static Date dateFromString(String string, TimeZone timeZone) {
        // Both null text and text that fails to parse give null.
        if (string == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        sdf.setTimeZone(timeZone);
        try {
            return sdf.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /** null for text that is not a date. */
    public static Date dateFromString(String string) {
        return dateFromString(string, TimeZone.getDefault());
    }

    public static Date dateFromStringNoTimeZone(String string) {
        return dateFromString(string, GMT);
    }

    /** month runs from 1 to 12. */
    public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        // Clearing first zeroes the milliseconds, so two calls with the same fields give equal
        // Dates.
        c.clear();
        // Calendar months are zero-based, hence month - 1. The default calendar is lenient, so
        // out-of-range fields roll over: day 32 of month 1 gives the first day of month 2.
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }

    public static Date getDateByInt(int year, int month, int day, TimeZone timeZone) {
        return getDateByInt(year, month, day, 0, 0, 0, timeZone);
    }

    public static Date getDateByIntNoTimeZone(int year, int month, int day, int hour, int minute, int second) {
        return getDateByInt(year, month, day, hour, minute, second, GMT);
    }

    public static Date getDateOffsetSecond(Date date, int seconds, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        // Negative seconds move the date back.
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }

    /** The start of the date's day in the time zone. */
    public static Date getNormalizedDate(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        // Midnight is taken in the given zone, so the same instant can fall on different days in
        // different zones.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date to the whole second. */
    public static Date getNormalizedTime(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Whole years from the date of birth to today. */
    public static int getAge(Date dateOfBirth) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(dateOfBirth);
        Calendar now = Calendar.getInstance();
        // Starts from the difference in calendar years and takes one off while this year's
        // birthday is still ahead. For example, a birthday on day 15 of a month, with today being
        // day 10 of that month 34 years later, gives 34 - 1 = 33.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /** The contact's name for a phone number, or null when it is not in the contacts. */
    public static String getNameFormContactNumber(Context context, String number) {
        // The number is URI-encoded before it is appended, so characters such as "+" or spaces
        // stay inside a single path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // When several contacts share the number, only the first row's display name is
                // returned.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure, such as a missing contacts permission, is logged and the method returns
            // null.
            DLog.e("AndUtils", "contact lookup failed: " + e.getMessage());
        } finally {
            // The finally block closes the cursor on every path, including the early return of a
            // name.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
