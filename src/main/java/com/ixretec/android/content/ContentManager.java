package com.ixretec.android.content;

import com.google.inject.ImplementedBy;
import com.parse.ParseObject;
import com.ixretec.android.explore.ExploreContentCallback;

import java.util.List;

@ImplementedBy(ContentManagerImpl.class)
public abstract interface ContentManager
{
  public abstract void getContent( ExploreContentCallback loadingcallback, int subSet );

  /**
   * MY and PUBLIC are bit flags for the subSet argument of getContent; ALL is 1 | 2 = 3, selecting
   * both.
   */
  public static final int MY = 1;

  public static final int PUBLIC = 2;

  public static final int ALL = MY | PUBLIC;

  public abstract List<Content> getContentList();

  public abstract Content getInstance( String objectId );

  /**
   * Builds the Content subclass matching contentType from an id, description and cloud object.
   */
  public abstract Content createNewInstanceFromType( ContentType contentType, String objectId,
      ContentDescription contentDesc, ParseObject data );

  public abstract void cacheContent( Content content );

  public abstract void deleteContent( Content content );

  public abstract Content createNewInstanceFromType( ContentDescription contentDesc );
}
