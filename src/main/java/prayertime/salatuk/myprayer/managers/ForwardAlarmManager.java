/*
 * Schedules and delivers advance-warning notifications that fire a set number of minutes before
 * each prayer time. setAlarm asks PrayerTimes for today's and tomorrow's times, with this object
 * as the listener. On tomorrow's result, onFinished calls createAlarm, which picks the earliest
 * future shifted time whose offset and prayer switch are on. It then registers one exact
 * RTC_WAKEUP broadcast back to this class. When that broadcast arrives, onReceive posts the
 * notification if the preferences allow and re-runs setAlarm on a fresh instance, so each delivery
 * schedules the next one. mContext and mPreferences must be assigned (by setAlarm or onReceive)
 * before the helpers that read them run.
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
import prayertime.salatuk.myprayer.activities.SplashActivity;
import prayertime.salatuk.myprayer.models.PrayerListener;
import prayertime.salatuk.myprayer.models.PrayerTimes;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * Serves both as the broadcast target of its own alarm and as the PrayerListener that receives
 * computed times; onReceive schedules through a new instance, so fields set there are not seen by
 * the receiving object.
 */
public class ForwardAlarmManager extends BroadcastReceiver implements PrayerListener {
    private static final String TAG = ForwardAlarmManager.class.getSimpleName();
    /**
     * Ids passed to PrayerTimes and echoed back in onFinished to tell tomorrow's list from
     * today's.
     */
    private static final int NEXT_PRAYER_TIME_ID = 3;
    private static final int TODAY_PRAYER_TIME_ID = 2;

    /**
     * Intent extra carrying the index of the prayer the alarm was set for; it holds the same
     * string as PrayerAlarmManager.NEXT_PRAYER_INDEX.
     */
    public static final String NEXT_FORWARD_INDEX = "next prayer";

    /**
     * Id 2 differs from PrayerAlarmManager's id 1, so a warning does not replace a prayer
     * notification, while a newer warning replaces an older one.
     */
    public static final int FORWARD_NOTIFICATION_ID = 2;
    /**
     * Fixed request code, so createAlarm and cancelForwardAlarm rebuild and address the same
     * single alarm slot.
     */
    public static final int FORWARD_REQUEST_CODE = 1;

    private Context mContext;

    /**
     * Position in the day's list of the prayer chosen by getNextPrayer, copied into the alarm
     * intent by createPendingIntent.
     */
    private int mNextForwardIndex;

    private ArrayList<Calendar> mCurrentPrayers, mNextPrayers;
    private SharedPreferences mPreferences;

    public ForwardAlarmManager() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setLanguage(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing extra falls back to index 0; the index selects matching entries in the
        // preference key and default arrays.
        int prayerIndex = intent.getIntExtra(NEXT_FORWARD_INDEX, 0);
        String[] prayerKeys = context.getResources().getStringArray(R.array.prayer_notification_keys);
        String[] prayerDefaults = context.getResources().getStringArray(R.array.prayer_notification_defaults);

        boolean isPrayerNotify = mPreferences.getBoolean(prayerKeys[prayerIndex],
                Boolean.parseBoolean(prayerDefaults[prayerIndex]));

        boolean isJummaNotify = mPreferences.getBoolean(context.getString(R.string.pref_jumma_notify_key),
                Boolean.parseBoolean(context.getString(R.string.pref_jumma_notify_default)));
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // Apart from a disabled prayer, the only suppressed case is index 2 on a Friday with the
        // Jumma preference off: false || false || false gives false, so nothing is posted.
        if ((isJummaNotify || prayerIndex != 2 || dayOfWeek != Calendar.FRIDAY) &&
                isPrayerNotify) {
            sendNotification(context, prayerIndex);
        }

        // Re-arming runs whether or not a notification was posted, so the chain of forward alarms
        // continues.
        ForwardAlarmManager alarmManager = new ForwardAlarmManager();
        alarmManager.setAlarm(context);
    }

    private void sendNotification(Context context, int prayerIndex) {

        // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on while the notification is
        // built; the lock is released at the end of this method.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "MY PRAYERS");
        wl.acquire();

        String[] prayerNames = context.getResources().getStringArray(R.array.prayerNames);
        String[] forwardTones = context.getResources().getStringArray(R.array.forward_notification_tone_keys);
        String[] forwardKeys = context.getResources().getStringArray(R.array.forward_notification_keys);
        // Offset in minutes, stored as a string and parsed, 0 when absent; it leads the body text,
        // so 15 yields "15 " followed by the localized content.
        int forward = Integer.parseInt(mPreferences.getString(forwardKeys[prayerIndex], "0"));

        String notificationTitle;
        // Index 1 uses sunrise-specific title and content strings; every other index shares the
        // generic ones.
        if (prayerIndex == 1) {
            notificationTitle = context.getString(R.string.sunrise_forward_notification_title, prayerNames[prayerIndex]);
        } else {
            notificationTitle = context.getString(R.string.forward_notification_title, prayerNames[prayerIndex]);
        }
        String notificationContent =
                forward + " " + (prayerIndex == 1 ?
                        context.getString(R.string.sunrise_forward_notification_content, prayerNames[prayerIndex]) :
                        context.getString(R.string.forward_notification_content, prayerNames[prayerIndex]));

        // Each prayer has its own tone preference key, falling back to the default forward tone
        // resource.
        String uriStr = mPreferences.getString(forwardTones[prayerIndex], context.getString(R.string.default_forward_tone_uri));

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

        // With vibration on, the system default pattern is applied; otherwise a one-element
        // pattern is set explicitly instead of the defaults.
        if (isVibrate) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        } else {
            builder.setVibrate(new long[]{-1L});
        }

        // Set the content intent.
        builder.setContentIntent(contentIntent);

        notificationManager.notify(FORWARD_NOTIFICATION_ID, builder.build());

        wl.release();
    }

    /**
     * Only requests times; the alarm is registered later from onFinished. mContext and
     * mPreferences are set here because createAlarm and getNextPrayer read them.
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
        // createAlarm runs only on tomorrow's result and reads mCurrentPrayers, so today's result
        // has to be delivered before tomorrow's.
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
        // Tomorrow's list is tried only when nothing today qualifies; if neither qualifies, no
        // alarm is registered and the chain stops until setAlarm is called again.
        Calendar nextPrayer = getNextPrayer(mCurrentPrayers);

        if (nextPrayer == null) {
            nextPrayer = getNextPrayer(mNextPrayers);
        }
        if (nextPrayer == null) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = createPendingIntent(mContext);

        Log.i(TAG, "createAlarm: Forward -> " + nextPrayer.getTime().toString());
        // From API 23 the exact alarm may fire during Doze idle; from API 19 setExact keeps it
        // from being batched; older versions use set, which is exact there.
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
        // FLAG_UPDATE_CURRENT with the fixed request code overwrites the extras of an existing
        // PendingIntent, so only the latest index is delivered.
        Intent intent = new Intent(context, ForwardAlarmManager.class);
        intent.putExtra(NEXT_FORWARD_INDEX, mNextForwardIndex);
        return PendingIntent.getBroadcast(context, FORWARD_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * PendingIntent matching ignores extras, so the rebuilt intent matches the registered alarm
     * whatever index it carried.
     */
    public void cancelForwardAlarm(Context context) {
        PendingIntent pIntent = createPendingIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        Log.i(TAG, "cancelForwardAlarm: ");
    }

    @Nullable
    private Calendar getNextPrayer(ArrayList<Calendar> prayersCal) {
        String[] prayerKeys = mContext.getResources().getStringArray(R.array.prayer_notification_keys);
        String[] prayerDefaults = mContext.getResources().getStringArray(R.array.prayer_notification_defaults);
        String[] forwardKeys = mContext.getResources().getStringArray(R.array.forward_notification_keys);
        // Offsets and enable flags are read once for six indices and matched to prayersCal entries
        // by position.
        boolean[] isPrayerNotify = new boolean[6];
        int[] forward = new int[6];
        int i;
        for (i = 0; i < forward.length; i++) {
            forward[i] = Integer.parseInt(mPreferences.getString(forwardKeys[i], "0"));
            isPrayerNotify[i] = mPreferences.getBoolean(prayerKeys[i],
                    Boolean.parseBoolean(prayerDefaults[i]));
        }
        Calendar curr = Calendar.getInstance();

        for (i = 0; i < prayersCal.size(); i++) {
            // Each Calendar in the passed list is shifted in place, so the stored list then holds
            // warning times; e.g. 12:30 with offset 15 becomes 12:15 and is chosen at 12:00 if
            // that prayer is enabled.
            prayersCal.get(i).add(Calendar.MINUTE, -forward[i]);
            // A zero offset turns the warning off for that prayer even when the shifted time is
            // still ahead.
            if (prayersCal.get(i).after(curr) &&
                    forward[i] > 0 &&
                    isPrayerNotify[i]) {
                mNextForwardIndex = i;
                return prayersCal.get(i);
            }
        }
        // mNextForwardIndex keeps its previous value when nothing qualifies.
        return null;
    }
}
