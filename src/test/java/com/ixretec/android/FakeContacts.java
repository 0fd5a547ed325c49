package com.ixretec.android;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, as the contacts provider answers the app: a contact by its uri, its phone
 * numbers, and a name by phone number.
 */
public class FakeContacts extends PhoneProvider {
    private final List<Object[]> contacts = new ArrayList<>();

    /** Installs an empty contacts provider and returns it. */
    public static FakeContacts install() {
        return Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds a contact (phone may be null) and returns the uri the contact picker gives for it. */
    public Uri add(String name, String phone) {
        long id = contacts.size() + 1;
        contacts.add(new Object[]{id, name, phone});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE});
            Object[] contact = contacts.get(Integer.parseInt(selection.replaceAll("\\D", "")) - 1);
            cursor.addRow(new Object[]{contact[2], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            return cursor;
        }
        if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            for (Object[] contact : contacts) {
                if (contact[2] != null && uri.getLastPathSegment().endsWith(((String) contact[2]).replaceAll("\\D", ""))) {
                    cursor.addRow(new Object[]{contact[1]});
                }
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
        Object[] contact = contacts.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        cursor.addRow(new Object[]{contact[0], contact[1], contact[2] == null ? "0" : "1"});
        return cursor;
    }
}
