/*
 * Shows a contact avatar as a colored initial or as a circular image loaded from a URL. The
 * constructors read sizes from styles, and init then inflates a layout with a text, an image and a
 * border view. setValues resets the view to the initial through setBorder and setPlaceHolder.
 * Given a URL, it starts an asynchronous load whose target shows the image on success and keeps
 * the initial on failure.
 */
package com.ixretec.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ixretec.android.R;
import com.ixretec.android.utils.CropCircularTransformation;

public class AvatarView extends RelativeLayout {

    int mWidthAttr;
    int mHeightAttr;
    /**
     * Text size in pixels. It stays 0 with the one-argument constructor, and init then keeps the
     * layout's own size.
     */
    float mTextSize;

    View mBorder;
    TextView mAvatarText;
    ImageView mAvatarImg;
    // Held here, since the image loader keeps targets only weakly.
    Target mImageTarget;

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAndroidAttributes(context, 0);
        readAttributes(context, attrs);
        init();
    }

    public AvatarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAndroidAttributes(context, defStyle);
        readAttributes(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        readAndroidAttributes(context, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    /**
     * Every constructor calls this last, after the attribute readers, because it applies
     * mTextSize. Inflating with this view as root attaches the layout's children, so the lookups
     * below find them.
     */
    private void init() {
        inflate(getContext(), R.layout.contact_avatar, this);
        mAvatarText = (TextView) findViewById(R.id.avatar_text);
        mAvatarImg = (ImageView) findViewById(R.id.avatar_image);
        mBorder = findViewById(R.id.white_border);
        if (mTextSize > 0) {
            mAvatarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    public void setValues(String name, String avatarUrl) {
        // Resets to the placeholder first and cancels an earlier load, so a reused view never
        // keeps an earlier image. With a null URL the initial stays shown.
        if (mImageTarget != null) {
            Picasso.with(getContext()).cancelRequest(mImageTarget);
        }
        mAvatarImg.setVisibility(GONE);
        mAvatarText.setVisibility(VISIBLE);
        setBorder(false);
        // The placeholder here always uses the non-accent color.
        setPlaceHolder(name, false);
        if (avatarUrl != null) {
            setImageUrl(avatarUrl);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reads android from android:layout_width and android:layout_height attributes.
     * @param defStyle default style this view is using.
     */
    private void readAndroidAttributes(final Context context, final int defStyle) {
        // A null attribute set means the values come only from the default style, passed as both
        // style attribute and style resource. Index 0 is layout_width and 1 is layout_height,
        // following the requested array.
        TypedArray a = context.getTheme().obtainStyledAttributes(null, new int[] {
                android.R.attr.layout_width, android.R.attr.layout_height
        },
                defStyle, defStyle);
        try {
            mWidthAttr = a.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            mHeightAttr = a.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        } finally {
            a.recycle();
        }
    }

    /**
     * Reads attributes defined by this view. The text size attribute is read as a pixel dimension.
     */
    private void readAttributes(final Context context, final AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarView);
        try {
            // getDimension returns pixels. When the attribute is absent the default dimension
            // resource is used, so mTextSize is then positive and init applies it.
            mTextSize = a.getDimension(0,
                    getResources().getDimensionPixelSize(R.dimen.avatar_default_text_size));
        } finally {
            a.recycle();
        }
    }

    /**
     * The text view's background must be a GradientDrawable, or the cast throws
     * ClassCastException. Example: name "bob" sets text "B" on the recolored fill.
     */
    public void setPlaceHolder(String name, boolean useAccentColor) {
        String initial = initial(name);
        GradientDrawable bgShape = (GradientDrawable) mAvatarText.getBackground();
        bgShape.setColor(avatarColor(initial, useAccentColor));
        mAvatarText.setText(initial);
    }

    /**
     * The new target replaces the field and keeps the latest request referenced. This method does
     * not cancel an earlier load; setValues does that before calling it.
     */
    public void setImageUrl(String url) {
        mImageTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mAvatarImg.setImageBitmap(bitmap);
                mAvatarImg.setVisibility(VISIBLE);
                mAvatarText.setVisibility(GONE);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On failure the text view with the current initial is shown again.
                mAvatarText.setVisibility(VISIBLE);
                mAvatarImg.setVisibility(GONE);
            }
        };


        Picasso.with(getContext())
                .load(url)
                .transform(new CropCircularTransformation(0, Color.WHITE))
                .into(mImageTarget);
    }

    /**
     * A null or empty name gives "A". Example: "eva" becomes "E".
     */
    private String initial(String name) {
        return name != null && !name.isEmpty() ?
               name.substring(0, 1).toUpperCase() :
               "A";
    }

    /**
     * The result depends only on useAccent: index 0 of avatar_colors when true, index 1 otherwise.
     * The array therefore needs at least two entries.
     */
    private int avatarColor(String initial, boolean useAccent) {
        int[] imgResources = getContext().getResources().getIntArray(R.array.avatar_colors);
        int index = 0;
        if(!useAccent) {
            index = 1;
        }
        return imgResources[index];
    }

    /**
     * The padding is 4 raw pixels, not density-scaled, and shrinks the image inside the border
     * view.
     */
    public void setBorder(boolean border) {
        if (border) {
            mAvatarImg.setPadding(4, 4, 4, 4);
        } else {
            mAvatarImg.setPadding(0, 0, 0, 0);
        }
        mBorder.setVisibility(border ? VISIBLE : GONE);
    }
}
