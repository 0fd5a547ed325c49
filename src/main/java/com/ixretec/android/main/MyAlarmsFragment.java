/*
 * Shows the user's alarms from a content provider in a list and lets the user add one. A
 * CursorLoader with id 2003 queries Alarm.Columns.CONTENT_URI, and each result is swapped into
 * MyAlarmsAdapter. After each swap, updateView shows either the list or the empty view. The
 * adapter must exist from onCreateView before onActivityCreated starts the loader. The floating
 * button opens a 24-hour time picker; the picked time creates a row, schedules it through Alarms
 * and tells the adapter the new id. Signing out from the options menu clears the adapter's alarms
 * before the base sign-out runs.
 */
package com.ixretec.android.main;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import com.ixretec.android.R;
import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.Alarms;
import com.ixretec.android.alarm.ContentCallback;
import com.ixretec.android.app.Loaders;
import com.ixretec.android.common.WakeMeTabFragment;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.DeviceUtils;

import java.util.Calendar;

public class MyAlarmsFragment extends WakeMeTabFragment implements TimePickerDialog.OnTimeSetListener,
        LoaderManager.LoaderCallbacks<Cursor>,ContentCallback {

    // Request codes
    public final static int REQUEST_CODE_SET_ALARM = 102;
    /**
     * Request codes for results routed back to onActivityResult: a contact pick is passed to the
     * adapter, while a set-alarm result is only logged.
     */
    public final static int REQUEST_CODE_PICK_CONTACT = 103;
    public final static int REQUEST_CODE_PICK_CONTENT = 104;

    private ListView alarmsList = null;
    private MyAlarmsAdapter alarmsAdapter = null;
    private View noAlarmsView = null;
    /**
     * Built only on KitKat and later and stays null on older devices. There, only updateView
     * switches between the list and the empty view.
     */
    private Transition emptyViewTransition;


    public static MyAlarmsFragment getInstance() {
        return new MyAlarmsFragment();
    }


    @Override
    public int getActionBarTitle() {
        return R.string.my_alarms_fragment_title;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        alarmsAdapter.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d();
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d();
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.frag_alarms, container, false);

        alarmsList = (ListView) rootView.findViewById(R.id.frag_alarms_list);
        noAlarmsView = rootView.findViewById(R.id.frag_alarms_empty);
        // The adapter is created with the saved bundle so it can restore what it wrote in
        // onSaveInstanceState.
        alarmsAdapter = new MyAlarmsAdapter(this, alarmsList, savedInstanceState);
        if (DeviceUtils.isKitKat()) {
            // Uses transitions for preparing changes in view hierarchy (can set animations for user actions)
            emptyViewTransition = new TransitionSet().setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                    .addTransition(new Fade(Fade.OUT))
                    .addTransition(new Fade(Fade.IN))
                    .setDuration(300);

            alarmsAdapter.registerDataSetObserver(new DataSetObserver() {
                // Starts at -1 so the first change after creation only sets visibility, without
                // animating.
                private int prevAdapterCount = -1; // Unknown until the first change.

                @Override
                public void onChanged() {
                    int count = alarmsAdapter.getCount();
                    // Animates only when the list crosses between empty and non-empty. A change
                    // from 3 to 0 or from 0 to 2 fades the views; a change from 2 to 5 or from 4
                    // to 1 does not.
                    if ((count == 0 && prevAdapterCount > 0) || (count > 0 && prevAdapterCount == 0)) {
                        TransitionManager.beginDelayedTransition(rootView, emptyViewTransition);
                    }
                    // Only the empty view is toggled here; updateView also hides or shows the list
                    // itself.
                    noAlarmsView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                    prevAdapterCount = count;
                    super.onChanged();
                }
            });
        }
        alarmsList.setAdapter(alarmsAdapter);

        FloatingActionButton addFab = (FloatingActionButton) rootView.findViewById(R.id.frag_alarm_fab_add);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectTimeDialog();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation, initLoader reuses the existing loader with this id and delivers its last
        // cursor instead of querying again.
        getLoaderManager().initLoader(Loaders.QUERY_ALARMS, null, this);
    }

    @Override
    public void onResume() {
        Logger.d();
        super.onResume();
    }


    public void updateView() {
        // Called after every load finishes, so the visible view follows the latest cursor's row
        // count.
        if (alarmsAdapter.getCount() == 0) {
            showNoAlarms();
        } else {
            showListView();
        }
    }

    private void showNoAlarms() {
        alarmsList.setVisibility(View.GONE);
        noAlarmsView.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        alarmsList.setVisibility(View.VISIBLE);
        noAlarmsView.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever the menu already holds before inflating this tab's menu.
        menu.clear();
        inflater.inflate(R.menu.options_menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and about fall through to the base implementation's return value; sign-out
        // reports the item as handled.
        switch (item.getItemId()) {
            case R.id.options_menu_settings:
                startSettingsActivity();
                break;
            case R.id.options_menu_about:
                startAboutActivity();;
                break;
            case R.id.options_menu_signout:
                onSignout();
                return true;
            default:// do nothing
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showSelectTimeDialog() {
        Calendar cal = Calendar.getInstance();
        // Opens at the current time in 24-hour mode, with onTimeSet as the callback.
        TimePickerDialog dlg = new TimePickerDialog(getActivity(), this,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        dlg.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isSuccess = false;
        // Any result code other than RESULT_OK leaves isSuccess false, including RESULT_CANCELED.
        switch (resultCode) {
            case android.app.Activity.RESULT_OK:
                isSuccess = true;
                break;
            case android.app.Activity.RESULT_CANCELED:
                break;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_ALARM:
                Logger.d("REQUEST_CODE_SET_ALARM [%d]", resultCode);
                break;
            case REQUEST_CODE_PICK_CONTACT:
                alarmsAdapter.onContactSelectedResult(data, isSuccess);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.my_alarms_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The list row id, narrowed from long to int.
        int rowId = (int) info.id;

        switch (item.getItemId()) {
            case R.id.delete_alarm:
                Logger.d("delete alarm id [%d]", rowId);
                alarmsAdapter.deleteAlarm(rowId);
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case Loaders.QUERY_ALARMS:
                cursorLoader = new CursorLoader(
                        getActivity(),                  // Context.
                        Alarm.Columns.CONTENT_URI,      // URI
                        Alarm.Columns.QUERY_COLUMNS,    // Projection to return
                        null,                           // No selection clause
                        null,                           // No selection arguments
                        Alarm.Columns.DEFAULT_SORT_ORDER  // Default sort order
                );
                // Limits reloads to at most one every 500 ms when the provider reports changes in
                // quick succession.
                cursorLoader.setUpdateThrottle(500);
                break;
        }
        // Returns null for any loader id other than 2003.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        switch (loader.getId()) {
            case Loaders.QUERY_ALARMS:

                alarmsAdapter.swapCursor(newCursor);
                updateView();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case Loaders.QUERY_ALARMS:
                // Drops the adapter's reference to the cursor the loader is about to release.
                alarmsAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onResult(String contentCloudId, String error) {
        Logger.v();
    }

    @Override
    public void onProgress(Integer percentComplete) {
        // A null progress value is written as "null" by %d.
        Logger.d("load progress [%d]", percentComplete);
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The alarm is created only while the picker view is on screen; a call from a picker that
        // is no longer shown adds no row.
        if (view.isShown()) {
            int alarmId = createNewAlarm(hourOfDay, minute);
            alarmsAdapter.onNewAlarm(alarmId);
        }
    }


    private int createNewAlarm(int hourOfDay, int minute) {
        Logger.d();
        Uri uri = Alarms.addAlarmToLocalDb(getActivity(), getActivity().getContentResolver());
        // The new row's id is the second path segment of the returned URI. For a path "/x/17" the
        // segments are "x" and "17", giving 17. A non-numeric segment throws
        // NumberFormatException.
        String segment = uri.getPathSegments().get(1);
        int newAlarmId = Integer.parseInt(segment);
        // Reads back the freshly inserted row to get its defaults, then overrides only the hour
        // and minute before passing every field to Alarms.setAlarm. alarm.alert must be non-null
        // for the toString() call.
        Alarm alarm = Alarms.getAlarm(getActivity().getContentResolver(), newAlarmId);
        alarm.hour = hourOfDay;
        alarm.minutes = minute;
        long time = Alarms.setAlarm(getActivity(), alarm.id, alarm.enabled, alarm.hour,
                alarm.minutes, alarm.daysOfWeek, alarm.vibrate, alarm.label, alarm.alert.toString(),
                alarm.invitedContacts);
        // Shows a toast built from the time that Alarms.setAlarm returned.
        Alarms.popAlarmSetToast(getActivity(), time);
        Logger.v("new alarm id = [%d]", newAlarmId);
        return newAlarmId;
    }


    @Override
    protected void onSignout() {
        alarmsAdapter.deleteAll();
        super.onSignout();
    }
}
