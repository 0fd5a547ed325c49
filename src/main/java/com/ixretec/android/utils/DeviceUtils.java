package com.ixretec.android.utils;

import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixretec.android.app.WakeMe;

/**
 * General utility for device (display and platform) related information.
 */
public class DeviceUtils {

    public static float displayScale = -1.0f;
    public static int screenWidthPortraitPx = -1;
    public static int screenHeightPortraitPx = -1;
    public static int screenWidthLandscapePx = -1;
    public static int screenHeightLandscapePx = -1;

    public static int getOrientation() {
        return WakeMe.instance().getResources().getConfiguration().orientation;
    }

    public static int getCurrentWidthPx() {
        return (getOrientation() == Configuration.ORIENTATION_PORTRAIT) ?
                screenWidthPortraitPx : screenWidthLandscapePx;
    }

    public static int getCurrentHeightPx() {
        return (getOrientation() == Configuration.ORIENTATION_PORTRAIT) ?
                screenHeightPortraitPx : screenHeightLandscapePx;
    }

    public static void initDeviceDisplayMetrics() {

        WakeMe app = WakeMe.instance();

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        displayScale = dm.density;

        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            screenWidthPortraitPx = dm.widthPixels;
            screenHeightPortraitPx = dm.heightPixels;

            screenHeightLandscapePx = dm.widthPixels;
            screenWidthLandscapePx = dm.heightPixels;
        } else {
            screenWidthPortraitPx = dm.heightPixels;
            screenHeightPortraitPx = dm.widthPixels;

            screenWidthLandscapePx = dm.widthPixels;
            screenHeightLandscapePx = dm.heightPixels;
        }
    }

    /**
     * Converts dp value to pixel value according to the current display density
     * @param dpValue to convert to pixel value
     * @return the rounded pixel value
     */
    public static int dpToPixel(float dpValue) {
        return Math.round(displayScale * dpValue);
    }

    /**
     * Checks if the app is running on KitKat or newer
     * @return boolean true if the device is KitKat or newer
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * Checks if the app is running on Lollipop or newer
     * @return boolean true if the device is Lollipop or newer
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
