/*
 * Checks each screen under Robolectric against the app's own default preferences, content and
 * alarm manager. Each test builds an activity as the system starts it, drives it through list
 * clicks, preference setters or button clicks, and then checks stored preferences, started
 * intents, shown text and scheduled alarms. key resolves preference keys from string resources,
 * launched reports which activity a screen that finishes at once started, choose clicks a list row
 * by its text, alarmsFor keeps the scheduled alarms whose PendingIntent targets a given receiver
 * class, and idle runs the main looper's queued work.
 */
package prayertime.salatuk.myprayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.managers.PrayerAlarmManager;
import prayertime.salatuk.myprayer.managers.SilentAlarmManager;

/** Each screen, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app's code reads, so values put here steer the screens and
     * values the screens store can be asserted.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void splashOpensTheWizardUntilACityIsStoredThenMain() {
        // With no city stored, the splash forwards to the setup wizard.
        assertEquals(StartUpActivity.class.getName(), launched(SplashActivity.class));
        // commit writes synchronously, so the second launch already sees the city.
        prefs.edit().putString(key(R.string.pref_location_city_key), "Cairo").commit();
        assertEquals(MainActivity.class.getName(), launched(SplashActivity.class));
    }

    @Test
    public void languageChoiceComesBackRightToLeftOnTheSameStep() {
        ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class).setup();
        // Rows are matched by their displayed text, here the Arabic name of the language.
        choose((ListView) controller.get().findViewById(R.id.languageList), "العربية");
        // Lets the work queued by the choice run before the activity is read back.
        idle();
        assertEquals("ar", prefs.getString(key(R.string.pref_language_key), null));
        // Read again from the controller after idling; the checks expect it right-to-left, titled
        // in Arabic and still on the first step.
        StartUpActivity recreated = controller.get();
        assertEquals(View.LAYOUT_DIRECTION_RTL, recreated.getWindow().getDecorView().getLayoutDirection());
        assertEquals("اللغة", recreated.getSupportActionBar().getTitle().toString());
        assertEquals(0, recreated.mStepperLayout.getCurrentStepPosition());
    }

    @Test
    public void locationChoiceStoresTheCityAndWhetherItHasStaticTimes() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Step 1 is the location step; idling afterwards lets its page be built so the city list
        // can be found.
        activity.mStepperLayout.setCurrentStepPosition(1);
        idle();
        ListView cities = activity.findViewById(R.id.cityList);
        String staticKey = key(R.string.pref_location_static_state_key);
        choose(cities, "Cairo");
        assertEquals("Cairo", prefs.getString(key(R.string.pref_location_city_key), null));
        // Coordinates are stored as strings, so they are parsed and compared within 0.1 degrees.
        assertEquals(30.04, Double.parseDouble(prefs.getString(key(R.string.pref_location_latitude_key), "0")), 0.1);
        assertEquals(31.24, Double.parseDouble(prefs.getString(key(R.string.pref_location_longitude_key), "0")), 0.1);
        assertTrue(prefs.getBoolean(staticKey, false));
        // Picking a city without static times after Cairo must turn the stored flag back off.
        choose(cities, "Dubai");
        assertFalse(prefs.getBoolean(staticKey, true));
    }

    @Test
    public void mainShowsSixStaticTimesAndSchedulesThePrayerAlarm() throws InterruptedException {
        // Cairo with the static flag set makes the main screen read its times from the static
        // table.
        prefs.edit().putString(key(R.string.pref_location_city_key), "Cairo").putBoolean(key(R.string.pref_location_static_state_key), true).commit();
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.prayerList);
        // Static times come from an AsyncTask: idle the main looper until they arrive (10 s at most).
        for (int i = 0; i < 100 && (list.getAdapter() == null || alarmsFor(PrayerAlarmManager.class).isEmpty()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(6, list.getAdapter().getCount());
        // The first row is "Fajr", two spaces, then a HH:mm time, e.g. "Fajr  04:12".
        assertTrue(list.getAdapter().getItem(0).toString().matches("Fajr  \\d\\d:\\d\\d.*"));
        // The prayer alarm must be the soonest alarm scheduled in the whole alarm manager.
        assertEquals(alarmsFor(PrayerAlarmManager.class).get(0),
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void settingsStoreChangesAndSilentModeOffCancelsItsAlarms() {
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup()
                .get().getFragmentManager().findFragmentById(android.R.id.content);
        // Opening the settings screen is expected to have stored the Fajr lead default of "0".
        assertEquals("0", prefs.getString("pref_forward_fajr", null));
        ((ListPreference) fragment.findPreference(key(R.string.pref_methods_key))).setValue("4");
        assertEquals("4", prefs.getString(key(R.string.pref_methods_key), null));
        // Changing the method reschedules the prayer alarm, and there is still exactly one.
        assertEquals(1, alarmsFor(PrayerAlarmManager.class).size());

        SwitchPreference silent = (SwitchPreference) fragment.findPreference(key(R.string.pref_silent_state_key));
        silent.setChecked(true);
        // Switching silent mode on schedules two silent alarms; switching it off cancels both.
        assertEquals(2, alarmsFor(SilentAlarmManager.class).size());
        silent.setChecked(false);
        assertEquals(0, alarmsFor(SilentAlarmManager.class).size());
    }

    @Test
    public void alarmShowsFajrPlaysItsToneAndSnoozesTenMinutes() {
        // Robolectric's MediaPlayer needs media info registered for the tone's data source before
        // it will play; this gives it 60000 ms of length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(key(R.string.default_tone_uri))),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Index 0 names Fajr.
        Intent intent = new Intent(app, AlarmActivity.class).putExtra(PrayerAlarmManager.NEXT_PRAYER_INDEX, 0);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        assertEquals("Fajr", ((TextView) activity.findViewById(R.id.prayerName)).getText().toString());
        assertTrue(activity.mPlayer.isPlaying());

        // Taken before the click; the snooze time is then checked within 5000 ms, e.g. now plus
        // 600000 ms.
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.snoozeButton).performClick();
        assertTrue(activity.isFinishing());
        // Snoozing finishes the screen and drops its player.
        assertNull(activity.mPlayer);
        List<ScheduledAlarm> snooze = alarmsFor(PrayerAlarmManager.class);
        assertEquals(1, snooze.size());
        assertEquals(now + 10 * 60 * 1000, snooze.get(0).triggerAtTime, 5000);
    }

    private String key(int id) {
        return app.getString(id);
    }

    private String launched(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The screen must finish itself at once; the class name of the activity it started is
        // returned.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void choose(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                // The row view passed is null, so this only works while the item listener relies
                // on the position alone.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row shows the text.
        fail(item + " is not listed");
    }

    private List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm belongs to a receiver when its PendingIntent's saved intent names that
            // class.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private void idle() {
        // Runs every task due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
