/*
 * Shows alarm contacts from a cursor as list rows. newView inflates a row and caches its child
 * views in a ViewHolder stored as the row's tag, and bindView wraps the current cursor row in an
 * AlarmContact and fills that holder. The adapter starts with no cursor, so no rows appear until a
 * cursor is supplied. Contacts without a picture share one circular default bitmap built in the
 * constructor.
 */
package com.ixretec.android.alarm.edit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretec.android.R;
import com.ixretec.android.alarm.AlarmContact;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.AppUtils;

public class AlarmContactsAdapter extends CursorAdapter {

	/**
	 * Built once per adapter and reused for every row that lacks a contact bitmap, so the decode
	 * and circular crop are not repeated on each bind.
	 */
	private final Bitmap defaultContactCircleImage;

	public AlarmContactsAdapter(Context pContext) {
		super(pContext, null, 0);

		Bitmap defaultContactImage = BitmapFactory.decodeResource(pContext.getResources(), R.drawable.default_contact);
		defaultContactCircleImage = AppUtils.getCircular(defaultContactImage, 4.0F, pContext.getResources().getColor(
			R.color.color_primary_dark));
	}

	@Override
	public View newView(Context pContext, Cursor cursor, ViewGroup pViewGroup) {
		Logger.d();

		ViewHolder holder = new ViewHolder();

		// attachToRoot is false because the list attaches the returned row itself.
		View v = LayoutInflater.from(pContext).inflate(R.layout.share_contact_item, pViewGroup, false);
		holder.root = (ViewGroup) v.findViewById(R.id.share_contact_list_item);

		holder.contactImage = (ImageView) holder.root.findViewById(R.id.share_contact_image);
		holder.contactName = (TextView) holder.root.findViewById(R.id.share_contact_name);
		holder.ixretecIndicator = (ImageView) holder.root.findViewById(R.id.share_contact_user);
		holder.notifyIndicator = (ImageView) holder.root.findViewById(R.id.share_contact_notified);

		// bindView reads this tag back and casts it, so every row it binds must have come from
		// newView.
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View pView, Context pContext, Cursor pCursor) {
		AlarmContact contact = new AlarmContact(pCursor);

		Logger.d("[%s]", contact.getName());

		ViewHolder holder = (ViewHolder) pView.getTag();

		Bitmap contactBmp = contact.getBitmap();

		if (contactBmp == null) {
			contactBmp = defaultContactCircleImage;
		}

		holder.contactImage.setImageBitmap(contactBmp);

		holder.contactName.setText(contact.getName());

		// Each branch sets visibility explicitly because a recycled row keeps whatever visibility
		// the previous contact left.
		if (contact.isIxretecUser()) {
			holder.ixretecIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.ixretecIndicator.setVisibility(View.GONE);
		}

		if (contact.isNotified()) {
			holder.notifyIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.notifyIndicator.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		protected ViewGroup root;
		protected ImageView contactImage;
		protected TextView contactName;
		protected ImageView ixretecIndicator;
		protected ImageView notifyIndicator;
	}
}
