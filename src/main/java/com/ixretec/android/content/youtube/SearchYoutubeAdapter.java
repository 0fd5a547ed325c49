/*
 * Feeds YouTube search results into a RecyclerView and drives paging. When more pages may exist,
 * the list ends with one empty SearchResult placeholder. Binding that placeholder asks the
 * activity to loadMore and shows a spinner in its row. When the next page arrives, updateResults
 * removes the placeholder and appends the new items. A different query replaces the list instead.
 * Row clicks are forwarded by position to the activity's OnItemClickListener.
 */
package com.ixretec.android.content.youtube;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.services.youtube.model.SearchResult;
import com.squareup.picasso.Picasso;
import com.ixretec.android.R;

import java.util.ArrayList;
import java.util.List;

public class SearchYoutubeAdapter extends RecyclerView.Adapter<SearchYoutubeAdapter.YoutubeSearchHolder>
{
  private final SearchYoutubeActivity mActivity;
  private ArrayList<SearchResult> mResults = new ArrayList<>( 0 );
  private final AdapterView.OnItemClickListener mItemClickListener;
  /**
   * Query behind the current rows. A case-insensitive match decides whether new items are appended
   * or replace the list.
   */
  private String mQuery = "";
  /**
   * Set while the next page is requested, so binding the loading row again asks for it only once.
   */
  private boolean mLoadingMore = false;

  public SearchYoutubeAdapter( SearchYoutubeActivity activity,
    AdapterView.OnItemClickListener itemClickListener )
  {
    mActivity = activity;
    mItemClickListener = itemClickListener;
    // Starts with one placeholder row so that the trailing-row removal in updateResults has
    // something to drop on the first update.
    mResults.add( new SearchResult() );
  }

  public SearchResult getItem( int position )
  {
    // Returns null instead of throwing when the position is out of range.
    SearchResult result = null;
    try
    {
      result = mResults.get( position );
    }
    catch ( IndexOutOfBoundsException ignore )
    {
    }

    return result;
  }

  @Override
  public YoutubeSearchHolder onCreateViewHolder( ViewGroup viewGroup, int viewType )
  {
    View v = LayoutInflater.from( viewGroup.getContext() )
      .inflate( R.layout.youtube_search_list_item, viewGroup, false );
    return new YoutubeSearchHolder( v );
  }

  @Override
  public void onBindViewHolder( YoutubeSearchHolder holder, final int position )
  {
    // Only the trailing row triggers paging, and only while the repository reports a next page
    // token.
    if ( mActivity.hasNextPage() && position == mResults.size() - 1 )
    {
      // If loadMore returns false (no results yet), the row is left as last bound.
      if ( !mLoadingMore )
        mLoadingMore = mActivity.loadMore();
      if ( mLoadingMore )
      {
        holder.videoThumbnail.setVisibility(View.GONE);
        holder.videoInfoLayout.setVisibility( View.GONE );
        holder.loadMore.setVisibility( View.VISIBLE );
      }
    }
    else
    {
      holder.itemView.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          if ( mItemClickListener != null )
            mItemClickListener.onItemClick( null, null, position, -1 );
        }
      } );

      holder.loadMore.setVisibility( View.GONE );

      if ( mResults.size() == 0 )
        holder.videoInfoLayout.setVisibility( View.GONE );

      SearchResult videoData = mResults.get( position );
      // A loading row with no page left to load shows nothing.
      if ( videoData.getSnippet() == null )
      {
        holder.itemView.setOnClickListener( null );
        holder.videoThumbnail.setVisibility( View.GONE );
        holder.videoInfoLayout.setVisibility( View.GONE );
        return;
      }
      holder.videoThumbnail.setVisibility(View.VISIBLE);
      String imageUrl = videoData.getSnippet().getThumbnails().getDefault().getUrl();
      // A row without a default thumbnail URL shows the YouTube logo instead.
      if ( imageUrl != null )
        Picasso.with( mActivity ).load( imageUrl).into( holder.videoThumbnail );
      else
        holder.videoThumbnail.setImageResource( R.drawable.youtube_logo );

      holder.videoInfoLayout.setVisibility( View.VISIBLE );
      holder.title.setText( videoData.getSnippet().getTitle() );
      holder.channelTitle.setText( videoData.getSnippet().getChannelTitle() );
    }
  }

  @Override
  public long getItemId( int position )
  {
    // Every row reports the same id.
    return 0;
  }

  @Override
  public int getItemCount()
  {
    return mResults.size();
  }

  public void updateResults( String query, @NonNull List<SearchResult> items )
  {
    mLoadingMore = false;
    if ( mResults.size() > 0 )
      mResults.remove( getItemCount() - 1 );

    if ( query.equalsIgnoreCase( mQuery ) )
    {
      mResults.addAll( items );
    }
    else
    {
      clear();
      mQuery = query;
      mResults.addAll( items );
    }

    // A new placeholder is added whenever more pages are available, even after a short page. For
    // example, 20 results with a next token give 21 rows, and binding row index 20 loads page two.
    if ( mActivity.hasNextPage() )
      mResults.add( new SearchResult() );

    notifyDataSetChanged();
  }

  public void clear()
  {
    mLoadingMore = false;
    mResults.clear();
    mQuery = "";
    notifyDataSetChanged();
  }

  public static class YoutubeSearchHolder extends RecyclerView.ViewHolder
  {
    ImageView videoThumbnail;
    LinearLayout videoInfoLayout;
    TextView title;
    TextView channelTitle;
    ProgressBar loadMore;

    public YoutubeSearchHolder( View itemView )
    {
      super( itemView );

      videoThumbnail = (ImageView) itemView.findViewById( R.id.youtube_search_video_thumbnail );

      videoInfoLayout = (LinearLayout) itemView.findViewById( R.id.youtube_search_video_data_layout );
      title = (TextView) itemView.findViewById( R.id.youtube_search_video_title );
      channelTitle = (TextView) itemView.findViewById( R.id.youtube_search_video_channel_title );
      loadMore = (ProgressBar) itemView.findViewById( R.id.pb_load_more );
    }


  }
}
