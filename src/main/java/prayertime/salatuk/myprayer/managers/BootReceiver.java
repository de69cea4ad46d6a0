package prayertime.salatuk.myprayer.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: on BOOT_COMPLETED the three alarm chains are scheduled again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new PrayerAlarmManager().setAlarm(context);
            new ForwardAlarmManager().setAlarm(context);
            new SilentAlarmManager().setSilentAlarm(context);
        }
    }
}
