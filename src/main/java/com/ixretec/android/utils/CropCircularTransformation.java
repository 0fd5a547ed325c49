/*
 * Picasso transformation that center-crops an image to a square and draws it as a circle, adding a
 * framing ring when the stroke width is positive. The source bitmap is recycled and a new circular
 * bitmap is returned.
 */
package com.ixretec.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircularTransformation implements Transformation {

    private final int mFrameStrokeInDp;
    private int mFrameStrokeColor;

    public CropCircularTransformation(int frameStrokeInDp, int frameStrokeColor) {
        mFrameStrokeInDp = frameStrokeInDp;
        mFrameStrokeColor = frameStrokeColor;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        // The stroke is converted from dp to pixels through DeviceUtils, which needs the display
        // metrics initialized first.
        return getCircular(source, DeviceUtils.dpToPixel(mFrameStrokeInDp));
    }

    @Override
    public String key() {
        return "square()";
    }

    private Bitmap getCircular(Bitmap bitmap, float framePX) {

        // getSquare gives equal sides, so the size branch below always takes the width path; for a
        // 300x200 source, the square and the circle bitmap are 200x200 with r = 100.
        Bitmap square = getSquare(bitmap);

        Bitmap circleBitmap;
        float r;

        if (square.getWidth() > square.getHeight()) {
            circleBitmap = Bitmap.createBitmap(square.getHeight(), square.getHeight(), Bitmap.Config.ARGB_8888);
            r = square.getHeight() / 2;
        } else {
            circleBitmap = Bitmap.createBitmap(square.getWidth(), square.getWidth(), Bitmap.Config.ARGB_8888);
            r = square.getWidth() / 2;
        }

        BitmapShader shader = new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Canvas c = new Canvas(circleBitmap);
        c.drawCircle(r, r, r, paint);

        paint.setShader(null);

        // The ring is centered at r - framePX / 2 so the whole stroke stays inside the bitmap; for
        // r = 100 and framePX = 4 it spans radii 96 to 100.
        if (mFrameStrokeInDp > 0) {
            paint.setColor(mFrameStrokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(framePX);
            c.drawCircle(r, r, r - framePX / 2, paint);
        }

        // If the source was already square this is the source itself, otherwise getSquare already
        // recycled the source, so the input is recycled either way.
        square.recycle();
        return circleBitmap;
    }

    private Bitmap getSquare(final Bitmap bitmap) {

        Bitmap result = bitmap;
        if (bitmap.getWidth() != bitmap.getHeight()) {

            int x, y;
            int width, height;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // Takes the centered square; for 300x200, x = 150 - 100 = 50 and the crop is
                // 200x200.
                x = bitmap.getWidth()/2 - bitmap.getHeight()/2;
                y = 0;

                width = bitmap.getHeight();
                height = bitmap.getHeight();
            }
            else {
                x = 0;
                y = bitmap.getHeight()/2 - bitmap.getWidth()/2;

                width = bitmap.getWidth();
                height = bitmap.getWidth();
            }

            result = Bitmap.createBitmap(bitmap,x ,y, width, height);
            bitmap.recycle();
        }

        return result;
    }
}
