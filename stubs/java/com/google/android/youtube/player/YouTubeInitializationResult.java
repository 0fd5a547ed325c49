/* Stand-in for the YouTube Android Player API: the result of a failed player initialisation. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
