/*
 * Receives the result of a content query: the list of content, and an error message that
 * ExploreFragment treats as success when it is null.
 */
package com.ixretec.android.explore;

import com.ixretec.android.content.Content;

import java.util.List;

public interface ExploreContentCallback {
    void onResult(final List<Content> contentList, final String errorMessage);
}
