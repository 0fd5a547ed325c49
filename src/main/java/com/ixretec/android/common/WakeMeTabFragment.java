/*
 * Base for tab fragments: it shows a spinning refresh icon in a menu item while work runs, and
 * logs tab selection changes using the subclass's title string. initRefreshAnimation must run
 * before showRefresh or stopRefresh, which otherwise do nothing.
 */
package com.ixretec.android.common;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixretec.android.R;
import com.ixretec.android.log.Logger;

public abstract class WakeMeTabFragment extends BaseFragment {
    protected boolean animationRunning = false;
    protected Animation rotation = null;
    protected ImageView refreshImage = null;

    protected void initRefreshAnimation() {
        rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        // The INFINITE repeat keeps the icon spinning until stopRefresh clears the animation.
        rotation.setRepeatCount(Animation.INFINITE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so it can be set as the menu item's action view.
        refreshImage = (ImageView) inflater.inflate(R.layout.ic_refresh, null);
    }

    protected void showRefresh(MenuItem refreshItem) {
        if (refreshItem != null && refreshImage != null) {
            refreshItem.setActionView(refreshImage);
            refreshImage.startAnimation(rotation);
            animationRunning = true;
            refreshItem.setVisible(true);
        }
    }

    protected void stopRefresh(MenuItem refreshItem) {
        if (refreshItem != null && refreshImage != null) {
            refreshImage.clearAnimation();
            animationRunning = false;
            refreshItem.setActionView(null);
            refreshItem.setVisible(false);
        }
    }

    @StringRes
    public abstract int getActionBarTitle();

    public void onSelected() {
        // getString needs the fragment to be attached, so call this only while it is attached to
        // an activity.
        Logger.d("Fragment selected %s", getString(getActionBarTitle()));
    }

    public void onUnselected() {
        Logger.d("Fragment unselected %s", getString(getActionBarTitle()));
    }
}
