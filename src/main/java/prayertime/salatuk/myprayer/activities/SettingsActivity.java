/*
 * Hosts SettingsFragment, which shows the preference screen and listens for changes only while it
 * is resumed. For each changed key it reschedules the alarm chains that depend on it. A language
 * change recreates the activity instead, and nothing is rescheduled.
 */
package prayertime.salatuk.myprayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.managers.ForwardAlarmManager;
import prayertime.salatuk.myprayer.managers.PrayerAlarmManager;
import prayertime.salatuk.myprayer.managers.SilentAlarmManager;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * Settings screen: the preferences that the alarms and the prayer times read, and the alarm
 * chains kept in step with them while the screen is shown.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        // After a configuration change the fragment manager restores the existing fragment, so
        // adding another here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * The preferences of res/xml/preferences.xml. Public and static so that Android can
     * recreate it.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration here pairs with the unregistration in onPause. Changes made while the
            // screen is not in front therefore reschedule nothing.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Reschedules the chains that a changed key moves: prayer times move all three, a
         * forward or notify switch the forward alarm, a silent switch the silent alarms.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // On newer Android versions, clearing the preferences reports a null key, and no
            // single chain can be matched to it.
            if (key == null) {
                return;
            }
            if (key.equals(getString(R.string.pref_language_key))) {
                Utils.setLanguage(getActivity());
                getActivity().recreate();
                // The return skips rescheduling, since the language moves no times.
                return;
            }
            Context context = getActivity().getApplicationContext();
            // Changing the calculation method, asr method, higher-latitude rule or time format
            // counts as moving the times. For example, switching the time format reschedules all
            // three chains.
            boolean timesMoved = Arrays.asList(getString(R.string.pref_methods_key),
                    getString(R.string.pref_asr_method_key), getString(R.string.pref_higher_latitude_key),
                    getString(R.string.pref_time_format_key)).contains(key);
            String silentKey = getString(R.string.pref_silent_state_key);

            if (timesMoved) {
                new PrayerAlarmManager().setAlarm(context);
            }
            if (timesMoved || keys(R.array.forward_notification_keys).contains(key)
                    || keys(R.array.prayer_notification_keys).contains(key)) {
                // Cancelling before setting means the newly computed forward alarm replaces any
                // earlier one.
                ForwardAlarmManager forwardAlarm = new ForwardAlarmManager();
                forwardAlarm.cancelForwardAlarm(context);
                forwardAlarm.setAlarm(context);
            }
            // Turning the silent switch off only cancels. Turning it on, or any change that moves
            // times or a per-prayer silent key, sets the silent alarms again.
            if (key.equals(silentKey) && !preferences.getBoolean(silentKey, false)) {
                new SilentAlarmManager().cancelSilentAlarm(context);
            } else if (timesMoved || key.equals(silentKey) || keys(R.array.prayer_silent_keys).contains(key)) {
                new SilentAlarmManager().setSilentAlarm(context);
            }
        }

        /**
         * Builds a new list from the string array on each call.
         */
        private List<String> keys(int arrayId) {
            return Arrays.asList(getResources().getStringArray(arrayId));
        }
    }
}
