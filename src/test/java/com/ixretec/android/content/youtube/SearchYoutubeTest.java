/*
 * Robolectric tests cover the YouTube search screen. Typing or submitting a query fills the result
 * list, and picking a row goes through the preview player back to the caller. Binding the last row
 * pages in more results until none remain. Setup signs in, opens the search activity and keeps its
 * SearchView and the list's adapter for the tests to drive.
 */
package com.ixretec.android.content.youtube;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.R;
import com.ixretec.android.content.ContentDescription;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.content.preview.YoutubePreviewActivity;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchYoutubeTest extends AppTestCase {
    private SearchYoutubeActivity search;
    private SearchView searchView;
    private SearchYoutubeAdapter results;

    @Before
    public void openSearch() {
        signIn();
        search = Robolectric.setupActivity(SearchYoutubeActivity.class);
        searchView = (SearchView) search.findViewById(R.id.actionbar_searchView);
        results = (SearchYoutubeAdapter) ((RecyclerView) search.findViewById(R.id.search_youtube_list)).getAdapter();
    }

    @Test
    public void typedWordListsTheCatalogueAndTheChosenVideoReachesTheEditor() {
        // The SearchView's inner text field is found by the framework id search_src_text; its hint
        // must contain the app's search hint string.
        TextView text = (TextView) searchView.findViewById(search.getResources().getIdentifier("android:id/search_src_text", null, null));
        assertTrue(text.getHint().toString().contains(search.getString(R.string.search_youtube_search_view_hint)));

        // A two-letter query leaves the search icon showing; the longer one fills the list without
        // submitting, and submitting it gives the same two results.
        searchView.setQuery("bi", false);
        Backend.settle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_youtube_icon).getVisibility());
        searchView.setQuery("birds", false);
        Backend.await(() -> search.findViewById(R.id.search_youtube_list).getVisibility() == View.VISIBLE);
        assertEquals(2, results.getItemCount());
        searchView.setQuery("birds", true);
        Backend.await(() -> search.findViewById(R.id.search_youtube_list).getVisibility() == View.VISIBLE);
        assertEquals(2, results.getItemCount());
        String second = results.getItem(1).getId().getVideoId();
        assertEquals("Birds singing in the forest", results.getItem(1).getSnippet().getTitle());

        // Holders are created and bound by hand because the list is not laid out; clicking the row
        // bound to item 1 starts the preview for that video, and the preview's select result is
        // forwarded back to search.
        RecyclerView.ViewHolder row = results.createViewHolder((RecyclerView) search.findViewById(R.id.search_youtube_list), 0);
        results.bindViewHolder((SearchYoutubeAdapter.YoutubeSearchHolder) row, 1);
        row.itemView.performClick();
        Intent preview = shadowOf(search).getNextStartedActivityForResult().intent;
        YoutubePreviewActivity player = Robolectric.buildActivity(YoutubePreviewActivity.class, preview).setup().get();
        YouTubePlayerView view = (YouTubePlayerView) player.findViewById(R.id.youtube_preview_player);
        assertEquals(second, view.getLoadedVideoId());
        player.findViewById(R.id.preview_select).performClick();
        shadowOf(search).receiveResult(preview, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

        // Search must then finish with RESULT_OK and a Youtube description whose url carries the
        // chosen video id.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        ContentDescription chosen = shadowOf(search).getResultIntent().getParcelableExtra("AddContentActivity.videoData");
        assertEquals(ContentType.Youtube.ordinal(), chosen.getType());
        assertEquals(second, chosen.getUrl());
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilThereIsNoNextOne() {
        RecyclerView list = (RecyclerView) search.findViewById(R.id.search_youtube_list);
        results.bindViewHolder(results.createViewHolder(list, 0), 0);
        searchView.setQuery("morning", true);
        // The first page holds MAX_RESULTS videos plus one trailing row, whose load-more progress
        // bar must be visible.
        Backend.await(() -> results.getItemCount() == YoutubeSearchRepository.MAX_RESULTS + 1);
        SearchYoutubeAdapter.YoutubeSearchHolder last = results.createViewHolder(list, 0);
        results.bindViewHolder(last, results.getItemCount() - 1);
        assertEquals(View.VISIBLE, last.itemView.findViewById(R.id.pb_load_more).getVisibility());
        // Binding that last row again requests the next page; the count must reach 25 and stay
        // there after settling, and the repository must report no next page.
        results.bindViewHolder(last, results.getItemCount() - 1);
        Backend.await(() -> results.getItemCount() == 25);
        Backend.settle();
        assertEquals(25, results.getItemCount());
        assertTrue(!((YoutubeSearchRepository) ReflectionHelpers.getField(search, "mSearchRepository")).hasNextPage());
    }
}
