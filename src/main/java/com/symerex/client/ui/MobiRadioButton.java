/*
 * Calls the registered RadioButtonClickListener on each touch-down before the normal RadioButton
 * touch handling runs, so the listener hears of a press before any click or check change that
 * follows on release.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RadioButton;

/**
 * RadioButton that notifies a listener as soon as it is touched.
 */
public class MobiRadioButton extends RadioButton 
{
    protected RadioButtonClickListener mOnClickListener;

    public MobiRadioButton(Context context) {
        super(context);
    }

    public MobiRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobiRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN notifies; every event still reaches super, which keeps the normal check
        // behaviour.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mOnClickListener != null) {
                mOnClickListener.onRadioButtonClick(this);
            }
        }

        return super.onTouchEvent(event);
    }

    public void setOnRadioBtnClickListener(RadioButtonClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * RadioButton clickListener interface
     */
    public interface RadioButtonClickListener {
        public void onRadioButtonClick(RadioButton button);
    }
}
