package com.ixretec.android.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.main.HomeActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * General utility class for the application. For device (hardware) related methods use a {@link DeviceUtils}
 */
public class AppUtils {

    public static final int NO_COLOR = -1;
    public static final int NO_OFFSET = -1;

    private static final String MY_ALARM_TIME_FORMAT = "HH:mm";

    /**
     * Checks if the email string is a valid email address
     *
     * @param email string that contains email address to be checked
     * @return true if {@code email} is a valid email address, false otherwise
     */
    public static boolean validateEmailString(final String email)
    {
        boolean pathListMatch = false;
        if (!TextUtils.isEmpty(email))
        {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);

            if (matcher.matches())
            {
                pathListMatch = true;
            }
        }
        return pathListMatch;
    }

    /**
     *
     * @param time time in milliseconds
     * @return string representation that is suited for end time user in the application
     */
    public static String formatTimeForDisplay(final long time){
        SimpleDateFormat formatter = new SimpleDateFormat(MY_ALARM_TIME_FORMAT, Locale.US);
        return formatter.format(new Date(time));
    }

    public static String formatTimeForDisplay(final int hour, final int minute){
        DecimalFormat decimalFormat = new DecimalFormat("00");
        final String hourString = decimalFormat.format(hour);
        final String minString = decimalFormat.format(minute);

        return String.format(Locale.US,"%s:%s", hourString, minString);
    }

    public static Bitmap getCircular(Bitmap bitmap, float frameDP, int frameColor) {

        Bitmap circleBitmap;
        float r;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            circleBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            r = bitmap.getHeight() / 2;
        } else {
            circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
            r = bitmap.getWidth() / 2;
        }

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Canvas c = new Canvas(circleBitmap);
        c.drawCircle(r, r, r, paint);
        paint.setShader(null);
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DeviceUtils.dpToPixel(frameDP));
        c.drawCircle(r, r, r - DeviceUtils.dpToPixel(frameDP)/2, paint);
        bitmap.recycle();
        return circleBitmap;
    }

    public static void flyInAnimation(View v) {
        ObjectAnimator fadeInX = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
        ObjectAnimator fadeInY = ObjectAnimator.ofFloat(v, "scaleY", 0f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.play(fadeInX).with(fadeInY);
        set.setDuration(WakeMe.instance().getResources().getInteger(R.integer.animation_in_long));
        set.start();
    }


    public static void fadeInAnimation(View v) {
        ObjectAnimator fadeIn= ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        fadeIn.setDuration(WakeMe.instance().getResources().getInteger(R.integer.animation_in_long));
        fadeIn.start();
    }

    public static void showToast(Activity act, String text, int length, int bgColor, int yDpOffset) {

        Toast toast = Toast.makeText(act, text, length);
        if (bgColor != NO_COLOR) {
            toast.getView().setBackgroundColor(bgColor);
        }

        if (yDpOffset > NO_OFFSET) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DeviceUtils.dpToPixel(yDpOffset));
        }
        toast.show();
    }


    /**
     * Creates the task stack builder with specified result intent
     *
     * @param context application context
     * @param resultIntent intent to open on notification press
     * @return TaskStackBuilder
     */
    public static TaskStackBuilder buildTaskStack(Context context, Intent resultIntent) {
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack
        Intent mainIntent = new Intent(context, HomeActivity.class);
        stackBuilder.addNextIntent(mainIntent);

        if (resultIntent != null) {
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
        }

        return stackBuilder;
    }

    /**
     * Shows a notification in the notification bar
     *
     * @param context application context
     * @param id of the notification to fire
     * @param resultPendingIntent pending intent to open on notification press
     * @param ticker ticker (on scrolling) text of the notification
     * @param title of the notification
     * @param text body text of the notification
     */
    public static void showNotification(Context context, int id, PendingIntent resultPendingIntent, String ticker,
            String title, String text) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) WakeMe.instance().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        mBuilder.setStyle(bigTextStyle);

        Notification notification = mBuilder.build();
        notification.defaults |= (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // posts the notification under the given id
        mNotifyMgr.notify(id, notification);
    }

}
