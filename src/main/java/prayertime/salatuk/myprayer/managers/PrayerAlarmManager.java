/*
 * Schedules an alarm for the next prayer time and, when it fires, alerts the user either by
 * starting AlarmActivity or by posting a notification. setAlarm requests today's and tomorrow's
 * times from PrayerTimes. On tomorrow's result, onFinished calls createAlarm, which registers one
 * exact RTC_WAKEUP broadcast for the first prayer still ahead today, or else tomorrow's first
 * prayer. onReceive handles two broadcasts: a snooze set by snoozeAlarm, which only reopens
 * AlarmActivity, and the regular alarm. The regular alarm re-arms for the following prayer,
 * broadcasts ACTION_DATA_UPDATED, then picks the alert form from the preferences.
 */
package prayertime.salatuk.myprayer.managers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.activities.AlarmActivity;
import prayertime.salatuk.myprayer.activities.SplashActivity;
import prayertime.salatuk.myprayer.models.PrayerListener;
import prayertime.salatuk.myprayer.models.PrayerTimes;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * Broadcast target of its own alarms and PrayerListener for the times it schedules from; onReceive
 * schedules through a new instance, so the receiving object's index and lists stay unset.
 */
public class PrayerAlarmManager extends BroadcastReceiver implements PrayerListener {
    private static final String TAG = PrayerAlarmManager.class.getSimpleName();
    private static final int NEXT_PRAYER_TIME_ID = 3;
    private static final int TODAY_PRAYER_TIME_ID = 2;

    /**
     * Extra flag telling onReceive the broadcast came from snoozeAlarm rather than the regular
     * prayer alarm.
     */
    public static final String IS_SNOOZE_ALARM = "snooze alarm";
    public static final String NEXT_PRAYER_INDEX = "next prayer";
    /**
     * Sent after each regular alarm so receivers in this app can refresh their displayed data.
     */
    public static final String ACTION_DATA_UPDATED =
            "prayertime.salatuk.myprayer.ACTION_DATA_UPDATED";

    /**
     * Id 1 differs from ForwardAlarmManager's id 2, so a prayer notification and an advance
     * warning can be shown together.
     */
    public static final int PRAYER_NOTIFICATION_ID = 1;
    /**
     * Codes 0 and 2, plus ForwardAlarmManager's 1, keep the regular, snooze and forward alarms as
     * separate PendingIntents, so setting one never replaces another.
     */
    public static final int PRAYER_REQUEST_CODE = 0;
    public static final int SNOOZE_REQUEST_CODE = 2;

    private Context mContext;

    /**
     * Set by getNextPrayer, and reset to 0 when today has nothing left so it matches the tomorrow
     * fallback; createPendingIntent carries it to the next broadcast.
     */
    private int mNextPrayerIndex;

    private ArrayList<Calendar> mCurrentPrayers, mNextPrayers;
    private SharedPreferences mPreferences;

    public PrayerAlarmManager() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setLanguage(context);
        // Snooze broadcasts skip re-arming and all preference checks; they only reopen the alarm
        // screen.
        if (intent.getBooleanExtra(IS_SNOOZE_ALARM, false)) {
            sendSnooze(context);
        } else {
            // Re-arms before alerting, so the next prayer is scheduled even when this one is
            // silenced by preferences.
            PrayerAlarmManager alarmManager = new PrayerAlarmManager();
            alarmManager.setAlarm(context);
            updateRemotes(context);

            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int prayerIndex = intent.getIntExtra(NEXT_PRAYER_INDEX, 0);
            boolean isFajrAlarm = mPreferences.getBoolean(context.getString(R.string.pref_fajr_alarm_key), true);
            // Stored as a string and parsed; the default is the resource value for the alarm type.
            int notificationType = Integer.parseInt(mPreferences.getString(context.getString(R.string.pref_notification_type_key),
                    context.getResources().getString(R.string.pref_notification_type_alarm_value)));
            String[] prayerKeys = context.getResources().getStringArray(R.array.prayer_notification_keys);
            String[] prayerDefaults = context.getResources().getStringArray(R.array.prayer_notification_defaults);

            boolean isPrayerNotify = mPreferences.getBoolean(prayerKeys[prayerIndex],
                    Boolean.parseBoolean(prayerDefaults[prayerIndex]));

            boolean isJummaNotify = mPreferences.getBoolean(context.getString(R.string.pref_jumma_notify_key),
                    Boolean.parseBoolean(context.getString(R.string.pref_jumma_notify_default)));
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            // Same filter as the forward alarm: the prayer's own switch must be on, and index 2 on
            // a Friday is skipped when the Jumma preference is off.
            if ((isJummaNotify || prayerIndex != 2 || dayOfWeek != Calendar.FRIDAY) &&
                    isPrayerNotify) {
                // Type 1 always opens the alarm screen. Another type still opens it for index 0
                // when the Fajr alarm preference (default true) is on; e.g. index 0 gives the
                // screen, index 3 gives a notification.
                if (notificationType == 1) {
                    sendAlarm(context, prayerIndex);
                } else if (isFajrAlarm && prayerIndex == 0) {
                    sendAlarm(context, prayerIndex);
                } else {
                    sendNotification(context, prayerIndex);
                }
            }
        }
    }

    private void updateRemotes(Context context) {
        // Notify anybody listening for the broadcast action.
        final Intent dataUpdatedIntent = new Intent(ACTION_DATA_UPDATED)
                .setPackage(context.getPackageName());
        context.sendBroadcast(dataUpdatedIntent);

    }

    /**
     * Wakes the screen and starts AlarmActivity with the prayer index; FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a receiver's context.
     */
    private void sendAlarm(Context context, int prayerIndex) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MY PRAYERS");
        wl.acquire();

        Intent intent = new Intent(context, AlarmActivity.class);
        intent.putExtra(NEXT_PRAYER_INDEX, prayerIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);

        wl.release();
    }

    private void sendSnooze(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MY PRAYERS");
        wl.acquire();

        Intent intent = new Intent(context, AlarmActivity.class);
        // Snooze broadcasts do not pass their index on, so the alarm screen always opens with
        // index 0.
        intent.putExtra(NEXT_PRAYER_INDEX, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);

        wl.release();
    }

    private void sendNotification(Context context, int prayerIndex) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MY PRAYERS");
        wl.acquire();

        String[] prayerNames = context.getResources().getStringArray(R.array.prayerNames);
        String[] contentPrayerNames = context.getResources().getStringArray(R.array.notificationPrayerNames);
        String[] prayerTones = context.getResources().getStringArray(R.array.notification_tone_keys);

        String notificationTitle;
        // Index 1 gets sunrise-specific title and content; other indices format their name into
        // the generic strings, with the body drawing on notificationPrayerNames instead of
        // prayerNames.
        if (prayerIndex == 1) {
            notificationTitle = context.getString(R.string.sunrise_notification_title);
        } else {
            notificationTitle = context.getString(R.string.notification_title, prayerNames[prayerIndex]);
        }
        String notificationContent = prayerIndex == 1 ?
                context.getString(R.string.sunrise_notification_content, contentPrayerNames[prayerIndex]) :
                context.getString(R.string.notification_content, contentPrayerNames[prayerIndex]);

        // Per-prayer tone key with the default tone as fallback; mPreferences was assigned in
        // onReceive before this method is reached.
        String uriStr = mPreferences.getString(prayerTones[prayerIndex], context.getString(R.string.default_tone_uri));

        boolean isVibrate = mPreferences.getBoolean(context.getString(R.string.pref_notification_vibrate_key), true);


        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SplashActivity.class), 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent))
                .setContentText(notificationContent)
                .setSound(Uri.parse(uriStr))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (isVibrate) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        } else {
            builder.setVibrate(new long[]{-1L});
        }

        // Set the content intent.
        builder.setContentIntent(contentIntent);

        // The fixed id means a new prayer notification replaces one still showing.
        notificationManager.notify(PRAYER_NOTIFICATION_ID, builder.build());

        wl.release();
    }

    /**
     * Only requests times; the alarm is registered later from onFinished. mContext and
     * mPreferences are set here because createAlarm and createPendingIntent read mContext.
     */
    public void setAlarm(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PrayerTimes prayersTime = new PrayerTimes(mContext);
        prayersTime.getPrayerTimes(Calendar.getInstance(), TODAY_PRAYER_TIME_ID, this);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        prayersTime.getPrayerTimes(calendar, NEXT_PRAYER_TIME_ID, this);
    }

    @Override
    public void onFinished(ArrayList<String> prayers, ArrayList<Calendar> prayersCal, int id) {
        // Tomorrow's result triggers createAlarm, which reads mCurrentPrayers, so today's result
        // has to arrive first.
        switch (id) {
            case TODAY_PRAYER_TIME_ID:
                mCurrentPrayers = prayersCal;
                break;
            case NEXT_PRAYER_TIME_ID:
                mNextPrayers = prayersCal;
                createAlarm();
                break;
        }
    }

    private void createAlarm() {
        // Unlike the forward alarm, there is always a fallback: with no prayer left today,
        // tomorrow's first entry is used, and getNextPrayer has already set the index to 0 to
        // match.
        Calendar nextPrayer = getNextPrayer(mCurrentPrayers);

        if (nextPrayer == null) {
            nextPrayer = mNextPrayers.get(0);
        }

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(mContext);

        Log.i(TAG, "createAlarm: Alarm -> " + nextPrayer.getTime().toString());
        // Version-dependent exact scheduling: allowed in Doze from API 23, unbatched setExact from
        // API 19, plain set before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    nextPrayer.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                    nextPrayer.getTimeInMillis(), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextPrayer.getTimeInMillis(),
                    alarmIntent);
        }
    }

    private PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, PrayerAlarmManager.class);
        // The index extra tells onReceive which prayer fired; with the fixed request code and
        // FLAG_UPDATE_CURRENT, each schedule overwrites the previous intent's extras.
        intent.putExtra(NEXT_PRAYER_INDEX, mNextPrayerIndex);
        return PendingIntent.getBroadcast(context, PRAYER_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Nullable
    private Calendar getNextPrayer(ArrayList<Calendar> prayersCal) {
        Calendar curr = Calendar.getInstance();

        for (int i = 0; i < prayersCal.size(); i++) {
            // Picks the first entry strictly later than now; e.g. entries 05:00, 06:20 and 12:30
            // checked at 06:00 give 06:20 with index 1.
            if (prayersCal.get(i).after(curr)) {
                mNextPrayerIndex = i;
                return prayersCal.get(i);
            }
        }
        mNextPrayerIndex = 0;
        return null;
    }

    /**
     * Registers a one-off snooze broadcast ten minutes ahead, e.g. 05:02 fires at 05:12. Its own
     * request code leaves the regular prayer alarm in place, and calling it again before it fires
     * moves the snooze to the new time.
     */
    public void snoozeAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PrayerAlarmManager.class);
        intent.putExtra(IS_SNOOZE_ALARM, true);
        intent.putExtra(NEXT_PRAYER_INDEX, 0);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SNOOZE_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.i(TAG, "createAlarm: Snooze Alarm -> " + calendar.getTime().toString());
        // Same version-dependent exact scheduling as createAlarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    alarmIntent);
        }
    }
}
