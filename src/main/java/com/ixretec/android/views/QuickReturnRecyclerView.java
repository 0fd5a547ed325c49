/*
 * Slides a separate returning view out of sight as the list scrolls away from it, and brings it
 * back as soon as scrolling reverses. setReturningView records the view, its gravity and its
 * measured height. The listener installed by init sums scroll deltas and runs a three-state
 * machine: on screen, off screen and returning. It then applies the resulting translation on each
 * scroll. Callers must use setExternalScrollListener for scroll events, because the internal
 * listener holds setOnScrollListener and forwards every event.
 */
package com.ixretec.android.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class QuickReturnRecyclerView extends RecyclerView {

    private static final int STATE_ONSCREEN = 0;

    private static final int STATE_OFFSCREEN = 1;

    private static final int STATE_RETURNING = 2;

    private View mReturningView;

    private int mReturningViewHeight;

    private int mState = STATE_ONSCREEN;

    /**
     * While off screen this holds the extreme scroll sum reached: the largest for BOTTOM and the
     * smallest for TOP.
     */
    private int mMinRawY = 0;

    /**
     * The view moves only when this is exactly BOTTOM or TOP; combined flags leave it in place.
     */
    private int mGravity = Gravity.BOTTOM;

    private OnScrollListener mExternalScrollListener;

    public QuickReturnRecyclerView(final Context context) {
        super(context);
        init();
    }

    public QuickReturnRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickReturnRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new RecyclerScrollListener());
    }
    public void setExternalScrollListener(final OnScrollListener externalScrollListener) {
        mExternalScrollListener = externalScrollListener;
    }

    /**
     * The view's params must come from a LinearLayout or FrameLayout, or this throws. Example:
     * LinearLayout params with gravity left at -1 match neither BOTTOM nor TOP, so scrolling never
     * shifts the view.
     */
    public void setReturningView(final View returningView) {
        mReturningView = returningView;
        ViewGroup.LayoutParams layoutParams = mReturningView.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            mGravity = ((LinearLayout.LayoutParams)layoutParams).gravity;
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            mGravity = ((FrameLayout.LayoutParams)layoutParams).gravity;
        } else {
            throw new RuntimeException("The return view need to be put in a FrameLayout");
        }
        // The height is measured up front because the view may not be laid out yet. It sets both
        // the hide threshold and the return distance.
        measureView(mReturningView);
        mReturningViewHeight = mReturningView.getMeasuredHeight();
    }

    /**
     * Measures the given view so its height is known before it is laid out.
     */
    private void measureView(final View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Height is exact for a fixed positive layout height. Otherwise it is unspecified, so
        // WRAP_CONTENT yields the content's natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        }  else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Running scroll sum in the hiding direction: positive for BOTTOM and negative for TOP. It
         * accumulates even before a returning view is set.
         */
        private int mScrolledY;

        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (mExternalScrollListener != null) {
                mExternalScrollListener.onScrollStateChanged(recyclerView, newState);
            }

        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            if (mExternalScrollListener != null) {
                mExternalScrollListener.onScrolled(recyclerView, dx, dy);
            }

            if (mGravity == Gravity.BOTTOM) {
                mScrolledY = mScrolledY + dy;
            } else if (mGravity == Gravity.TOP) {
                mScrolledY = mScrolledY - dy;
            }

            if (mReturningView == null) {
                return;
            }

            int translationY = 0;
            int rawDy = mScrolledY;

            // Example for BOTTOM with a 100 px view: a sum of 60 shifts it 60 px down. At 120 it
            // goes off screen with mMinRawY 120, and scrolling on to 300 raises mMinRawY to 300. A
            // reverse to 280 enters returning, and a sum of 270 then gives (270 - 300) + 100 = 70.
            switch (mState) {
                case STATE_ONSCREEN:
                    if (mGravity == Gravity.BOTTOM) {
                        if (rawDy > mReturningViewHeight) {
                            mState = STATE_OFFSCREEN;
                            mMinRawY = rawDy;
                        }
                    } else if (mGravity == Gravity.TOP) {
                        if (rawDy < -mReturningViewHeight) {
                            mState = STATE_OFFSCREEN;
                            mMinRawY = rawDy;
                        }
                    }
                    translationY = rawDy;
                    break;

                case STATE_OFFSCREEN:
                    if (mGravity == Gravity.BOTTOM) {
                        if (rawDy >= mMinRawY) {
                            mMinRawY = rawDy;
                        } else {
                            mState = STATE_RETURNING;
                        }
                    } else if (mGravity == Gravity.TOP) {
                        if (rawDy <= mMinRawY) {
                            mMinRawY = rawDy;
                        } else {
                            mState = STATE_RETURNING;
                        }
                    }
                    translationY = rawDy;
                    break;

                case STATE_RETURNING:
                    if (mGravity == Gravity.BOTTOM) {
                        // The offset is the height minus how far the list has come back. At sum
                        // 190 with mMinRawY 300, -10 is clamped to 0 and mMinRawY becomes 290, so
                        // a forward scroll starts hiding the view from there.
                        translationY = (rawDy - mMinRawY) + mReturningViewHeight;
                        if (translationY < 0) {
                            translationY = 0;
                            mMinRawY = rawDy + mReturningViewHeight;
                        }

                        if (rawDy == 0) {
                            mState = STATE_ONSCREEN;
                            translationY = 0;
                        }

                        // Scrolling forward past a full height hides the view again and restarts
                        // off-screen tracking.
                        if (translationY > mReturningViewHeight) {
                            mState = STATE_OFFSCREEN;
                            mMinRawY = rawDy;
                        }


                    } else if (mGravity == Gravity.TOP){
                        // This mirrors BOTTOM with negative values: a 100 px view, mMinRawY -300
                        // and sum -280 give (-280 + 300) - 100 = -80.
                        translationY = (rawDy + Math.abs(mMinRawY)) - mReturningViewHeight;
                        if (translationY > 0) {
                            translationY = 0;
                            mMinRawY = rawDy - mReturningViewHeight;
                        }

                        if (rawDy == 0) {
                            mState = STATE_ONSCREEN;
                            translationY = 0;
                        }

                        if (translationY < -mReturningViewHeight) {
                            mState = STATE_OFFSCREEN;
                            mMinRawY = rawDy;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Up to and including Honeycomb, a zero-duration TranslateAnimation with fill-after
            // holds the offset.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                TranslateAnimation anim = new TranslateAnimation(0, 0, translationY, translationY);
                anim.setFillAfter(true);
                anim.setDuration(0);
                mReturningView.startAnimation(anim);
            } else {
                mReturningView.setTranslationY(translationY);
            }

        }

    }
}
