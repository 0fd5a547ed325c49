/*
 * Shows the explore list of content, filtered as all, public or the user's own through a spinner
 * in the host's toolbar, and opens a preview activity when a row is tapped. Every fetch goes
 * through loadContent, which records the filter flag, shows the refresh indicator, and asks
 * ContentManager for content. Its callback fills ExploreContentAdapter and stops the indicator,
 * and afterwards the spinner is moved to match the flag. Spinner choices, the refresh menu item
 * and tab selection all lead to loadContent. The mode comes from the fragment arguments; it
 * decides the spinner's initial visibility and is passed to each preview. Owners can delete their
 * own items from a long-press menu.
 */
package com.ixretec.android.explore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixretec.android.R;
import com.ixretec.android.common.WakeMeTabFragment;
import com.ixretec.android.content.Content;
import com.ixretec.android.content.ContentManager;
import com.ixretec.android.content.preview.AudioPreviewActivity;
import com.ixretec.android.content.preview.VideoPreviewActivity;
import com.ixretec.android.content.preview.YoutubePreviewActivity;
import com.ixretec.android.log.Logger;
import com.ixretec.android.user.WakeMeUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreFragment extends WakeMeTabFragment implements AdapterView.OnItemClickListener,
                                                                  AdapterView.OnItemSelectedListener {

    /**
     * getInstance writes this argument and onCreate reads it back into mode.
     */
    public static final String KEY_MODE = "ExploreFragment.keyMode";

    public static final int MODE_PREVIEW = 0;   // User can preview the content
    public static final int MODE_SELECT = 1;    // User can select content

    /**
     * These positions must follow the order of R.array.explore_spinner, since onItemSelected and
     * setSpinnerSelection translate between positions and flags with them.
     */
    private static final int POS_ALL_CONTENT = 0;
    private static final int POS_PUBLIC_CONTENT = 1;
    private static final int POS_MY_CONTENT = 2;
    private int mode = MODE_PREVIEW;
    private ExploreContentAdapter adapter;
    /**
     * Stays null until onCreateOptionsMenu runs, so showRefresh and stopRefresh can be handed
     * null.
     */
    private MenuItem refreshItem;
    private ContentManager contentManager;
    private WakeMeUser currentUser;
    private Spinner spinner;
    /**
     * The last queried filter; refresh and onSelected repeat it, and it starts as ALL to match the
     * initial spinner position.
     */
    private int contentFlags = ContentManager.ALL;
    /**
     * Position of the last tapped row, sent only to the YouTube preview.
     */
    private int previewPosition;

    public static ExploreFragment getInstance(final int mode) {
        ExploreFragment fragment = new ExploreFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Resolved in onAttach so they exist before onCreateView loads content or the context menu
        // checks ownership.
        contentManager = injector.getInstance(ContentManager.class);
        currentUser = injector.getInstance(WakeMeUser.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.d();
        super.onCreate(savedInstanceState);

        mode = getArguments().getInt(KEY_MODE);

        setHasOptionsMenu(true);

        // Prepares the animation that showRefresh uses before any loadContent call.
        initRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The spinner lives in the host activity's toolbar, not in this fragment's layout, so the
        // host must provide R.id.explore_spinner inside R.id.toolbar.
        Toolbar toolbar = (Toolbar) getParentActivity().findViewById(R.id.toolbar);
        spinner = (Spinner) toolbar.findViewById(R.id.explore_spinner);

        final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getParentActivity(),
                R.array.explore_spinner, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
        // Starts on all content, matching the default contentFlags of ALL.
        spinner.setSelection(POS_ALL_CONTENT, true);  // Set the spinner to show the All content
        spinner.setOnItemSelectedListener(this);

        // Only select mode shows the spinner here; onSelected makes it visible in either mode.
        if (mode == MODE_SELECT) {
            spinner.setVisibility(View.VISIBLE);
        }

        /* Inflate the explore xml */
        LinearLayout mainLayout = (LinearLayout) inflater.
                inflate(R.layout.frag_explore, container, false);

        /* Apply the list adapter */
        ListView contentList = (ListView) mainLayout.findViewById(R.id.explore_content_grid);
        // The adapter must exist before loadContent because the query callback writes into it.
        adapter = new ExploreContentAdapter(getActivity());
        contentList.setAdapter(adapter);
        // Uses the stored flag, so a recreated view reloads the filter last chosen.
        loadContent(contentFlags);

        /* Set onClick Listener */
        contentList.setOnItemClickListener(this);
        // A long press opens onCreateContextMenu for the pressed row.
        registerForContextMenu(contentList);

        return mainLayout;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first drops items already in the menu before the explore menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.options_menu_explore, menu);
        refreshItem = menu.findItem(R.id.options_menu_explore_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.options_menu_explore_refresh:
                // Refresh repeats the current filter instead of resetting it to all.
                refreshContent(contentFlags);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void refreshContent(final int flag) {
        loadContent(flag);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Content contentItem = adapter.getItem(info.position);
        /*
         * We should only be able to delete the Content that we've created
         */
        if (contentItem.getOwner().equals(currentUser.getMobile())) {
            // Ownership is a string comparison of the content's owner with the user's mobile, so
            // getOwner must not return null; for other items the menu stays empty.
            getActivity().getMenuInflater().inflate(R.menu.content_item_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Content content = adapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.delete_content_item:
                contentManager.deleteContent(content);
                // The list is refilled straight from the manager's current list instead of
                // re-querying with contentFlags.
                adapter.onContentUpdate(contentManager.getContentList());
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Refresh the Content from ContentManager
     */
    private void loadContent(final int flag) {
        // The indicator starts before the query, and the callback stops it whether or not an error
        // came back.
        showRefresh(refreshItem);
        // The flag is stored before the query so that refresh and tab reselection repeat this
        // filter.
        contentFlags = flag;
        contentManager.getContent(new ExploreContentCallback() {
            @Override
            public void onResult(final List<Content> contentList, final String errorMessage) {
                // On error the adapter keeps showing the rows it already had.
                if (errorMessage == null) {
                    adapter.onContentUpdate(contentList);
                }
                stopRefresh(refreshItem);
            }
        }, contentFlags);
        // Keeps the spinner in line with the filter when the load was started by refresh, tab
        // selection or the first view creation.
        setSpinnerSelection();
    }

    /* Map the content query flags to the matching spinner position */
    private void setSpinnerSelection() {
        // A flag other than these three leaves the spinner where it is.
        switch (contentFlags) {
            case ContentManager.MY:
                spinner.setSelection(POS_MY_CONTENT);
                break;
            case ContentManager.PUBLIC:
                spinner.setSelection(POS_PUBLIC_CONTENT);
                break;
            case ContentManager.ALL:
                spinner.setSelection(POS_ALL_CONTENT);
                break;
        }
    }

    @Override
    public int getActionBarTitle() {
        return R.string.empty;
    }

    @Override
    public void onSelected() {
        // Reloads with the stored filter each time the tab is selected and shows the spinner
        // regardless of mode.
        loadContent(contentFlags);
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
        // The spinner sits in the activity's toolbar, so it is hidden whenever this tab is left.
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Content content = adapter.getItem(position);
        // Stored before launching so that previewYoutube can send it.
        previewPosition = position;
        // Content of any other type is ignored on tap.
        switch (content.getContentType()) {
            case Youtube:
                previewYoutube(content);
                break;
            case Audio:
                previewAudio(content);
                break;
            case Video:
                previewVideo(content);
                break;
        }
    }

    private void previewYoutube(final Content content) {
        final String objectId = content.getObjectId();
        // Each preview logs an analytics event, passes the object id and mode as extras, and
        // starts from the host activity with REQUEST_CODE_PREVIEW_CONTENT so ExploreActivity
        // receives the result.
        trackPreview("Content.Explore.Preview.Youtube", objectId);
        final Intent window = new Intent(getActivity(), YoutubePreviewActivity.class);
        window.putExtra("ContentActivity.objectId", objectId);
        window.putExtra("YoutubePreviewActivity.extraPosition", previewPosition);
        window.putExtra("PreviewActivity.extraMode", mode);
        getActivity().startActivityForResult(window, ExploreActivity.REQUEST_CODE_PREVIEW_CONTENT);
    }

    private void previewAudio(final Content content) {
        final String objectId = content.getObjectId();
        trackPreview("Content.Explore.Preview.Audio", objectId);
        final Intent window = new Intent(getActivity(), AudioPreviewActivity.class);
        window.putExtra("ContentActivity.objectId", objectId);
        window.putExtra("PreviewActivity.extraMode", mode);
        getActivity().startActivityForResult(window, ExploreActivity.REQUEST_CODE_PREVIEW_CONTENT);
    }

    private void previewVideo(final Content content) {
        final String objectId = content.getObjectId();
        trackPreview("Content.Explore.Preview.Video", objectId);
        final Intent window = new Intent(getActivity(), VideoPreviewActivity.class);
        window.putExtra("ContentActivity.objectId", objectId);
        window.putExtra("PreviewActivity.extraMode", mode);
        getActivity().startActivityForResult(window, ExploreActivity.REQUEST_CODE_PREVIEW_CONTENT);
    }

    private void trackPreview(final String action, final String objectId) {
        final JSONObject param = new JSONObject();

        // If put throws, logEvent is skipped and the preview still opens.
        try {
            param.put("ParseObjectId", objectId);
            analytics.logEvent(action, param);
        } catch (JSONException ignore) {
            /* Not a major panic */
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Each position maps to its flag, and loadContent then records that flag as the current
        // filter.
        switch (position) {
            case POS_ALL_CONTENT:
                refreshContent(ContentManager.ALL);
                break;
            case POS_PUBLIC_CONTENT:
                refreshContent(ContentManager.PUBLIC);
                break;
            case POS_MY_CONTENT:
                refreshContent(ContentManager.MY);
                break;
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
