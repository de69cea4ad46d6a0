/*
 * Runs a two-step first-launch wizard, language then location, in a StepperLayout whose adapter
 * builds a new fragment for each step. The current step index is kept across recreation through
 * the saved-instance bundle. The action bar title and icon follow the selected step. Finishing the
 * wizard opens MainActivity and closes this screen.
 */
package prayertime.salatuk.myprayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractStepAdapter;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.fragments.LanguageStartUpFragment;
import prayertime.salatuk.myprayer.fragments.LocationStartUpFragment;
import prayertime.salatuk.myprayer.utils.Utils;

public class StartUpActivity extends AppCompatActivity implements StepperLayout.StepperListener {

    @BindView(R.id.stepperLayout)
    StepperLayout mStepperLayout;
    public static final String CURRENT_STEP_POSITION_KEY = "position";
    /**
     * Bundle key for the saved step index; it is separate from CURRENT_STEP_POSITION_KEY, which
     * goes only into each step fragment's arguments.
     */
    private final String PAGE_POSITION = "pagePosition";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_start_up);
        ButterKnife.bind(this);

        // With the window background removed, only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

        mStepperLayout.setAdapter(new MyStepperAdapter(getSupportFragmentManager()));
        mStepperLayout.setListener(this);
        // On a fresh start there is no bundle and the stepper stays on its first step; after
        // recreation the saved index is restored, or 0 if the key is absent.
        if (savedInstanceState != null) {
            mStepperLayout.setCurrentStepPosition(savedInstanceState.getInt(PAGE_POSITION, 0));
        }
        setTimeFormat();


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE_POSITION, mStepperLayout.getCurrentStepPosition());
    }


    /**
     * Overwrites the time-format preference with the device's 24-hour setting only when the stored
     * language is "en" or "ar", where "en" is the default if none is stored; any other language
     * keeps the existing value. onCreate calls this on every creation, so a changed device setting
     * is picked up the next time this screen is built.
     */
    private void setTimeFormat() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StartUpActivity.this);
        String lan = preferences.getString(getString(R.string.pref_language_key), "en");

        if (lan.equals("en") || lan.equals("ar")) {
            preferences.edit().putBoolean(getString(R.string.pref_time_format_key), DateFormat.is24HourFormat(this)).apply();
        }
    }


    @Override
    public void onCompleted(View completeButton) {
        onReturn();
    }

    @Override
    public void onError(VerificationError verificationError) {

    }

    @Override
    public void onStepSelected(int newStepPosition) {
        // Position 0 is the language step; any other position is the location step, and with
        // getCount returning 2 that can only be 1.
        if (newStepPosition == 0) {

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.pref_language_title));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_language_indicator);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.location_title));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_place_white_24dp);
            }
        }
    }

    @Override
    public void onReturn() {
        // Calling finish() takes this wizard off the back stack, so pressing back in MainActivity
        // does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    class MyStepperAdapter extends AbstractStepAdapter {

        public MyStepperAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createStep(int position) {
            Fragment step;
            if (position == 0) {
                step = new LanguageStartUpFragment();
            } else {
                step = new LocationStartUpFragment();
            }
            Bundle b = new Bundle();
            // Each step receives its own index under CURRENT_STEP_POSITION_KEY.
            b.putInt(CURRENT_STEP_POSITION_KEY, position);
            step.setArguments(b);
            return step;
        }

        /**
         * Must stay in line with createStep and onStepSelected, which only tell 0 apart from every
         * other index.
         */
        @Override
        public int getCount() {
            return 2;
        }

    }
}
