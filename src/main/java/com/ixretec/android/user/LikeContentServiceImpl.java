/*
 * Keeps an in-memory map from content id to the Parse row recording that like, mirrored to the
 * LikedContent table. loadLikedContent fills the map from a background query. like and unlike
 * change the map at once and queue the server save or delete with saveEventually or
 * deleteEventually, so isLiked answers from local state without waiting for the network. onSignout
 * empties the map but leaves server rows alone.
 */
package com.ixretec.android.user;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ixretec.android.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class LikeContentServiceImpl implements LikeContentService {
    private static final String TABLE_NAME = "LikedContent";
    private static final String KEY_MOBILE ="mobile";
    private static final String KEY_CONTENT_ID ="contentId";

    /**
     * Keyed by the row's contentId value, so rows sharing a content id collapse to the last one
     * put.
     */
    private final Map<String, ParseObject> likedContent = new HashMap<String, ParseObject>();

    @Inject
    public LikeContentServiceImpl() {

    }

    @Override
    public void loadLikedContent(String mobile) {
        ParseQuery<ParseObject> LikedContentQuery = ParseQuery.getQuery(TABLE_NAME);
        LikedContentQuery.whereEqualTo(KEY_MOBILE, mobile);
        LikedContentQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> likedContentList, ParseException e) {
                // On a query error the map is left as it was.
                if (e == null) {
                    Logger.d();
                    for (ParseObject likedItem : likedContentList) {
                        likedContent.put(likedItem.getString(KEY_CONTENT_ID), likedItem);
                    }
                }
            }
        });
    }

    @Override
    public boolean isLiked(String contentId) {
        return likedContent.containsKey(contentId);
    }

    @Override
    public void like(String mobile, String contentId) {
        if (!isLiked(contentId)) {
            ParseObject likedItem = new ParseObject(TABLE_NAME);
            likedContent.put(contentId, likedItem);
            likedItem.put(KEY_MOBILE, mobile);
            likedItem.put(KEY_CONTENT_ID, contentId);
            likedItem.saveEventually();
        }
    }

    @Override
    public void unlike(String mobile, String contentId) {
        if (likedContent.containsKey(contentId)) {
            ParseObject deletedLike = likedContent.remove(contentId);
            deletedLike.deleteEventually();
        }
    }

    @Override
    public void onSignout() {
        likedContent.clear();
    }
}
