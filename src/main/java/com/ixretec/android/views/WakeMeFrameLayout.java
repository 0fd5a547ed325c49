/*
 * Sets the layout's X as a fraction of DeviceUtils.getCurrentWidthPx(), so 0.5 puts X at half that
 * value. getXfraction returns X itself, not a fraction.
 */
package com.ixretec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixretec.android.utils.DeviceUtils;

public class WakeMeFrameLayout extends FrameLayout {

    public WakeMeFrameLayout(Context context) {
        super(context);
    }

    public WakeMeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXfraction() {
        return getX();
    }

    public void setXfraction(float fraction) {
        setX(DeviceUtils.getCurrentWidthPx() * fraction);
    }
}
