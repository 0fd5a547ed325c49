/*
 * Stand-in for the YouTube Android Player API: a plain view standing for the player. initialize
 * hands the listener a player that records the video it was asked to load and reports loading and
 * start to its state listener; no video is fetched or shown.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    private String loadedVideoId;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The id of the video the player was last asked to load, or null. */
    public String getLoadedVideoId() {
        return loadedVideoId;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            private PlayerStateChangeListener stateListener;

            @Override
            public void setPlayerStyle(PlayerStyle style) {
            }

            @Override
            public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
                stateListener = listener;
            }

            @Override
            public void loadVideo(String videoId) {
                loadedVideoId = videoId;
                if (stateListener != null) {
                    stateListener.onLoading();
                    stateListener.onLoaded(videoId);
                    stateListener.onVideoStarted();
                }
            }
        }, false);
    }
}
