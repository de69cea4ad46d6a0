package com.stepstone.stepper.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for material-stepper's AbstractStepAdapter, which no registry here serves: creates the
 * fragment of each step, which StepperLayout shows through the given FragmentManager.
 */
public abstract class AbstractStepAdapter {

    public final FragmentManager mFragmentManager;

    public AbstractStepAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment createStep(int position);

    public abstract int getCount();
}
