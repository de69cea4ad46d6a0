package prayertime.salatuk.myprayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.managers.ForwardAlarmManager;
import prayertime.salatuk.myprayer.managers.PrayerAlarmManager;
import prayertime.salatuk.myprayer.managers.SilentAlarmManager;
import prayertime.salatuk.myprayer.models.PrayerListener;
import prayertime.salatuk.myprayer.models.PrayerTimes;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * Shows today's six prayer times for the stored location and starts the three alarm chains.
 */
public class MainActivity extends AppCompatActivity {

    private static final int TODAY_PRAYER_TIME_ID = 1;

    @BindView(R.id.prayerList)
    ListView mPrayerList;
    private String mLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        mLanguage = getLanguage();
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Asked first: stored (static) times are read by background tasks that run one at a time,
        // so the screen's own request goes ahead of the alarm chains'.
        loadPrayers();
        new PrayerAlarmManager().setAlarm(this);
        new ForwardAlarmManager().setAlarm(this);
        new SilentAlarmManager().setSilentAlarm(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the settings screen: a new language needs new texts, a new method or
        // time format only new times.
        if (mLanguage.equals(getLanguage())) {
            loadPrayers();
        } else {
            recreate();
        }
    }

    /**
     * Asks for today's times. Calculated times arrive before this call returns, stored (static)
     * ones later on the main thread.
     */
    private void loadPrayers() {
        new PrayerTimes(this).getPrayerTimes(Calendar.getInstance(), TODAY_PRAYER_TIME_ID,
                new PrayerListener() {
                    @Override
                    public void onFinished(ArrayList<String> prayerList, ArrayList<Calendar> prayerListCal, int id) {
                        showPrayers(prayerList);
                    }
                });
    }

    private String getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_language_key), "en");
    }

    /**
     * Shows one row per prayer, its name then its time, e.g. "Fajr  04:12".
     * @param times the six times, fajr to isha
     */
    private void showPrayers(List<String> times) {
        String[] names = getResources().getStringArray(R.array.prayerNames);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < names.length && i < times.size(); i++) {
            rows.add(names[i] + "  " + times.get(i));
        }
        mPrayerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
