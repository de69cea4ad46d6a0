/*
 * Shows the name of the prayer whose index arrives in the intent and loops that prayer's chosen
 * tone on the alarm stream. The screen appears over the lock screen and is turned on and kept on.
 * The tone is read from default shared preferences under the key at the same index in
 * notification_tone_keys, or default_tone_uri when none is stored. The dismiss button, the snooze
 * button and onDestroy all end the sound through stopTone, which releases the one MediaPlayer and
 * is harmless to call again. Snooze also hands the rescheduling to PrayerAlarmManager.snoozeAlarm
 * before closing.
 */
package prayertime.salatuk.myprayer.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.managers.PrayerAlarmManager;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * Alarm screen for one prayer: plays the prayer's tone in a loop until it is dismissed or
 * snoozed for ten minutes.
 */
public class AlarmActivity extends AppCompatActivity {

    @BindView(R.id.prayerName)
    TextView mPrayerName;
    @BindView(R.id.dismissButton)
    Button mDismissButton;
    @BindView(R.id.snoozeButton)
    Button mSnoozeButton;
    MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_alarm);
        // ButterKnife finds the views in the content view, so this must follow setContentView or
        // the fields stay null.
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing extra gives 0, the first prayer. The index must lie inside both prayerNames
        // and notification_tone_keys, or the array lookups below throw.
        int index = getIntent().getIntExtra(PrayerAlarmManager.NEXT_PRAYER_INDEX, 0);
        mPrayerName.setText(getResources().getStringArray(R.array.prayerNames)[index]);
        String tone = PreferenceManager.getDefaultSharedPreferences(this).getString(
                getResources().getStringArray(R.array.notification_tone_keys)[index],
                getString(R.string.default_tone_uri));
        playTone(Uri.parse(tone));

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the sound at once instead of waiting for onDestroy. Because stopTone nulls
                // mPlayer, the later call from onDestroy does nothing.
                stopTone();
                finish();
            }
        });
        mSnoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTone();
                new PrayerAlarmManager().snoozeAlarm(AlarmActivity.this);
                finish();
            }
        });
    }

    /**
     * Loops the tone on the alarm stream. A tone that cannot be played (an empty "silent" choice,
     * a missing file) leaves the screen silent.
     * @param tone the tone's uri
     */
    private void playTone(Uri tone) {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(this, tone);
            // MediaPlayer takes the stream type only before prepare, so this step must stay ahead
            // of prepare.
            mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases the half-built player and nulls it, so later stopTone calls
            // skip it.
            stopTone();
        }
    }

    private void stopTone() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers closing by any other route, such as the back key, so the looping player is never
        // left running.
        stopTone();
        super.onDestroy();
    }
}
