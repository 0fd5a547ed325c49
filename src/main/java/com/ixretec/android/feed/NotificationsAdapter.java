/*
 * List adapter that renders feed table rows. It starts without a cursor, so rows appear only once
 * the caller supplies one, and flags 0 mean it neither requeries nor watches for changes on its
 * own. newView inflates a row and caches its child views in a ViewHolder tag. bindView rebuilds a
 * FeedItem from the current row through the factory and fills in the avatar, contact line, elapsed
 * time, feed text and validity dot.
 */
package com.ixretec.android.feed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretec.android.R;
import com.ixretec.android.utils.TimeUtils;
import com.ixretec.android.views.AvatarView;

import java.util.Locale;

public class NotificationsAdapter extends CursorAdapter {

    private static final String REF_PHONE_NAME = "%s (%s)";
    private static final String REF_PHONE = "%s";

    public NotificationsAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.feed_list_item, viewGroup, false);

        ViewHolder vh = new ViewHolder();
        vh.avatar = (AvatarView) convertView.findViewById(R.id.feed_item_avatar);
        vh.userRef = (TextView) convertView.findViewById(R.id.feed_item_title);
        vh.timeRef = (TextView) convertView.findViewById(R.id.feed_item_time_ref);
        vh.feedText = (TextView) convertView.findViewById(R.id.feed_item_text);
        vh.validIndicator = (ImageView) convertView.findViewById(R.id.feed_item_valid_indicator);

        convertView.setTag(vh);

        return convertView;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        FeedItem item = FeedItemsFactory.createFromCursor(cursor);

        ViewHolder vh = (ViewHolder) convertView.getTag();

        vh.avatar.setPlaceHolder(item.getOwnerName(), false);

        vh.userRef.setText(getContactRef(item.getOwnerName(), item.getOwnerPhone()));

        // Passes the item's age in milliseconds, not an absolute time, to build the relative
        // label.
        vh.timeRef.setText(TimeUtils.getTimeDescription(context, System.currentTimeMillis() - item.getCreateTime()));

        vh.feedText.setText(item.getFeedText(context));

        setValidityIndicator(item, vh.validIndicator);
    }

    /**
     * ownerName comes from getOwnerName, which equals the phone when no name is stored; in that
     * case only the phone is shown, otherwise both. For example, "Sam" and "555" give "Sam (555)".
     * ownerName must be non-null.
     */
    private String getContactRef(String ownerName, String ownerPhone) {
        String text;
        if (ownerName.equals(ownerPhone)) {
            text = String.format(Locale.US, REF_PHONE, ownerName);
        } else {
            text = String.format(Locale.US, REF_PHONE_NAME, ownerName, ownerPhone);
        }
        return text;
    }

    private void setValidityIndicator(FeedItem item, ImageView validityIndicator) {
        // Only add-content requests show a dot, green while still valid and red otherwise.
        // Visibility is set in both branches because recycled row views keep the state of the last
        // row they showed.
        if (item.getType() == FeedItemTypes.ADD_CONTENT_REQUEST) {
            validityIndicator.setVisibility(View.VISIBLE);
            if (item.isValid()) {
                validityIndicator.setImageResource(R.drawable.green_circle_shape);
            } else {
                validityIndicator.setImageResource(R.drawable.red_circle_shape);
            }
        } else {
            validityIndicator.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView userRef;
        TextView timeRef;
        TextView feedText;
        ImageView validIndicator;

        AvatarView avatar;
    }
}
