/*
 * Runs YouTube Data API video searches on worker threads and reports to a UI Handler. Each search
 * posts QUERY_SUCCESS or QUERY_ERROR with the query as the message object. The last response and
 * its query are kept, so callers read results through getItems and page forward with loadMore
 * using the stored next page token. clearHandler detaches the Handler so late replies are dropped.
 */
package com.ixretec.android.content.youtube;

import android.os.Handler;
import android.os.Message;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.ixretec.android.app.Config;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.log.Logger;

import java.io.IOException;
import java.util.List;

public class YoutubeSearchRepository
{
  /**
   * Page size for each request.
   */
  public static final int MAX_RESULTS = 20;

  public static final int QUERY_START   = 1000;
  public static final int QUERY_SUCCESS = 1001;
  public static final int QUERY_ERROR   = 1002;

  /**
   * Rebuilt on every search, so it always holds the client from the latest request.
   */
  private static YouTube youtube;
  private Handler activityHandler;

  private String mCurrentQuery = "";
  private SearchListResponse mCurrentResults;

  public YoutubeSearchRepository( Handler handler )
  {
    activityHandler = handler;
  }

  public void clearHandler()
  {
    activityHandler = null;
  }

  public String getCurrentQuery()
  {
    return mCurrentQuery;
  }

  /**
   * Throws if no response has been stored yet, so callers read it only after QUERY_SUCCESS.
   */
  public List<SearchResult> getItems()
  {
    return mCurrentResults.getItems();
  }

  public void searchQuery( String query )
  {
    // A case-insensitive match for the current query means the next page is wanted. Any other text
    // starts over from page one.
    if ( query.compareToIgnoreCase( mCurrentQuery ) == 0 )
    {
      queryNextPage( query );
    }
    else
    {
      makeNewQuery( query );
    }
  }

  private boolean queryNextPage( String query )
  {
    boolean queried = true;
    if ( mCurrentResults == null )
    {
      // Returns false when no response exists yet, since there is no page token to continue from.
      queried = false;
    }
    else
    {
      searchYoutube( query, true );
    }

    return queried;
  }

  private void makeNewQuery( String query )
  {
    mCurrentQuery = query;
    // Clearing the results makes hasNextPage false until the first page of the new query arrives.
    mCurrentResults = null;
    sendMessage( QUERY_START, mCurrentQuery );
    searchYoutube( query, false );
  }

  private void sendMessage( int event, String query )
  {
    if ( activityHandler != null )
    {
      Message msg = activityHandler.obtainMessage( event,
        query );
      activityHandler.sendMessage( msg );
    }
  }

  public boolean hasNextPage()
  {
    return mCurrentResults != null && mCurrentResults.getNextPageToken() != null;
  }

  public boolean loadMore()
  {
    return queryNextPage(mCurrentQuery);
  }

  public void searchYoutube( String query, final boolean getNextPage )
  {
    // Single-element array so the worker thread can capture the query. The page token is read
    // here, before a new query can clear the stored results.
    final String searchQuery[] = {query};
    final String pageToken = getNextPage ? mCurrentResults.getNextPageToken() : null;

    if ( !searchQuery[0].equalsIgnoreCase( mCurrentQuery ) )
      mCurrentQuery = searchQuery[0];

    Thread thread = new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          youtube = new YouTube.Builder( Auth.HTTP_TRANSPORT, Auth.JSON_FACTORY,
            new HttpRequestInitializer()
            {
              @Override
              public void initialize( HttpRequest request )
                throws IOException
              {
              }
            } ).setRootUrl( Config.getYoutubeApiRoot() ).setApplicationName( WakeMe.instance().getAppName() ).build();

          YouTube.Search.List list = youtube.search().list( "id,snippet" );
          list.setKey( Config.getGoogleApiKey() );
          list.setQ( searchQuery[0] );
          list.setType( "video" );
          // The fields mask limits the response to the parts the adapter reads, plus the next page
          // token.
          list.setFields( "kind,pageInfo,nextPageToken,items(id/kind,id/videoId,snippet/title,snippet/channelTitle,snippet/thumbnails/*)" );
          list.setMaxResults( (long) MAX_RESULTS );

          if ( getNextPage )
            list.setPageToken( pageToken );

          SearchListResponse response = list.execute();

          // A reply to a query that is no longer current is dropped.
          if ( searchQuery[0].equalsIgnoreCase( mCurrentQuery ) )
          {
            mCurrentResults = response;
            sendMessage( QUERY_SUCCESS, mCurrentQuery );
          }
        }
        catch ( GoogleJsonResponseException ex )
        {
          // JSON error responses from the API, such as an exceeded quota, post QUERY_ERROR too.
          Logger.e( ex.getMessage() );
          sendMessage( QUERY_ERROR, ex.getMessage() );
        }
        catch ( IOException ioEx )
        {
          Logger.e( ioEx.getMessage() );
          // Other I/O failures post QUERY_ERROR, which shows the error text on the home view.
          sendMessage( QUERY_ERROR, ioEx.getMessage() );
        }
      }
    };
    thread.start();
  }

}
