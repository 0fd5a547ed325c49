/*
 * Receives progress percentages and a result with a local path and content id.
 */
package com.ixretec.android.alarm;

public interface ContentCallback {

    void onProgress(Integer percent);
    void onResult(String localPath, String contentId);
}
