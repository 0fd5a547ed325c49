/*
 * Abstract base for screens that play a YouTube video with the YouTube player library. onCreate
 * pulls ContentManager and AnalyticsService from the application's RoboGuice injector, and
 * attachBaseContext wraps the context for Calligraphy fonts. When the player initializes, it is
 * set to the chromeless style, this activity becomes its state listener, and videoId is loaded
 * unless the player was restored. Subclasses must assign progressBar and videoId before
 * initialization. The progress bar is shown while a video loads and hidden once playback starts.
 */
package com.ixretec.android.content.youtube;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Injector;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.content.ContentManager;
import com.ixretec.android.log.Logger;

import roboguice.RoboGuice;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class VideoActivity extends YouTubeBaseActivity implements
  YouTubePlayer.OnInitializedListener,
  YouTubePlayer.PlayerStateChangeListener
{

  /**
   * Shared application-wide injector, fetched or created in onCreate. contentManager and analytics
   * are resolved from it for subclasses to use.
   */
  protected Injector injector;
  protected ContentManager contentManager;
  protected AnalyticsService analytics;
  protected ProgressBar progressBar;
  protected YouTubePlayerView youTubePlayerView;
  protected VideoView videoView;
  protected String videoId;

  @Override
  protected void onCreate( Bundle bundle )
  {
    super.onCreate( bundle );

    injector = RoboGuice.getOrCreateBaseApplicationInjector( getApplication() );
    contentManager = injector.getInstance( ContentManager.class );
    analytics = injector.getInstance( AnalyticsService.class );
  }

  @Override
  protected void attachBaseContext( Context newBase )
  {
    super.attachBaseContext( CalligraphyContextWrapper.wrap( newBase ) );
  }

  @Override
  public void onInitializationFailure( YouTubePlayer.Provider provider, YouTubeInitializationResult result )
  {
    Logger.e( "Youtube initialize fail [%s]", result.toString() );
  }

  @Override
  public void onInitializationSuccess( YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored )
  {
    // Chromeless style hides the player's controls.
    player.setPlayerStyle( YouTubePlayer.PlayerStyle.CHROMELESS );
    player.setPlayerStateChangeListener( this );

    // A restored player already holds its earlier video, so loading it again is skipped.
    if ( !wasRestored )
      player.loadVideo( videoId );
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  //==============================================================================================
  // YoutubePlayer.PlayerStateChangeListener
  //==============================================================================================
  @Override
  public void onLoading()
  {
    Logger.d();
    // Relies on the subclass having assigned progressBar before the player starts loading.
    progressBar.setVisibility( View.VISIBLE );
  }

  @Override
  public void onLoaded( String loadedVideoId )
  {
    Logger.d();
  }

  @Override
  public void onAdStarted()
  {
    Logger.d();
  }

  @Override
  public void onVideoStarted()
  {
    // The progress bar stays visible from onLoading until playback actually begins, so any ad time
    // or buffering in between keeps it showing.
    progressBar.setVisibility( View.GONE );
    Logger.d();
  }

  @Override
  public void onVideoEnded()
  {
    Logger.d();
  }

  @Override
  public void onError( YouTubePlayer.ErrorReason errorReason )
  {
    Logger.d();
  }

}
