package prayertime.salatuk.myprayer.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.models.PrayerListener;
import prayertime.salatuk.myprayer.models.PrayerTimes;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * Silent alarm set from preference Silent On Prayers
 */
public class SilentAlarmManager extends WakefulBroadcastReceiver implements PrayerListener {
    /**
     * Intent extras: which prayer the alarm belongs to (index after sunrise is dropped), and
     * whether the alarm ends the silent period.
     */
    public static final String NEXT_PRAYER_INDEX = "next prayer index";
    public static final String IS_SILENT_OFF = "is silent off";
    /**
     * Distinct request codes keep the start and end alarms as two separate PendingIntents. With
     * one shared code, each would replace the other.
     */
    public static final int SWITCH_REQUEST_CODE = 0;
    public static final int PERIOD_REQUEST_CODE = 1;
    /**
     * Ids passed to PrayerTimes so onFinished can tell today's list from tomorrow's.
     */
    private static final int TODAY_PRAYER_TIME_ID = 2;
    private static final int NEXT_PRAYER_TIME_ID = 3;
    private ArrayList<Calendar> mCurrentPrayers;
    private ArrayList<Calendar> mNextPrayers;

    /**
     * Set by getNextPrayer and written into both alarm intents. onReceive reads it back from the
     * intent that fired.
     */
    private int mNextPrayerIndex;
    private Context mContext;
    private SharedPreferences mPreference;

    @Override
    public void onReceive(Context context, Intent intent) {
        // set the selected language
        Utils.setLanguage(context);

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        String[] prayerSilentKeys = context.getResources().getStringArray(R.array.prayer_silent_keys);

        // The index stored by createPendingIntent selects this prayer's silent key; it is 0 if the
        // extra is missing.
        mNextPrayerIndex = intent.getIntExtra(NEXT_PRAYER_INDEX, 0);
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        boolean prayerSilentState = mPreference.getBoolean(prayerSilentKeys[mNextPrayerIndex], false);

        // When this prayer's silent switch is off, the ringer is left alone and only the next
        // alarm is scheduled.
        if (prayerSilentState) {
            // The end alarm restores the ringer and schedules the next prayer. The start alarm
            // schedules nothing, so the chain continues only through the end alarm.
            if (intent.getBooleanExtra(IS_SILENT_OFF, false)) {
                // Only touches a ringer that isn't already normal, so no toast and no volume reset
                // happen otherwise.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    silentPhone(context, true);
                }
                // schedule the next silent period
                setSilentAlarm(context);
            } else {
                // A ringer the user already set to silent or vibrate is left as it is.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && audioManager.getRingerMode()!= AudioManager.RINGER_MODE_VIBRATE) {
                    silentPhone(context, false);
                }

            }
        } else {
            // setup next silent alarm
            setSilentAlarm(context);
        }

    }

    /**
     * Set silent mode for the phone and display a toast message
     * @param context application context
     * @param isSilentOff if silent mode should be off
     */
    private void silentPhone(Context context, boolean isSilentOff) {

        // Chooses vibrate over full silence; defaults to vibrate.
        boolean isVibrate = mPreference.getBoolean(
                context.getString(R.string.pref_vibrate_state_key), true);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // if silent mode should be on
        if (!isSilentOff) {
            // The system may refuse a ringer change. The exception is logged, and the toast after
            // the call is skipped.
            try {
                // check if the phone will turn on vibrate or to silent mode
                if (isVibrate) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else {

                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }

                Toast.makeText(context, context.getString(R.string.silent_mode_activated),
                        Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // if silent mode should be off
            try {
                // Ring volume goes to the stream maximum, not to the level it had before the
                // silent period.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                // restore volume to its max
                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

                Toast.makeText(context, context.getString(R.string.silent_mode_deactivated),
                        Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calculate silent alarm times
     * @param context application context
     */
    public void setSilentAlarm(Context context) {
        // Kept for createSilentAlarm, which runs from the callback. On the database path that
        // happens after this method returns.
        mContext = context;
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar todayCalendar = Calendar.getInstance();
        Calendar nextCalendar = Calendar.getInstance();
        // Tomorrow's list supplies the fallback when every prayer today has already passed.
        nextCalendar.add(Calendar.DAY_OF_MONTH, 1);

        /* Fetch the current day prayers and next day prayers */
        PrayerTimes prayers = new PrayerTimes(context);
        // Today's request is issued first. createSilentAlarm runs on tomorrow's callback and reads
        // mCurrentPrayers, so it relies on today's result arriving first.
        prayers.getPrayerTimes(todayCalendar, TODAY_PRAYER_TIME_ID, this);
        prayers.getPrayerTimes(nextCalendar, NEXT_PRAYER_TIME_ID, this);

    }

    @Override
    public void onFinished(ArrayList<String> prayerList, ArrayList<Calendar> prayerListCal, int id) {
        // Ids other than the two known ones are ignored.
        switch (id) {
            case TODAY_PRAYER_TIME_ID:
                mCurrentPrayers = prayerListCal;
                break;
            case NEXT_PRAYER_TIME_ID:
                mNextPrayers = prayerListCal;
                createSilentAlarm();
                break;
        }
    }

    private void createSilentAlarm() {
        // Also sets mNextPrayerIndex, which selects the preference keys below and is stored in the
        // alarm intents.
        Calendar nextPrayer = getNextPrayer(mCurrentPrayers);
        // if there are no next prayers today, the next prayer is tomorrow fajr
        if (nextPrayer == null) {
            nextPrayer = mNextPrayers.get(0);
        }

        String[] switchKeys = mContext.getResources().getStringArray(R.array.silent_switch_keys);
        String[] periodKeys =  mContext.getResources().getStringArray(R.array.silent_period_keys);

        // Minutes after the prayer before silence starts (default 5), then how long it lasts
        // (default 15). Example: a prayer at 12:30 gives silence from 12:35 to 12:50.
        int startTime = mPreference.getInt(switchKeys[mNextPrayerIndex], 5);
        int endTime = mPreference.getInt(periodKeys[mNextPrayerIndex],15);

        // get silent start time
        nextPrayer.add(Calendar.MINUTE, startTime);

        // only schedule the alarms when silent mode is enabled in preferences
        boolean silentState = mPreference.getBoolean(
                mContext.getString(R.string.pref_silent_state_key), false
        );
        // set start/end time to silent
        if (silentState) {
            setSilentOnAlarm(mContext, nextPrayer);
            // The same Calendar is moved in place, so the end time counts from the start time, not
            // from the prayer time.
            nextPrayer.add(Calendar.MINUTE, endTime);
            setSilentOffAlarm(mContext, nextPrayer);
        }

        //Re-enable boot receiver
        ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
        // Enabled on every scheduling run, whether or not alarms were set. DONT_KILL_APP keeps the
        // process running during the change.
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Sets an exact alarm to turn silent mode on
     * @param context application context
     * @param nextPrayer prayer time
     */
    private void setSilentOnAlarm(Context context, Calendar nextPrayer) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(context, false, SWITCH_REQUEST_CODE);

        // setup the alarm type based on API Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 this fires even in Doze. From API 19 plain set() may be delayed, hence
            // setExact; before that, set() is already exact.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    nextPrayer.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextPrayer.getTimeInMillis(), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextPrayer.getTimeInMillis(), alarmIntent);
        }
        Log.i("SilentAlarm", "setSilentOnAlarm: silent on at -> " + nextPrayer.getTime().toString());
    }

    /**
     * Sets an exact alarm to turn silent mode off
     * @param context application context
     * @param nextPrayer prayer time
     */
    private void setSilentOffAlarm(Context context, Calendar nextPrayer) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(context, true, PERIOD_REQUEST_CODE);

        // setup the alarm type based on API Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    nextPrayer.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextPrayer.getTimeInMillis(), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextPrayer.getTimeInMillis(), alarmIntent);
        }
        Log.i("SilentAlarm", "setSilentOffAlarm: silent off at -> " + nextPrayer.getTime().toString());

    }

    /**
     * Canceling the silent alarm
     * @param context application context
     */
    public void cancelSilentAlarm(Context context) {
        // Alarm matching ignores extras, so these cancel the scheduled alarms whatever prayer
        // index they carry; request code and target class decide.
        PendingIntent pIntentOn = createPendingIntent(context, false, SWITCH_REQUEST_CODE);
        PendingIntent pIntentOff = createPendingIntent(context, true, PERIOD_REQUEST_CODE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntentOn);
        alarmManager.cancel(pIntentOff);

        Log.i("SilentAlarm", "cancelSilentAlarm: alarm canceled");
    }

    /**
     * Prepare and create the pending intent
     * @param context application context
     * @param isEnd if is end silent period
     * @param requestCode triggered from switch/period on/off
     * @return the pending intent
     */
    private PendingIntent createPendingIntent(Context context, boolean isEnd, int requestCode) {
        Intent intent = new Intent(context, SilentAlarmManager.class);
        // used to differentiate which alarm has been triggered
        intent.putExtra(IS_SILENT_OFF, isEnd);
        intent.putExtra(NEXT_PRAYER_INDEX, mNextPrayerIndex);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so rescheduling updates the stored prayer index.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Get the next prayer today special for silent alarm
     * @return next prayer
     */
    @Nullable
    private Calendar getNextPrayer(ArrayList<Calendar> prayers) {
        // remove sunrise from the list
        prayers.remove(1);
        // Sunrise was removed in place from the caller's list, so indices run fajr 0, dhuhr 1, asr
        // 2, maghrib 3, isha 4. A second call on the same list would drop dhuhr.
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < prayers.size(); i++) {
            if (prayers.get(i).after(now)) {
                mNextPrayerIndex = i;
                return prayers.get(i);
            }
        }
        // No prayer left today: index 0 pairs with tomorrow's first entry, fajr.
        mNextPrayerIndex = 0;
        return null;
    }

}
