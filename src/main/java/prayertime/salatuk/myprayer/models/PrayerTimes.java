/*
 * Produces a day's prayer times in one of two ways, depending on a preference. It either reads
 * them from a static per-city table through the content resolver, or computes them with PrayTime
 * from the stored latitude, longitude and method settings. Both overloads read the same preference
 * keys. The listener overload queries the table on an AsyncTask, and it runs the computed path
 * straight away on the caller's thread. In both cases it reports through PrayerListener.onFinished
 * with strings, Calendars and the caller's id. The synchronous overload returns Calendars, or null
 * on a failed query, a missing row or a parse error.
 */
package prayertime.salatuk.myprayer.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.data.PrayerDbContract;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * PrayerTimes class to get prayers time either static from the local database or by calculations.
 */

public class PrayerTimes {

    private Context mContext;

    public PrayerTimes(Context context) {
        mContext = context;
    }

    /**
     * Get prayers based on user preference.
     * Could be static or calculated based on user location.
     * @param id unique identifier for the request
     * @param calendar Calendar instance.
     * @param listener prayer listener callback.
     */
    public void getPrayerTimes(Calendar calendar, int id, PrayerListener listener) {
        // Latitude and longitude are stored as strings and parsed with Double.parseDouble only in
        // the computed branch. A non-numeric stored value therefore throws there, not here.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String latitude = preferences.getString(mContext.getString(R.string.pref_location_latitude_key),
                mContext.getString(R.string.pref_location_latitude_default));
        String longitude = preferences.getString(mContext.getString(R.string.pref_location_longitude_key),
                mContext.getString(R.string.pref_location_longitude_default));
        int fajrOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_fajr_key), 0);
        int sunriseOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_sunrise_key), 0);
        int dhuhrOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_zuhr_key), 0);
        int asrOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_asr_key), 0);
        int maghribOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_maghrib_key), 0);
        int ishaOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_isha_key), 0);
        // The order here must match the table column order, because adjustPrayerOffset adds
        // offsets[i] to prayer i by position.
        int[] offsets = {fajrOffset, sunriseOffset, dhuhrOffset, asrOffset, maghribOffset, ishaOffset};
        // Offset in hours on the requested date, daylight time included. Example: 10,800,000 ms
        // gives 3.0; half-hour zones give fractions such as 5.5.
        double timeZone = calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / (1000.0 * 60 * 60);
        String city = preferences.getString(mContext.getString(R.string.pref_location_city_key)
                , mContext.getString(R.string.pref_location_city_default));
        boolean isStatic = preferences.getBoolean(mContext.getString(R.string.pref_location_static_state_key), false);
        // These settings are stored as strings and parsed to int, with "0" as the default. A
        // stored value that is not an integer throws NumberFormatException.
        int prayerMethod = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_methods_key), "0"));
        int asrMethod = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_asr_method_key), "0"));
        int highLats = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_higher_latitude_key), "0"));
        boolean is24 = preferences.getBoolean(mContext.getString(R.string.pref_time_format_key), true);
        // 0 = 24-hour format, 1 = 12-hour format
        int timeFormat = is24 ? 0 : 1;

        if (isStatic) {
            Uri uri = PrayerDbContract.StaticPrayerEntry
                    .buildStaticPrayerCityWithDate(Utils.cityMapper(city), Utils.getFormattedDate(calendar));

            // The task carries the id, calendar and listener so that its callback can tell the
            // caller which request finished and for which date.
            FetchPrayerFromDb fetchTask = new FetchPrayerFromDb(id, offsets, timeFormat, calendar, listener);
            fetchTask.execute(uri);
        } else {
            PrayTime prayers = new PrayTime();
            prayers.setTimeFormat(timeFormat);
            prayers.setCalcMethod(prayerMethod);
            prayers.setAsrJuristic(asrMethod);
            prayers.setAdjustHighLats(highLats);
            // Computed times get their minute offsets inside PrayTime through tune. Only table
            // rows go through adjustPrayerOffset.
            prayers.tune(offsets);
            ArrayList<String> prayerTimes = prayers.getPrayerTimes
                    (calendar, Double.parseDouble(latitude), Double.parseDouble(longitude), timeZone);
            try {
                ArrayList<Calendar> prayersCal = stringToCalendar(prayerTimes, calendar);

                // The callback fires before getPrayerTimes returns. If parsing fails, the listener
                // is never called for this id.
                listener.onFinished(prayerTimes, prayersCal, id);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get prayers based on user preference
     * This method synchronously get the prayers
     * @param calendar Calendar instance
     * @return Calendar Array List holding 6 prayers times
     */
    public ArrayList<Calendar> getPrayerTimes(Calendar calendar) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String latitude = preferences.getString(mContext.getString(R.string.pref_location_latitude_key),
                mContext.getString(R.string.pref_location_latitude_default));
        String longitude = preferences.getString(mContext.getString(R.string.pref_location_longitude_key),
                mContext.getString(R.string.pref_location_longitude_default));
        int fajrOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_fajr_key), 0);
        int sunriseOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_sunrise_key), 0);
        int dhuhrOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_zuhr_key), 0);
        int asrOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_asr_key), 0);
        int maghribOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_maghrib_key), 0);
        int ishaOffset = preferences.getInt(mContext.getString(R.string.pref_adjust_isha_key), 0);
        int[] offsets = new int[]{fajrOffset, sunriseOffset, dhuhrOffset, asrOffset, maghribOffset, ishaOffset};
        double timeZone = calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / (1000.0 * 60 * 60);
        String city = preferences.getString(mContext.getString(R.string.pref_location_city_key)
                , mContext.getString(R.string.pref_location_city_default));
        boolean isStatic = preferences.getBoolean(mContext.getString(R.string.pref_location_static_state_key), false);
        int prayerMethod = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_methods_key), "0"));
        int asrMethod = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_asr_method_key), "0"));
        int highLats = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_higher_latitude_key), "0"));
        boolean is24 = preferences.getBoolean(mContext.getString(R.string.pref_time_format_key), true);
        // 0 = 24-hour format, 1 = 12-hour format
        int timeFormat = is24 ? 0 : 1;

        if (isStatic) {
            final String[] STATIC_PRAYER_PROJECTION = {
                    "fajr",
                    "sunrise",
                    "dhuhr",
                    "asr",
                    "maghrib",
                    "isha",
            };

            Uri uri = PrayerDbContract.StaticPrayerEntry
                    .buildStaticPrayerCityWithDate(Utils.cityMapper(city), Utils.getFormattedDate(calendar));
            // Unlike FetchPrayerFromDb, this query runs on the calling thread.
            Cursor data = mContext.getContentResolver().query(uri, STATIC_PRAYER_PROJECTION, null, null, null);
            // query failed
            if (data == null) {
                return null;
            } else {
                // no data entered for this day yet
                if (!data.moveToFirst()) {
                    // With no row for the date, the cursor is closed here and control falls
                    // through to the final return null.
                    data.close();
                } else {
                    ArrayList<String> prayerTimes = new ArrayList<>();
                    // Columns arrive in projection order, so index 0 is fajr and index 5 is isha.
                    for (int i = 0; i < data.getColumnCount(); i++) {
                        prayerTimes.add(data.getString(i));
                    }
                    try {
                        // The row takes a round trip: parse, add DST and offsets, format, then
                        // parse again for the date. For example, "05:10" with a fajr offset of 3
                        // during daylight time becomes "06:13". The finally block closes the
                        // cursor after the return value has been computed.
                        return stringToCalendar(getPrayersString(prayerTimes, offsets, timeFormat, calendar), calendar);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } finally {
                        data.close();
                    }
                }
            }
        } else {
            PrayTime prayers = new PrayTime();
            prayers.setTimeFormat(timeFormat);
            prayers.setCalcMethod(prayerMethod);
            prayers.setAsrJuristic(asrMethod);
            prayers.setAdjustHighLats(highLats);
            prayers.tune(offsets);
            ArrayList<String> prayerTimes = prayers.getPrayerTimes
                    (calendar, Double.parseDouble(latitude), Double.parseDouble(longitude), timeZone);
            try {
                return stringToCalendar(prayerTimes, calendar);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Reached when the row is missing or a ParseException occurred in either branch.
        return null;
    }

    /**
     * parse prayers string into Calendar object
     *
     * @param prayers  prayer list
     * @param calendar date of the prayer list
     * @return prayers converted into a Calendar object
     * @throws ParseException if unable to parse string
     */
    private ArrayList<Calendar> stringToCalendar(ArrayList<String> prayers, Calendar calendar) throws ParseException {
        // A string containing "PM" is parsed as 12-hour, anything else as 24-hour. For example,
        // "01:30 PM" becomes 13:30. "01:30 AM" is read as HH:mm; DateFormat.parse stops after the
        // matched pattern, so the trailing " AM" is ignored and the result is 01:30.
        ArrayList<Calendar> calPrayer = new ArrayList<>();
        SimpleDateFormat dateFormat24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        SimpleDateFormat dateFormat12 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        for (int i = 0; i < prayers.size(); i++) {
            Date prayerDate;
            // The parsed Date sits on the formatter's base day, so only its hour and minute are
            // kept. The year, month and day are then copied from the requested calendar.
            Calendar c = Calendar.getInstance();
            if (prayers.get(i).contains("PM")) {
                prayerDate = dateFormat12.parse(prayers.get(i));
                c.setTime(prayerDate);
            } else {
                prayerDate = dateFormat24.parse(prayers.get(i));
                c.setTime(prayerDate);
            }
            c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calPrayer.add(c);
        }
        return calPrayer;
    }

    /**
     * add an offset of 1 hour to prayers time if in day light time
     *
     * @param prayers Calendar array
     */
    private void adjustPrayerDst(ArrayList<Calendar> prayers) {
        // Checks DST for the device zone on the prayer date. When it is true, every time gains one
        // hour.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // Only the first prayer's instant is tested, so the whole day either shifts by an hour or
        // doesn't. An empty list throws IndexOutOfBoundsException at get(0).
        if (timeZone.inDaylightTime(prayers.get(0).getTime())) {

            for (int i = 0; i < prayers.size(); i++) {
                prayers.get(i).add(Calendar.HOUR, 1);
            }
        }
    }

    /**
     * add the offset minutes of the offsets array to each prayer
     *
     * @param prayers Calendar array
     */

    private void adjustPrayerOffset(ArrayList<Calendar> prayers, int[] offsets) {
        for (int i = 0; i < prayers.size(); i++) {
            // Calendar.add carries across hours and days. For example, 23:58 with an offset of 5
            // becomes 00:03 on the next day, but the formatted string keeps only "00:03".
            prayers.get(i).add(Calendar.MINUTE, offsets[i]);
        }
    }

    /**
     * From ArrayList of calendar to an array list of string based on time format (12,24-hr)
     *
     * @param prayers    Calendar array
     * @param timeFormat 0, 1
     * @return string array of prayers
     */

    private ArrayList<String> prayerTimeFormat(ArrayList<Calendar> prayers, int timeFormat) {
        ArrayList<String> formattedPrayer = new ArrayList<>();
        // Locale.ENGLISH keeps the AM/PM marker in English. This matters because stringToCalendar
        // recognises 12-hour strings by the literal "PM".
        SimpleDateFormat dateFormatter12 = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        SimpleDateFormat dateFormatter24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        for (int i = 0; i < prayers.size(); i++) {
            // A timeFormat other than 0 or 1 matches neither branch, so the returned list is
            // empty.
            final int TIME_24 = 0;
            final int TIME_12 = 1;
            if (timeFormat == TIME_12) {
                formattedPrayer.add(dateFormatter12.format(prayers.get(i).getTime()));
            } else if (timeFormat == TIME_24) {
                formattedPrayer.add(dateFormatter24.format(prayers.get(i).getTime()));
            }
        }
        return formattedPrayer;
    }

    /**
     * Adjust Prayers offsets and format then return the formatted String
     *
     * @param prayers    prayer String
     * @param offsets    prayers offsets offset time in minutes
     * @param timeFormat time format based on user preference
     * @return formatted string Array
     */

    private ArrayList<String> getPrayersString(ArrayList<String> prayers, int[] offsets, int timeFormat, Calendar calendar)
            throws ParseException {
        // DST comes before the offsets, so offsets are applied to the already shifted times.
        // Formatting comes last because its output is strings that callers parse again.
        ArrayList<Calendar> calPrayer = stringToCalendar(prayers, calendar);
        adjustPrayerDst(calPrayer);
        adjustPrayerOffset(calPrayer, offsets);
        return prayerTimeFormat(calPrayer, timeFormat);
    }

    /**
     * Async task to fetch data from Db
     */
    private class FetchPrayerFromDb extends AsyncTask<Uri, Void, ArrayList<String>> {
        /**
         * The column order defines the positional index used for offsets and by every caller of
         * the returned lists.
         */
        String[] STATIC_PRAYER_PROJECTION = {
                "fajr",
                "sunrise",
                "dhuhr",
                "asr",
                "maghrib",
                "isha",
        };

        private int[] mOffsets;
        private int mTimeFormat;
        private Calendar mCalendar;
        private PrayerListener mListener;
        private int mId;

        private FetchPrayerFromDb(int id, int[] offsets, int timeFormat, Calendar calendar, PrayerListener listener) {
            mId = id;
            mOffsets = offsets;
            mTimeFormat = timeFormat;
            mCalendar = calendar;
            mListener = listener;
        }

        @Override
        protected ArrayList<String> doInBackground(Uri... uris) {
            Uri uri = uris[0];
            // This runs on the AsyncTask's background thread, so the query does not block the
            // caller.
            Cursor data = mContext.getContentResolver().query(uri, STATIC_PRAYER_PROJECTION, null, null, null);
            // query failed
            if (data == null) {
                return null;
            } else {
                // no data entered for this day yet
                if (!data.moveToFirst()) {
                    data.close();
                } else {
                    ArrayList<String> prayerTimes = new ArrayList<>();
                    for (int i = 0; i < data.getColumnCount(); i++) {
                        prayerTimes.add(data.getString(i));
                    }
                    try {
                        // Returns the shifted, offset and formatted strings. If a ParseException
                        // occurs, execution continues past the finally block and the raw column
                        // strings are returned instead.
                        return getPrayersString(prayerTimes, mOffsets, mTimeFormat, mCalendar);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } finally {
                        data.close();
                    }
                    return prayerTimes;
                }
            }
            // Null when the query failed or the table has no row for the date. onPostExecute then
            // skips the listener.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> arrayList) {
            super.onPostExecute(arrayList);
            // No row for the day, or the query failed: there are no times to hand on.
            if (arrayList == null) {
                return;
            }
            try {
                // The strings are parsed again on the main thread to build the Calendar list,
                // dated with the request's calendar, for the callback.
                ArrayList<Calendar> prayersCal = stringToCalendar(arrayList, mCalendar);
                mListener.onFinished(arrayList, prayersCal, mId);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
