/*
 * Checks static mode, where PrayerTimes returns stored rows for the city set in preferences.
 * First, synchronous results for two dates are compared as HH:mm strings. Then two listener
 * requests are made, one for a city without rows and one for a city with rows. The main looper is
 * pumped until a delivery arrives. The default zone is restored after each test.
 */
package prayertime.salatuk.myprayer.models;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import prayertime.salatuk.myprayer.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimesStaticTest {

    // Cairo's rows for 01-15 and 07-15: fajr, sunrise, dhuhr, asr, maghrib, isha.
    private static final String JAN_15 = "05:21 06:52 12:04 14:57 17:17 18:39";
    private static final String JUL_15 = "03:21 05:04 12:01 15:37 18:58 20:28";

    /**
     * JUnit creates a new instance for each test, so this holds the zone from before the test
     * changed it.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private static Calendar day(int month, int dayOfMonth) {
        // Only the date is set, so the hour stays at the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, month, dayOfMonth);
        return calendar;
    }

    private static String times(List<Calendar> prayers) {
        // A fixed English locale keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        List<String> times = new ArrayList<>();
        for (Calendar prayer : prayers) {
            times.add(format.format(prayer.getTime()));
        }
        return String.join(" ", times);
    }

    private static void setCity(Context context, String city) {
        // commit() writes synchronously, so the next PrayerTimes read sees this city.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_location_city_key), city).commit();
    }

    @Test
    public void staticCityGetsItsRowForTheDay() throws Exception {
        // No daylight time, so the rows come back as stored.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-2"));
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_location_static_state_key), true).commit();
        setCity(context, "Cairo");
        PrayerTimes prayerTimes = new PrayerTimes(context);
        assertEquals(JAN_15, times(prayerTimes.getPrayerTimes(day(Calendar.JANUARY, 15))));
        assertEquals(JUL_15, times(prayerTimes.getPrayerTimes(day(Calendar.JULY, 15))));

        final List<String> delivered = new ArrayList<>();
        // Each delivery adds two entries: the id with the listed strings, then the HH:mm of the
        // Calendars.
        PrayerListener listener = (prayerList, prayerListCal, id) -> {
            delivered.add(id + " " + String.join(" ", prayerList));
            delivered.add(times(prayerListCal));
        };
        // London has no stored rows: that request hands nothing on, and runs first.
        setCity(context, "London");
        prayerTimes.getPrayerTimes(day(Calendar.JULY, 15), 8, listener);
        setCity(context, "Cairo");
        prayerTimes.getPrayerTimes(day(Calendar.JULY, 15), 7, listener);
        // Polls up to 500 × 10 ms, about 5 seconds, running posted main-looper tasks and stopping
        // at the first delivery.
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the Cairo request, id 7, delivers anything, and its strings match the stored row.
        assertEquals("[7 " + JUL_15 + ", " + JUL_15 + "]", delivered.toString());
    }
}
