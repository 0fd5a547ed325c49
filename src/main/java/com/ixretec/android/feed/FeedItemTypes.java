package com.ixretec.android.feed;

/**
 * Types of feed items, stored by ordinal.
 */
public enum  FeedItemTypes {
    /**
     * Order matters because values are stored by ordinal.
     */
    ADD_CONTENT_REQUEST,
    CONTENT_ADDED,
    MY_CONTENT,
    CONTENT_USED;

    /**
     * The argument is used directly as an array index, so a value outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static FeedItemTypes fromInt(int i) {
        return FeedItemTypes.values()[i];
    }
}
