/*
 * Checks PrayerTimes in computed mode by writing settings into default SharedPreferences. It
 * compares the six returned Calendars, as minutes of the day, with fixed expected values within 2
 * minutes. setUp turns the static flag off and sets Johannesburg coordinates. Each test fixes the
 * JVM default time zone through day(), and tearDown restores it. The cases cover the listener and
 * synchronous calls, the asr method, the calculation method, per-prayer offsets, the time format
 * and the higher-latitude setting.
 */
package prayertime.salatuk.myprayer.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import prayertime.salatuk.myprayer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calculated mode of PrayerTimes. Expected minutes of the day come from a separate NOAA solar
 * position computation, not from PrayTime.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesCalculatedTest {

    /** Johannesburg, 2025-03-10, Jafari (the default method), Shafii, UTC+2. */
    private static final int[] JOHANNESBURG = {298, 366, 738, 947, 1123, 1168};

    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * Saved in setUp so tearDown can undo the zone changes that day() makes.
     */
    private TimeZone mDefaultZone;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDefaultZone = TimeZone.getDefault();
        // With the static flag false, times come from the latitude and longitude set next, not
        // from stored city rows. apply() updates the in-memory preferences at once, so the next
        // read sees the change.
        mPreferences.edit().putBoolean(key(R.string.pref_location_static_state_key), false).apply();
        setLocation("-26.2041", "28.0473");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void listenerAndSyncCallsGiveTheSixTimes() {
        // Month 2 is March, because Calendar months are zero-based.
        Calendar day = day("Africa/Johannesburg", 2025, 2, 10);
        final ArrayList<ArrayList<String>> strings = new ArrayList<>();
        final ArrayList<ArrayList<Calendar>> calendars = new ArrayList<>();
        new PrayerTimes(mContext).getPrayerTimes(day, 7, new PrayerListener() {
            @Override
            public void onFinished(ArrayList<String> prayerList, ArrayList<Calendar> prayerListCal, int id) {
                assertEquals(7, id);
                strings.add(prayerList);
                calendars.add(prayerListCal);
            }
        });
        // The listener has already run, exactly once, before getPrayerTimes returned.
        assertEquals(1, calendars.size());
        assertEquals(6, strings.get(0).size());
        assertTimes(JOHANNESBURG, calendars.get(0));
        // The times fall on the requested day, not on the next one.
        assertEquals(10, calendars.get(0).get(0).get(Calendar.DAY_OF_MONTH));
        assertTimes(JOHANNESBURG, new PrayerTimes(mContext).getPrayerTimes(day));
        // Each of the six times is strictly later than the one before it, fajr through isha.
        for (int i = 1; i < 6; i++) {
            assertTrue(calendars.get(0).get(i).after(calendars.get(0).get(i - 1)));
        }
    }

    @Test
    public void settingsMoveTheRightTimes() {
        Calendar day = day("Africa/Johannesburg", 2025, 2, 10);
        // Hanafi asr: shadow factor 2 moves only asr.
        setList(R.string.pref_asr_method_key, "1");
        // Asr moves from 947 to 1005, 58 minutes later; the other five stay as in the default row.
        assertTimes(new int[]{298, 366, 738, 1005, 1123, 1168}, times(day));
        // Reset so that later cases measure the method setting alone.
        setList(R.string.pref_asr_method_key, "0");
        // Makkah: isha 90 minutes after maghrib; Egypt: fajr 19.5, isha 17.5.
        setList(R.string.pref_methods_key, "4");
        ArrayList<Calendar> makkah = times(day);
        // Against the default row, fajr is 12 minutes earlier, maghrib 14 earlier and isha 31
        // later.
        assertTimes(new int[]{286, 366, 738, 947, 1109, 1199}, makkah);
        assertEquals(90, minutes(makkah.get(5)) - minutes(makkah.get(4)));
        setList(R.string.pref_methods_key, "5");
        // Here isha falls 75 minutes after maghrib (1184 − 1109).
        assertTimes(new int[]{282, 366, 738, 947, 1109, 1184}, times(day));
        // Per-prayer offsets in minutes.
        setList(R.string.pref_methods_key, "0");
        mPreferences.edit().putInt(key(R.string.pref_adjust_fajr_key), 5)
                .putInt(key(R.string.pref_adjust_asr_key), 10)
                .putInt(key(R.string.pref_adjust_isha_key), -3).apply();
        // Each offset adds to the default row: fajr 298+5=303, asr 947+10=957, isha 1168−3=1165.
        assertTimes(new int[]{303, 366, 738, 957, 1123, 1165}, times(day));
        // 12-hour strings ("hh:mm AM"/"hh:mm PM" in English) give the same times.
        mPreferences.edit().putBoolean(key(R.string.pref_time_format_key), false).apply();
        final ArrayList<String> strings = new ArrayList<>();
        new PrayerTimes(mContext).getPrayerTimes(day, 1, new PrayerListener() {
            @Override
            public void onFinished(ArrayList<String> prayerList, ArrayList<Calendar> prayerListCal, int id) {
                strings.addAll(prayerList);
            }
        });
        // Index 0 is fajr, in the morning; index 4 is maghrib, in the evening.
        assertTrue(strings.get(0).matches("\\d\\d:\\d\\d AM"));
        assertTrue(strings.get(4).matches("\\d\\d:\\d\\d PM"));
        // The offsets are still in force, and the format setting leaves the Calendars unchanged.
        assertTimes(new int[]{303, 366, 738, 957, 1123, 1165}, times(day));
    }

    @Test
    public void higherLatitudeSettingMovesFajrAndIsha() {
        // Oslo at midsummer: the sun stays above -18 degrees all night (MWL, UTC+1).
        Calendar day = day("Etc/GMT-1", 2025, 5, 21);
        // Etc/GMT-1 is UTC+1, because the sign of Etc zones is inverted.
        setLocation("59.9139", "10.7522");
        setList(R.string.pref_methods_key, "3");
        setList(R.string.pref_higher_latitude_key, "3");
        assertTimes(new int[]{81, 174, 739, 1021, 1304, 1392}, times(day));
        setList(R.string.pref_higher_latitude_key, "2");
        // Only fajr (81→130) and isha (1392→1348) change between the two settings.
        assertTimes(new int[]{130, 174, 739, 1021, 1304, 1348}, times(day));
        // No adjustment: the missing fajr and isha both fall at the middle of the night.
        setList(R.string.pref_higher_latitude_key, "0");
        ArrayList<Calendar> none = times(day);
        // Expects about 00:19, give or take 2 minutes.
        assertEquals(19, minutes(none.get(0)), 2);
        assertEquals(minutes(none.get(0)), minutes(none.get(5)));
    }

    /**
     * Sets the default zone before getInstance, so the calendar uses that zone. Calling it changes
     * global state, which tearDown undoes.
     */
    private Calendar day(String zone, int year, int month, int dayOfMonth) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        Calendar calendar = Calendar.getInstance();
        // 09:00 keeps the date well away from midnight in either direction.
        calendar.set(year, month, dayOfMonth, 9, 0, 0);
        return calendar;
    }

    private ArrayList<Calendar> times(Calendar day) {
        return new PrayerTimes(mContext).getPrayerTimes(day);
    }

    private void assertTimes(int[] expected, ArrayList<Calendar> actual) {
        assertEquals(6, actual.size());
        for (int i = 0; i < 6; i++) {
            // The message names the failing index, and the delta allows 2 minutes of rounding.
            assertEquals("prayer " + i, expected[i], minutes(actual.get(i)), 2);
        }
    }

    /**
     * For example, 04:58 gives 4·60+58 = 298.
     */
    private static int minutes(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private void setLocation(String latitude, String longitude) {
        mPreferences.edit().putString(key(R.string.pref_location_latitude_key), latitude)
                .putString(key(R.string.pref_location_longitude_key), longitude).apply();
    }

    private void setList(int keyId, String value) {
        mPreferences.edit().putString(key(keyId), value).apply();
    }

    private String key(int id) {
        // Keys come from string resources, so the tests use the same names the app uses.
        return mContext.getString(id);
    }
}
