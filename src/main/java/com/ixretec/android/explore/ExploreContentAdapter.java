/*
 * Supplies the rows of the explore ListView from an in-memory list of Content that onContentUpdate
 * replaces as a whole. getView inflates a row or reuses a recycled one through its ViewHolder tag,
 * and bindView fills every view from the item at that position. The like button on each row uses
 * the adapter itself as its click listener. bindView stores the row position in the button's tag,
 * and onClick reads it back to toggle the like on both the Content and the injected current user.
 * notifyDataSetChanged then redraws the rows.
 */
package com.ixretec.android.explore;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.content.Content;
import com.ixretec.android.user.WakeMeUser;
import com.ixretec.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Backing adapter for content explore ListView.
 */
public class ExploreContentAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context mContext;
    /**
     * Taken from the RoboGuice application injector of WakeMe.instance() rather than from
     * mContext; bindView reads it and onLikeClicked changes it.
     */
    private final WakeMeUser currentUser;

    /**
     * Owned by the adapter: onContentUpdate copies the caller's elements into it and does not keep
     * the caller's list.
     */
    private List<Content> contentList = new ArrayList<>();

    public ExploreContentAdapter(final Context context) {
        mContext = context;

        /* The current user tells which content is liked */
        currentUser = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance()).getInstance(WakeMeUser.class);
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Content getItem(final int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so rows can only be told apart by position, which is how
        // ExploreFragment and onLikeClicked look items up.
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolder holder;
        LinearLayout layoutView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so the ListView itself adds the returned row.
            layoutView = (LinearLayout) inflater.inflate(R.layout.explore_item,
                                                    parent,
                                                    false);
            holder = new ViewHolder();


            holder.timeDesc = (TextView) layoutView.findViewById(R.id.content_item_time_desc);
            holder.title = (TextView) layoutView.findViewById(R.id.content_item_title);
            holder.privateIcon = (ImageView) layoutView.findViewById(R.id.content_item_private);
            holder.desc = (TextView) layoutView.findViewById(R.id.content_item_desc);
            holder.thumbnail = (ImageView) layoutView.findViewById(R.id.content_item_image);
            holder.numOfLikes = (TextView) layoutView.findViewById(R.id.content_item_likes);
            holder.numOfViews = (TextView) layoutView.findViewById(R.id.content_item_views);
            holder.likeButton = (ImageView) layoutView.findViewById(R.id.content_item_like);
            // The listener is set only when a row is inflated; recycled rows keep it, and only the
            // position tag is rewritten in bindView.
            holder.likeButton.setOnClickListener(this);

            // The holder is kept as the row's tag so recycled rows skip the findViewById lookups.
            layoutView.setTag(holder);
        } else {
            layoutView = (LinearLayout) convertView;
            holder = (ViewHolder) layoutView.getTag();
        }

        // New and recycled rows are bound the same way, so bindView must reset every view or a
        // recycled row shows stale values.
        bindView(position, holder, getItem(position));
        return layoutView;
    }

    /**
     * Bind the content to the ViewHolder
     *
     * @param position Position of the content in the list
     * @param holder View binder
     * @param contentItem Bound content
     */
    private void bindView(final int position, final ViewHolder holder, final Content contentItem) {
        // The thumbnail is only loaded when checkThumbnail passes; otherwise a recycled row drops
        // the image, and any pending load, of the item it showed before.
        if (contentItem.checkThumbnail()) {
            Picasso.with(mContext).
                    load(contentItem.getIconUrl()).
                    into(holder.thumbnail);
        } else {
            Picasso.with(mContext).cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }

        /* Set the time description */
        final long elapsedTime = System.currentTimeMillis() - contentItem.getCreateDate();
        // The age is the creation time subtracted from now, in milliseconds; an item created 90000
        // ms ago passes 90000 to TimeUtils.
        final String timeDescription = TimeUtils.getTimeDescription(mContext, elapsedTime);
        holder.timeDesc.setText(timeDescription);

        /* Set the content title */
        holder.title.setText(contentItem.getContentTitle());

        /* Set the content privacy */
        holder.privateIcon.setVisibility(contentItem.isPrivate() ? View.VISIBLE : View.GONE);

        /* Set the content description */
        holder.desc.setVisibility(View.GONE);

        /* Set the number of likes */
        final String likesText = mContext.getString(R.string.explore_content_likes, contentItem.getLikes());
        holder.numOfLikes.setText(likesText);

        /* Set the number of views */
        final String viewsText = mContext.getString(R.string.explore_content_views, contentItem.getViews());
        holder.numOfViews.setText(viewsText);

        // Like state comes from the user's record, not the Content, and it decides the tint below.
        final boolean likedContent = currentUser.likes(contentItem.getObjectId());

        Resources resources = mContext.getResources();
        // The tint is set on both branches because a recycled button would otherwise keep the
        // previous item's colour.
        holder.likeButton.setColorFilter(likedContent ? resources.getColor(R.color.color_primary_dark) :
                                                        resources.getColor(R.color.text_light));
        // The position is boxed into the tag and onLikeClicked reads it back; it indexes
        // contentList as it was at bind time.
        holder.likeButton.setTag(position);
    }

    @Override
    public void onClick(final View v) {
        // Only the like button registers this listener, so that is the only id handled.
        switch (v.getId()) {
            case R.id.content_item_like:
                onLikeClicked(v);
                // Rebinding every row makes the tint and the like count reflect the toggle.
                notifyDataSetChanged();
                break;
        }
    }

    private void onLikeClicked(final View v) {
        // The cast unboxes the Integer position stored by bindView.
        final int position = (int) v.getTag();
        final Content contentItem = this.contentList.get(position);
        final String objectId = contentItem.getObjectId();

        // The user's liked state decides the direction, and the Content count and the user record
        // change together so the next bindView sees matching values.
        if (currentUser.likes(objectId)) {
            contentItem.unlike();
            currentUser.unlike(objectId);
        } else {
            contentItem.like();
            currentUser.like(objectId);
        }
    }

    /**
     * Replaces the whole list; an empty resultList leaves the ListView empty.
     */
    public void onContentUpdate(final List<Content> resultList) {
        /* Clear previous Content */
        contentList.clear();

        /* Add new content to the adapter */
        contentList.addAll(resultList);

        /* Notify that the data set changed */
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    private class ViewHolder {
        TextView timeDesc;
        TextView title;
        ImageView privateIcon;
        TextView desc;
        ImageView thumbnail;
        TextView numOfLikes;
        TextView numOfViews;
        ImageView likeButton;
    }
}
