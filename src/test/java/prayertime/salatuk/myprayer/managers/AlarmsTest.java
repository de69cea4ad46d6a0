/*
 * Exercises the prayer, forward and silent alarm receivers against Robolectric's alarm,
 * notification and audio shadows, with the default time zone set to Asia/Riyadh before each test
 * and restored after. times computes the expected times with PrayerTimes for today and tomorrow,
 * so an expected index past today's last prayer lands in tomorrow and is compared modulo 6, or
 * modulo 5 for the silent chain. fire sends an alarm's own PendingIntent and idles the main looper
 * so the receiver runs, and alarms keeps the scheduled alarms aimed at one receiver. Results
 * follow the real clock, so which prayer is next changes with the time of day.
 */
package prayertime.salatuk.myprayer.managers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.activities.AlarmActivity;
import prayertime.salatuk.myprayer.models.PrayerTimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three alarm chains as Android runs them: scheduled, fired through their own PendingIntents,
 * rescheduled, cancelled and restored on boot. Times are the real clock's, in Riyadh.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * One minute in milliseconds, 60000.
     */
    private static final long MINUTE = 60 * 1000;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    /**
     * Captured at construction, before setUp changes the default, so tearDown can put the
     * machine's zone back.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Set before any Calendar is made in the test, so expected times and the receivers use the
        // same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** Today's and tomorrow's six times, and now. */
    private List<Calendar> times() {
        // Copied into a new list so tomorrow's six can be appended and entries removed; indexes 0
        // to 5 are today, 6 to 11 tomorrow.
        List<Calendar> all = new ArrayList<>(new PrayerTimes(mApp).getPrayerTimes(Calendar.getInstance()));
        Calendar tomorrow = Calendar.getInstance();
        // Adding one to DATE rolls over month and year ends.
        tomorrow.add(Calendar.DATE, 1);
        all.addAll(new PrayerTimes(mApp).getPrayerTimes(tomorrow));
        return all;
    }

    private List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private Intent fire(ScheduledAlarm alarm) throws Exception {
        // The saved intent is returned so callers can read the extras the receiver was given.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        alarm.operation.send();
        // Broadcasts are delivered on the main looper, so idling makes the receiver run before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    private void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    @Test
    public void prayerAlarmIsScheduledForTheNextPrayerAndFiresTheAlarmScreen() throws Exception {
        new PrayerAlarmManager().setAlarm(mApp);
        List<Calendar> times = times();
        int next = 0;
        // next ends at the first time strictly after now; after today's Isha it reaches 6,
        // tomorrow's Fajr.
        while (next < 6 && !times.get(next).after(Calendar.getInstance())) {
            next++;
        }
        ScheduledAlarm alarm = alarms(PrayerAlarmManager.class).get(0);
        // The alarm must be set exactly at that prayer's time in milliseconds.
        assertEquals(times.get(next).getTimeInMillis(), alarm.getTriggerAtMs());

        Intent fired = fire(alarm);
        // The extra carries the index within a day: next 6, tomorrow's Fajr, gives 0.
        assertEquals(next % 6, fired.getIntExtra(PrayerAlarmManager.NEXT_PRAYER_INDEX, -1));
        Intent screen = shadowOf(mApp).getNextStartedActivity();
        if (next % 6 == 1) {
            // Sunrise is off by default.
            assertNull(screen);
        } else {
            assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        }
        // Firing schedules the following prayer, so exactly one prayer alarm remains.
        assertEquals(1, alarms(PrayerAlarmManager.class).size());
    }

    @Test
    public void prayerAlarmRulesChooseScreenNotificationOrSilence() {
        // Type "0" selects notifications; type "1", set further down, selects the alarm screen.
        mPrefs.edit().putString(mApp.getString(R.string.pref_notification_type_key), "0").commit();
        // Turns sunrise on so index 1 posts a notification later.
        put("pref_notify_sunrise", true);
        // Fajr with the Fajr alarm on opens the screen even when notifications are chosen.
        receive(0);
        assertEquals(AlarmActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        put(mApp.getString(R.string.pref_fajr_alarm_key), false);
        receive(0);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals("Fajr", notifications().getAllNotifications().get(0).extras.getString("android.title"));
        receive(1);
        assertEquals("Sunrise", notifications().getAllNotifications().get(0).extras.getString("android.title"));
        // A prayer whose switch is off says nothing.
        put("pref_notify_asr", false);
        ((NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        receive(3);
        assertEquals(0, notifications().size());
        // Dhuhr on a Friday says nothing unless jumma is on.
        put(mApp.getString(R.string.pref_jumma_notify_key), false);
        receive(2);
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        // The expectation depends on today's weekday: no Dhuhr notification on a Friday, one
        // otherwise.
        assertEquals(friday ? 0 : 1, notifications().size());
        // The alarm type always opens the screen.
        mPrefs.edit().putString(mApp.getString(R.string.pref_notification_type_key), "1").commit();
        receive(5);
        // The alarm type opens the screen and passes the prayer's index, 5.
        assertEquals(5, shadowOf(mApp).getNextStartedActivity().getIntExtra(PrayerAlarmManager.NEXT_PRAYER_INDEX, -1));
    }

    private void receive(int index) {
        // Calls onReceive directly, without going through the alarm manager.
        new PrayerAlarmManager().onReceive(mApp, new Intent(mApp, PrayerAlarmManager.class)
                .putExtra(PrayerAlarmManager.NEXT_PRAYER_INDEX, index));
    }

    @Test
    public void forwardAlarmNotifiesItsLeadBeforeTheNextEnabledPrayerAndCancels() throws Exception {
        // One lead key per prayer, in prayer order with Fajr first.
        String[] forwardKeys = mApp.getResources().getStringArray(R.array.forward_notification_keys);
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : forwardKeys) {
            // Every prayer gets a lead of 10 minutes.
            editor.putString(key, "10");
        }
        // A lead of 0 is off: Fajr gets no forward alert.
        editor.putString(forwardKeys[0], "0").commit();
        new ForwardAlarmManager().setAlarm(mApp);
        List<Calendar> times = times();
        int next = 0;
        // Sunrise is off by default, so it has no forward alert either.
        while (next % 6 < 2 || times.get(next).getTimeInMillis() - 10 * MINUTE <= System.currentTimeMillis()) {
            next++;
        }
        ScheduledAlarm alarm = alarms(ForwardAlarmManager.class).get(0);
        assertEquals(times.get(next).getTimeInMillis() - 10 * MINUTE, alarm.getTriggerAtMs());

        fire(alarm);
        // Prayer names are indexed like the times, so next modulo 6 picks the name.
        String name = mApp.getResources().getStringArray(R.array.prayerNames)[next % 6];
        assertEquals("10 minutes left until " + name,
                notifications().getAllNotifications().get(0).extras.getString("android.text"));
        // Firing schedules the next forward alert, leaving exactly one.
        assertEquals(1, alarms(ForwardAlarmManager.class).size());

        new ForwardAlarmManager().cancelForwardAlarm(mApp);
        assertTrue(alarms(ForwardAlarmManager.class).isEmpty());
    }

    @Test
    public void silentAlarmsSwitchTheRingerAroundTheNextPrayerAndCancel() throws Exception {
        put(mApp.getString(R.string.pref_silent_state_key), true);
        for (String key : mApp.getResources().getStringArray(R.array.prayer_silent_keys)) {
            // Turns on every prayer's silent switch so the next prayer is always covered.
            put(key, true);
        }
        new SilentAlarmManager().setSilentAlarm(mApp);
        List<Calendar> times = times();
        // Drops today's sunrise so indexes 0 to 4 are today's five prayers and 5 is tomorrow's
        // Fajr.
        times.remove(1);
        int next = 0;
        // Stops at 5 at most, tomorrow's Fajr, whose index modulo 5 is 0.
        while (next < 5 && !times.get(next).after(Calendar.getInstance())) {
            next++;
        }
        long prayer = times.get(next).getTimeInMillis();
        List<ScheduledAlarm> alarms = alarms(SilentAlarmManager.class);
        assertEquals(2, alarms.size());
        // The two alarms come back in no fixed order, so the earlier one is taken as the start.
        ScheduledAlarm start = alarms.get(0).getTriggerAtMs() < alarms.get(1).getTriggerAtMs() ? alarms.get(0) : alarms.get(1);
        ScheduledAlarm end = start == alarms.get(0) ? alarms.get(1) : alarms.get(0);
        // Silence begins 5 minutes after the prayer and ends 20 minutes after it.
        assertEquals(prayer + 5 * MINUTE, start.getTriggerAtMs());
        assertEquals(prayer + 20 * MINUTE, end.getTriggerAtMs());
        // The index counts the five prayers without sunrise.
        assertEquals(next % 5, shadowOf(start.operation).getSavedIntent()
                .getIntExtra(SilentAlarmManager.NEXT_PRAYER_INDEX, -1));

        AudioManager audio = (AudioManager) mApp.getSystemService(Application.AUDIO_SERVICE);
        fire(start);
        // The start alarm switches the ringer to vibrate and shows the activated toast.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(mApp.getString(R.string.silent_mode_activated), ShadowToast.getTextOfLatestToast());
        fire(end);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(mApp.getString(R.string.silent_mode_deactivated), ShadowToast.getTextOfLatestToast());
        // Firing both leaves two silent alarms scheduled, for the next prayer.
        assertEquals(2, alarms(SilentAlarmManager.class).size());

        new SilentAlarmManager().cancelSilentAlarm(mApp);
        assertTrue(alarms(SilentAlarmManager.class).isEmpty());
    }

    @Test
    public void bootCompletedSchedulesTheThreeChainsAgain() {
        put(mApp.getString(R.string.pref_silent_state_key), true);
        mPrefs.edit().putString("pref_forward_isha", "5").commit();
        // The broadcast is limited to the app's package, and idling lets the boot receiver run.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms(PrayerAlarmManager.class).size());
        // One forward alarm, since Isha now has a 5 minute lead.
        assertEquals(1, alarms(ForwardAlarmManager.class).size());
        // Two silent alarms, since silent mode was switched on.
        assertEquals(2, alarms(SilentAlarmManager.class).size());
    }
}
