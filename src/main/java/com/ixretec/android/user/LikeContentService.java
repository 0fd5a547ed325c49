/*
 * Contract for loading, checking, adding and removing a mobile number's liked content, and
 * clearing it on sign-out.
 */
package com.ixretec.android.user;

import com.google.inject.ImplementedBy;

@ImplementedBy(LikeContentServiceImpl.class)
public interface LikeContentService {
    void loadLikedContent(String mobile);
    boolean isLiked(String contentId);
    void like(String mobile, String contentId);
    void unlike(String mobile, String contentId);
    void onSignout();
}
