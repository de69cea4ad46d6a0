package com.stepstone.stepper;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.stepstone.stepper.adapter.AbstractStepAdapter;

/**
 * Stand-in for material-stepper's StepperLayout, which no registry here serves. It shows the
 * adapter's step fragment above a Back and a Next button. Next moves one step on and, on the last
 * step, reads "Complete" and reports completion; Back moves one step back and, on the first step,
 * reports a return. Each step shown is reported to the listener.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    private static final String STEP_TAG = "stepper_step";

    private final FrameLayout mContent;
    private final Button mBack;
    private final Button mNext;
    private AbstractStepAdapter mAdapter;
    private StepperListener mListener;
    private int mPosition;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mContent = new FrameLayout(context);
        mContent.setId(View.generateViewId());
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        mBack = new Button(context);
        mBack.setText("Back");
        mNext = new Button(context);
        buttons.addView(mBack, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mNext, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition == 0) {
                    if (mListener != null) {
                        mListener.onReturn();
                    }
                } else {
                    setCurrentStepPosition(mPosition - 1);
                }
            }
        });
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition == mAdapter.getCount() - 1) {
                    if (mListener != null) {
                        mListener.onCompleted(v);
                    }
                } else {
                    setCurrentStepPosition(mPosition + 1);
                }
            }
        });
    }

    public void setAdapter(AbstractStepAdapter adapter) {
        mAdapter = adapter;
        setCurrentStepPosition(0);
    }

    /**
     * Reports the step on screen at once, so a listener set after the adapter learns the first
     * step too.
     */
    public void setListener(StepperListener listener) {
        mListener = listener;
        if (mAdapter != null) {
            listener.onStepSelected(mPosition);
        }
    }

    public void setCurrentStepPosition(int position) {
        mPosition = position;
        FragmentManager fm = mAdapter.mFragmentManager;
        // A step restored from saved state sits in an older container: it is replaced by tag.
        Fragment shown = fm.findFragmentByTag(STEP_TAG);
        FragmentTransaction transaction = fm.beginTransaction();
        if (shown != null) {
            transaction.remove(shown);
        }
        transaction.add(mContent.getId(), mAdapter.createStep(position), STEP_TAG).commitNowAllowingStateLoss();
        mNext.setText(position == mAdapter.getCount() - 1 ? "Complete" : "Next");
        if (mListener != null) {
            mListener.onStepSelected(position);
        }
    }

    public int getCurrentStepPosition() {
        return mPosition;
    }
}
