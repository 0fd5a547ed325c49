/*
 * Manages the contacts attached to one alarm. It keeps them in an in-memory map keyed by contact
 * URI, mirrors them in the ALARM_CONTACT table, and loads them through a CursorLoader whose
 * callbacks this class implements. Adding a contact reads the name, photo and phone from the
 * system contacts provider; a background task then normalizes the phone, inserts the row and asks
 * the user service whether the phone belongs to an app user. After changes to the set, the alarm
 * row's invitedContacts column is rewritten with the map size. Sharing sends push messages to app
 * users and opens an SMS intent for everyone else, and removing the alarm pushes a removal notice
 * to users who were already notified.
 */
package com.ixretec.android.alarm;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber;
import com.google.inject.Injector;
import com.ixretec.android.alarm.edit.AlarmContactsAdapter;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.Loaders;
import com.ixretec.android.log.Logger;
import com.ixretec.android.main.MyAlarmsAdapter;
import com.ixretec.android.push.PushGateway;
import com.ixretec.android.push.PushHandler;
import com.ixretec.android.push.receivers.AddContentInvitation;
import com.ixretec.android.push.receivers.RemoteAlarmRemoved;
import com.ixretec.android.user.UniquePhoneCallback;
import com.ixretec.android.user.WakeMeUser;
import com.ixretec.android.utils.IntentUtils;
import com.ixretec.android.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.RoboGuice;

public class AlarmContactsManager implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * This value sizes stateArray, so isOpen and setOpen accept item positions 0 to 2 only;
     * addContact does not check it.
     */
    public static final int MAX_CONTACTS = 3;

    /**
     * The counts are recipients handed to push or to the SMS intent, not confirmed deliveries.
     */
    public class ShareResult {
        public int viaPush;
        public int viaSMS;

        public int sum() { return viaPush + viaSMS; }
    }

    private final MyAlarmsAdapter parentAdapter;
    private final Activity activity;
    private final AlarmContactsAdapter adapter;
    private final int alarmId;

    /**
     * Open or closed flag for each list position; a position of MAX_CONTACTS or more throws
     * ArrayIndexOutOfBoundsException.
     */
    final boolean[] stateArray = new boolean[MAX_CONTACTS];

    private WakeMeUser currentUser;

    private PushGateway pushGateway;

    private AnalyticsService analytics;

    /**
     * The LinkedHashMap keeps contacts in insertion order, keyed by contact URI. Because of that
     * key, the same contact cannot be added twice. It is synchronized, because PrepareContactTask
     * reads it on a worker thread.
     */
    private Map<Uri,AlarmContact> contactsMap = null;

    /**
     * Needs the activity from mainAdapter for the adapter, the loader manager and the content
     * resolver. The user, push and analytics beans come from the application's RoboGuice injector.
     * reload runs last, so the loader callbacks only start after every field is set.
     */
    public AlarmContactsManager(MyAlarmsAdapter mainAdapter, int alarmId) {
        this.parentAdapter = mainAdapter;
        this.activity = parentAdapter.getActivity();
        this.alarmId = alarmId;
        this.adapter = new AlarmContactsAdapter(activity);
        contactsMap = Collections.synchronizedMap(new LinkedHashMap<Uri, AlarmContact>());

        //get beans from the application injector
        final Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(activity.getApplication());
        currentUser = injector.getInstance(WakeMeUser.class);
        pushGateway = injector.getInstance(PushGateway.class);
        analytics = injector.getInstance(AnalyticsService.class);

        for(int i = 0; i < stateArray.length; i++) {
            stateArray[i] = false;
        }

        //read contacts from DB
        reload();
    }

    /**
     * The loader id is ALARM_CONTACTS_LOADER plus the alarm id, which gives each alarm its own
     * loader. initLoader reuses an existing loader with that id, together with its last data,
     * instead of starting a new query.
     */
    public void reload() {
        activity.getLoaderManager().initLoader(Loaders.ALARM_CONTACTS_LOADER + alarmId, null, this);
    }

    /**
     * Returns true only when the URI is not yet in the map and the contacts provider yields a
     * phone. For example, a contact with only a home number gets a null phone and is rejected
     * without being stored. The contact goes into the map before the task starts, because
     * PrepareContactTask looks it up there. The row itself is inserted later, on the task's worker
     * thread.
     */
    public boolean addContact(Context context, Uri contactUri) {
        boolean newContact = false;
        if(!contactsMap.containsKey(contactUri)) {
            final AlarmContact result = prepareContact(context, contactUri);

            // contact without phone number is not allowed
            if(!TextUtils.isEmpty(result.getPhone())) {
                contactsMap.put(result.getContactUri(), result);
                final PrepareContactTask getPhoneTask = new PrepareContactTask(contactUri);
                getPhoneTask.execute();

                newContact = true;
            }
        }
        return newContact;
    }

    /**
     * Looks up the stored row by its row id and rebuilds the AlarmContact to learn its contact
     * URI, which is the map key. It then removes the contact from the map and from the table, and
     * writes the new map size to the alarm. Closing the cursor last keeps it valid while the
     * contact is built.
     */
    public void removeContact(long rowAlarmContactId) {
        final String where = AlarmContact.Columns._ID + "=?";
        final String[] argsDelete = {Long.toString(rowAlarmContactId)};
        // The row must exist; an empty cursor throws in the lines that follow.
        final Cursor cursor = activity.getContentResolver().query(AlarmContact.Columns.CONTENT_URI,
                               null,where,argsDelete,null);
        cursor.moveToFirst();
        final AlarmContact removed = new AlarmContact(cursor);
        contactsMap.remove(removed.getContactUri());
        Logger.d("removed [%s] from map", removed.getName());
        //delete from DB
        int delRows = removed.delete(activity);
        Logger.d("removed [%d] from DB", delRows);
        //update alarm
        updateAlarmEntry(contactsMap.size(), alarmId);
        cursor.close();
    }

    public int size() {
        return contactsMap.size();
    }

    /**
     * Returns a copy of the values in insertion order; changing the list does not change the map,
     * but the AlarmContact objects are shared.
     */
    public List<AlarmContact> getContacts() {
        return new ArrayList<>(contactsMap.values());
    }

    /**
     * Builds an unsaved contact (_id 0, both flags false) from a system contact URI. The photo URI
     * is the contact URI plus the photo directory, and it is set even when the contact has no
     * photo. If the cursor is null or empty, the name, photo and phone all stay null.
     */
    private AlarmContact prepareContact(Context context, Uri uri) {
        String no, mobileNo = null, mainNo = null, otherNo = null;
        String name = null;
        Uri photoUri = null;

        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            final String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            String hasNum = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            if (hasNum.equalsIgnoreCase("1")) {
                final Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                boolean hasPhoneNumber = false;
                // The loop stops after the first number whose type is mobile, other or main, so
                // only one of the three variables is set. For example, rows typed HOME, MAIN,
                // MOBILE give mainNo, and the later mobile number is never read.
                while (phones.moveToNext() && !hasPhoneNumber) {
                    no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    final int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            mobileNo = no;
                            hasPhoneNumber = true;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                            otherNo = no;
                            hasPhoneNumber = true;
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                            mainNo = no;
                            hasPhoneNumber = true;
                            break;
                    }
                }
                phones.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Picks mobile first, then other, then main, and returns null when none was found.
        final String contactPhone = selectPhone(mobileNo, mainNo, otherNo);

        return new AlarmContact(alarmId, uri, name, photoUri, contactPhone, false, false);
    }

    private String selectPhone(String mobileNo, String mainNo, String otherNo) {
        if(mobileNo == null) {
            if(otherNo != null) {
                mobileNo = otherNo;
            }
            else if(mainNo != null) {
                mobileNo = mainNo;
            }
            else {
                mobileNo = null;
            }
        }
        return mobileNo;
    }

    /**
     * The removal push must go out first, because notifyAlarmRemoved reads the map that
     * deleteContactsFromStorage clears.
     */
    public void deleteAll(boolean updateAlarm) {
        Logger.d("deleteAll shared contacts for [%d]", alarmId);
        notifyAlarmRemoved();

        deleteContactsFromStorage(updateAlarm);
    }

    /**
     * Clears the map and deletes every row for this alarm. When updateAlarm is set, it also resets
     * the alarm's invitedContacts to 0. It returns the number of rows deleted.
     */
    public Integer deleteContactsFromStorage(boolean updateAlarm) {
        contactsMap.clear();

        final ContentResolver resolver = activity.getContentResolver();
        final String selection = String.format(Locale.US, "%s = ?", AlarmContact.Columns.ALARM_ID);
        final String[] paramValues = { Integer.toString(alarmId) };
        final int numRows = resolver.delete(AlarmContact.Columns.CONTENT_URI, selection, paramValues);

        if(updateAlarm) {
            updateAlarmEntry(0, alarmId);
        }

        return numRows;
    }

    /**
     * The callback looks the contact up by URI only when it fires. It marks the contact as a user,
     * saves it in the background and refreshes the parent list.
     */
    private void checkIfIxreTecUser(final Uri uri, @NonNull final String phone) {
        currentUser.checkIfUserPhoneExist(phone, new UniquePhoneCallback() {
            @Override
            public void done(int result) {
                if( result == UniquePhoneCallback.ERROR) {
                    Logger.e("Error checking if user exist");
                    return;
                }

                // Any result other than ERROR and NON_EXIST marks the contact as a user, unless it
                // was removed from the map meanwhile.
                final AlarmContact contact = contactsMap.get(uri);
                if(result != UniquePhoneCallback.NON_EXIST && contact != null) {
                    Logger.d("[%s, %s] is a ixretec user", contact.getName(), phone);
                    contact.setIxretecUser(true);
                    contact.update(activity);
                    parentAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * App users already notified are skipped. Users not yet notified are flagged and saved (in the
     * background) before the push is sent. Non-users are included on every call. For example, one
     * new user, one already-notified user and one non-user give viaPush 1 and viaSMS 1.
     */
    public ShareResult sendAddContentRequest() {
        List<String> ixretecChannels = new LinkedList<>();
        List<String> nonIxretecChannels = new LinkedList<>();

        //find ixretec users
        final List<AlarmContact> contacts = getContacts();
        for (AlarmContact contact : contacts) {
            if(contact.isIxretecUser()) {
                if(!contact.isNotified()) {
                    ixretecChannels.add(contact.getChannel());
                    contact.setNotified(true);
                    contact.update(activity);
                }
            }
            else{
                // Non-users are collected by raw phone number rather than channel, because they
                // are reached through SMS.
                nonIxretecChannels.add(contact.getPhone());
            }
        }

        //share with ixretec users
        final ShareResult result = new ShareResult();

        result.viaPush = sendPushToChannels(ixretecChannels, alarmId, AddContentInvitation.class.getSimpleName());

        //invite non ixretec users
        result.viaSMS = shareWithNonUsers(nonIxretecChannels);

        return result;
    }

    /**
     * An empty list opens no activity and returns 0; otherwise one SMS intent covers every number,
     * and the count is the list size.
     */
    private int shareWithNonUsers(@NonNull List<String> nonIxretecChannels) {
        int invited = 0;
        if (nonIxretecChannels.size() != 0) {
            final Intent intent = IntentUtils.getSmsIntent(activity, nonIxretecChannels);
            activity.startActivity(intent);
            invited = nonIxretecChannels.size();
        }
        return invited;
    }

    /**
     * Only contacts that are both app users and already notified receive the removal push; an
     * empty map sends nothing.
     */
    public void notifyAlarmRemoved() {
        if(contactsMap.size() > 0) {
            List<String> channels = new LinkedList<>();
            for(AlarmContact contact : contactsMap.values()) {
                if(contact.isIxretecUser() && contact.isNotified()) {
                    channels.add(contact.getChannel());
                }
            }
            sendPushToChannels(channels, alarmId, RemoteAlarmRemoved.class.getSimpleName());
        }
    }

    /**
     * Sends one push to all channels, carrying the receiver name plus the owner and alarm
     * parameters. Only the add-content invitation is logged to analytics. An empty list sends
     * nothing and returns 0.
     */
    private int sendPushToChannels(@NonNull List<String> channels, int alarmId, String receiver) {
        int invited = 0;
        if (channels.size() != 0) {
            final Map<String,Object> args = new HashMap<>();
            args.put(PushHandler.KEY_RECEIVER, receiver);
            setAlarmParameters(alarmId, args);

            pushGateway.sendActionPush(channels, args);
            if (AddContentInvitation.class.getSimpleName().equals(receiver)) {
                trackAddContentRequest();
            }
            invited = channels.size();
        }
        return invited;
    }

    private void trackAddContentRequest() {
        analytics.logEvent("Alarm.Contacts.Content.Request");
    }

    private void setAlarmParameters(int alarmId, Map<String,Object> params) {
        params.put("ownerUsername", currentUser.getUsername());
        params.put("ownerPhone", currentUser.getMobile());
        params.put("ownerChannel", currentUser.getChannel());
        params.put("alarmId", alarmId);
    }

    /**
     * The int parameter is the loader id, not the alarm id, so the selection uses the field
     * this.alarmId. The throttle leaves at least 500 ms between reloads triggered by content
     * changes.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int alarmId, Bundle bundle) {
        final String selection = String.format(Locale.US, "%s = ?", AlarmContact.Columns.ALARM_ID);
        final String[] paramValues = {Integer.toString(this.alarmId)};
        final CursorLoader cursorLoader = new CursorLoader(activity, AlarmContact.Columns.CONTENT_URI,
                AlarmContact.Columns.QUERY_COLUMNS, selection, paramValues, null);
        cursorLoader.setUpdateThrottle(500);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Logger.d("loader [%d] finished", cursorLoader.getId());
        adapter.swapCursor(cursor);
        //fill the contacts map from the loaded rows; a cursor delivered again starts over
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final AlarmContact contact = new AlarmContact(cursor);
            contactsMap.put(contact.getContactUri(), contact);
        }
        updateAlarmEntry(contactsMap.size(), alarmId);
        parentAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.swapCursor(null);
    }

    /**
     * Targets the alarm row both by the id appended to the URI and by a matching _id selection. It
     * returns the number of rows updated.
     */
    private int updateAlarmEntry(int invitedCount, int alarmId) {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("invitedContacts", invitedCount);
        String selection = String.format(Locale.US, "%s = ?", "_id");

        String[] paramValues = { Integer.toString(alarmId) };
        int affected =  resolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI,
                alarmId), values, selection, paramValues);
        return affected;
    }

    public boolean isOpen(int itemid) {
        return stateArray[itemid];
    }

    public void setOpen(int itemid, boolean value) {
        stateArray[itemid] = value;
    }

    /**
     * Normalizes the phone of a contact already in the map, inserts its row, rewrites the alarm's
     * contact count, and starts the app-user check once the insert succeeds.
     */
    private class PrepareContactTask extends AsyncTask<Void,Void,Integer> {
        private final Uri contactUri;
        public PrepareContactTask(Uri contactUri) {
            this.contactUri = contactUri;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            final AlarmContact contactManager = contactsMap.get(contactUri);
            Phonenumber.PhoneNumber phoneNumber = null;
            String contactPhone = contactManager.getPhone();
            String standardNumber = null;

            // The phone is parsed using the current user's operator country code, and the
            // formatted result replaces the stored phone before the insert.
            phoneNumber = PhoneUtils.validatePhone(contactPhone,
                    currentUser.getOperatorCountryCode(),
                    currentUser.getOperatorCountryCodeNum());

            standardNumber = PhoneUtils.getFormattedNumber(phoneNumber);
            contactManager.setPhone(standardNumber);

            final int rowId = contactManager.insert(activity);
            // The count already includes this contact, because addContact put it in the map before
            // starting the task.
            updateAlarmEntry(contactsMap.size(), alarmId);

            if(rowId > 0) {
                Logger.d("added [%s]," +
                        " phone = [%s]," +
                        " rowId = [%d]", contactManager.getName(), contactManager.getPhone(), rowId);

                checkIfIxreTecUser(contactUri, contactManager.getPhone());
            }
            else {
                Logger.e("FAILED TO ADD ITEM TO ALARM_CONTACT");
            }

            return rowId;
        }

    }
}
