/*
 * Lets the user search YouTube videos, preview one and hand the chosen video back to the caller.
 * Typing in the action-bar SearchView schedules a delayed SEND_QUERY message on a Handler whose
 * callback is this activity. Handling that message starts a background search in
 * YoutubeSearchRepository, which posts QUERY_SUCCESS or QUERY_ERROR back to the same Handler.
 * Results flow into SearchYoutubeAdapter, which calls hasNextPage and loadMore to fetch more pages
 * as its last row is bound. Choosing a video, either from the context menu or from
 * YoutubePreviewActivity's result, packs it into a ContentDescription and finishes with RESULT_OK.
 */
package com.ixretec.android.content.youtube;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.api.services.youtube.model.SearchResult;
import com.ixretec.android.R;
import com.ixretec.android.content.AddContentActivity;
import com.ixretec.android.content.ContentDescription;
import com.ixretec.android.content.ContentType;
import com.ixretec.android.content.preview.YoutubePreviewActivity;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.SearchViewFormatter;
import com.ixretec.android.views.QuickReturnRecyclerView;

public class SearchYoutubeActivity extends AddContentActivity implements
  AdapterView.OnItemClickListener, Handler.Callback,
  SearchView.OnQueryTextListener
{
  /**
   * Message code for the debounced search. It is kept apart from the repository's 1000–1002 codes
   * because all of them arrive at the same handleMessage.
   */
  private static final int SEND_QUERY = 999;
  private SearchView mSearchView;
  private TextView youtubeLogoSearch;
  private ProgressBar progressBar;
  private QuickReturnRecyclerView resultsList;
  private SearchYoutubeAdapter resultsAdapter;
  /**
   * The Handler is created during construction, which runs on the main thread, so both the
   * debounce messages and the repository's replies are handled on the UI thread.
   */
  private Handler handler = new Handler(this);
  /**
   * The repository keeps this Handler and posts its search results to it from worker threads.
   */
  private YoutubeSearchRepository mSearchRepository = new YoutubeSearchRepository(handler);

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);
    buildUI();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Detaching the Handler makes searches that finish after destruction drop their result
    // messages instead of posting to a dead activity.
    mSearchRepository.clearHandler();
  }

  @Override
  protected void onNewIntent( Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( Intent.ACTION_SEARCH.equals(action) )
      {
        String searchQuery = intent.getStringExtra(SearchManager.QUERY);
        // The text is set without submitting, so onQueryTextChange runs and schedules the usual
        // delayed search.
        mSearchView.setQuery(searchQuery, false);
      }
    }

    mSearchView.clearFocus();
  }

  private void buildUI()
  {
    setContentView(R.layout.search_youtube_layout);

    setSupportActionBar((Toolbar) findViewById(R.id.search_youtube_toolbar));

    youtubeLogoSearch = (TextView) findViewById(R.id.search_youtube_icon);
    progressBar = (ProgressBar) findViewById(R.id.search_youtube_progress_bar);

    // Order matters: setupSearchView uses mSearchView, which is only assigned inside
    // setupActionBar.
    setupResultList();
    setupActionBar();
    setupSearchView();
  }

  private void setupResultList()
  {
    resultsList = (QuickReturnRecyclerView) findViewById(R.id.search_youtube_list);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
      LinearLayoutManager.VERTICAL, false);

    Animation animation = AnimationUtils.loadAnimation(this,
      R.anim.fade_and_slide_from_bottom);
    // Each row starts its fade-and-slide after 20% of the previous row's animation duration, so
    // rows come in staggered.
    LayoutAnimationController controller = new LayoutAnimationController(animation, 0.2f);

    resultsList.setLayoutAnimation(controller);

    resultsList.setLayoutManager(linearLayoutManager);

    // The activity is passed twice: as the owner the adapter asks about paging, and as the click
    // listener for rows.
    resultsAdapter = new SearchYoutubeAdapter(this, this);
    resultsList.setAdapter(resultsAdapter);
    resultsList.setOnCreateContextMenuListener(this);
    resultsList.setAnimationCacheEnabled(true);
    resultsList.setExternalScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged( RecyclerView recyclerView, int newState )
      {
        // Any change in scroll state, including the start of a drag, hides the keyboard so it does
        // not cover the results.
        hideSoftKeyboard(recyclerView);
      }
    });
  }

  @Override
  protected View setupActionBar()
  {
    View actionBarView = super.setupActionBar();

    // The SearchView lives in the view returned by the superclass's action bar setup.
    mSearchView = (SearchView) actionBarView.findViewById(R.id.actionbar_searchView);
    mSearchView.setOnQueryTextListener(this);

    return actionBarView;
  }

  private void setupSearchView()
  {
    mSearchView.setVisibility(View.VISIBLE);
    SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    // Keeping the view expanded, taking focus and opening the keyboard lets the user type as soon
    // as the screen opens.
    mSearchView.setIconifiedByDefault(false);
    // Formatted after the two calls above, which reset the hint; the hint is read when the icon
    // is set.
    SearchViewFormatter searchViewFormatter = new SearchViewFormatter();
    searchViewFormatter.setHintTextResource(mSearchView, R.string.search_youtube_search_view_hint);
    searchViewFormatter.setSearchIconResource(mSearchView, -1, true, false);
    searchViewFormatter.setTextColorResource(mSearchView, R.color.white);
    searchViewFormatter.setHintColorResource(mSearchView, R.color.C200);
    searchViewFormatter.setFont(mSearchView, "roboto_regular.ttf");
    searchViewFormatter.setVoiceIconResource(mSearchView, R.drawable.ic_action_mic);
    mSearchView.requestFocusFromTouch();
    showSoftKeyboard(mSearchView);
  }

  /**
   * This and the next two methods switch between three exclusive states. Exactly one of the logo
   * text, the progress bar or the result list is visible at a time.
   */
  private void showHomeView( final int stringId )
  {
    youtubeLogoSearch.setText(stringId);
    youtubeLogoSearch.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    resultsList.setVisibility(View.GONE);
  }

  private void showInProgress()
  {
    youtubeLogoSearch.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    resultsList.setVisibility(View.GONE);
  }

  private void showList()
  {
    youtubeLogoSearch.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    resultsList.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onQueryTextChange( String newText )
  {
    // Every keystroke cancels the pending search, so only the last edit within 800 ms triggers a
    // request.
    handler.removeMessages(SEND_QUERY);

    boolean result = false;
    // Clearing the text empties the list and restores the home prompt at once, with no request.
    if ( newText.isEmpty() )
    {
      resetAdapter();
      showHomeView(R.string.search_youtube_home_text);
      result = true;
    }
    else
    {
      // For example, "ca" only cancels the pending search and leaves the list as it is. "cat"
      // searches 800 ms after the last key if nothing else is typed.
      if ( newText.length() > 2 )
      {
        handler.sendEmptyMessageDelayed(SEND_QUERY, 800);
      }
    }

    // Returning false for non-empty text leaves the SearchView to its default handling.
    return result;
  }

  private void resetAdapter()
  {
    resultsAdapter.clear();
  }

  @Override
  public boolean onQueryTextSubmit( String query )
  {
    // Submitting from the keyboard also lands here directly, without the delay. The repository
    // then always fetches the first page of the query.
    handler.removeMessages(SEND_QUERY);
    showInProgress();
    resetAdapter();
    Logger.d("[%s]", getQuery());
    // The search runs on a worker thread. The UI stays in the progress state until a QUERY_SUCCESS
    // or QUERY_ERROR message arrives.
    mSearchRepository.searchYoutube(query, false);

    // Returning true tells the SearchView the query is handled, so it does not fire its own search
    // intent.
    return true;
  }

  @Override
  public boolean handleMessage( Message msg )
  {
    switch ( msg.what )
    {
      case SEND_QUERY:
        // Re-reads the SearchView text at delivery time, so the latest text is searched rather
        // than the text at the moment it was scheduled.
        onQueryTextSubmit(getQuery());
        break;
      case YoutubeSearchRepository.QUERY_SUCCESS:
        // The repository's current query and items are read when the message is handled on the UI
        // thread, not taken from the message.
        resultsAdapter.updateResults(mSearchRepository.getCurrentQuery(), mSearchRepository.getItems());
        showList();
        break;
      case YoutubeSearchRepository.QUERY_ERROR:
        showHomeView(R.string.search_youtube_home_error);
        break;
    }

    return true;
  }

  private String getQuery()
  {
    return mSearchView.getQuery().toString();
  }

  /**
   * The adapter calls this and loadMore while binding its last row, to decide whether to show and
   * start a next-page load.
   */
  public boolean hasNextPage()
  {
    return mSearchRepository.hasNextPage();
  }

  public boolean loadMore()
  {
    return mSearchRepository.loadMore();
  }

  @Override
  public void onItemClick( AdapterView<?> parent, View view, final int position, long id )
  {
    previewItem(position);
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean result = false;

    switch ( item.getItemId() )
    {
      case android.R.id.home:
        quitActivitySlideOutFromRight(Activity.RESULT_CANCELED);
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  private void previewItem( final int position )
  {
    SearchResult item = resultsAdapter.getItem(position);
    String videoId = item.getId().getVideoId();
    // previewPosition is an inherited field. It records which row is being previewed.
    previewPosition = position;
    Logger.v("preview [%s]", videoId);
    // Only the row position travels to the preview and back, and onActivityResult uses it to pick
    // the result again.
    onPreviewVideoId(videoId, previewPosition);
  }

  protected void onPreviewVideoId( String videoId, int previewPosition )
  {
    Intent window = new Intent(this, YoutubePreviewActivity.class);
    window.putExtra("YoutubePreviewActivity.extraVideoId", videoId);
    window.putExtra("YoutubePreviewActivity.extraPosition", previewPosition);
    // The request code must match the case in onActivityResult, and the extra keys must match
    // those the preview activity reads and returns.
    startActivityForResult(window, REQUEST_CODE_PREVIEW_YOUTUBE);
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    switch ( requestCode )
    {
      case REQUEST_CODE_PREVIEW_YOUTUBE:
        // RESULT_OK means the user chose the video in the preview. The echoed position then goes
        // through the same selection path as the context menu.
        if ( resultCode == RESULT_OK )
        {
          Bundle extras = data.getExtras();
          int position = extras.getInt("YoutubePreviewActivity.extraPosition");
          onSelect(position);
        }
        break;
    }
  }


  @Override
  public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.search_youtube_context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected( MenuItem item )
  {
    boolean result = true;
    // The cast assumes the menu info carries a list position. The position indexes into the
    // adapter's results.
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int position = menuInfo.position;
    switch ( item.getItemId() )
    {
      case R.id.search_youtube_content_preview:
        previewItem(position);
        break;
      case R.id.search_youtube_content_select:
        onSelect(position);
        break;
      default:
        result = super.onContextItemSelected(item);
    }
    return result;
  }

  private void onSelect( final int position )
  {
    SearchResult selected = resultsAdapter.getItem(position);

    String videoId = selected.getId().getVideoId();
    // The high-resolution thumbnail is stored with the selection, while the list rows show the
    // default one.
    String thumbUrl = selected.getSnippet().getThumbnails().getHigh().getUrl();
    String title = selected.getSnippet().getTitle();

    Intent data = new Intent();
    // The content is tagged with the current user's mobile number and the ordinal of
    // ContentType.Youtube, followed by the video id, thumbnail URL and title.
    ContentDescription videoData = new ContentDescription(
      currentUser.getMobile(), ContentDescription.PUBLIC, ContentType.Youtube.ordinal(),
      videoId, thumbUrl, title, 0, 0 );

    // The caller reads the selection from the "AddContentActivity.videoData" extra of the
    // RESULT_OK intent.
    data.putExtra("AddContentActivity.videoData", videoData);
    quitActivitySlideOutFromRight(Activity.RESULT_OK, data);
  }


  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
}
