package prayertime.salatuk.myprayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import prayertime.salatuk.myprayer.R;

/**
 * Launcher and notification target: opens the first-run wizard until a city has been stored,
 * then the prayer times, and closes itself.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasCity = PreferenceManager.getDefaultSharedPreferences(this)
                .contains(getString(R.string.pref_location_city_key));
        startActivity(new Intent(this, hasCity ? MainActivity.class : StartUpActivity.class));
        finish();
    }
}
