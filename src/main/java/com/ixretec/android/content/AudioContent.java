/*
 * Audio kind of Content whose only difference is logging a dedicated analytics event from
 * logSaving.
 */
package com.ixretec.android.content;

import com.parse.ParseObject;

public class AudioContent extends Content
{
  public AudioContent(String cloudObjectId, ContentDescription contentDes,
      ParseObject cloudObject)
  {
    super( cloudObjectId, contentDes, cloudObject );
  }

  @Override
  public void logSaving()
  {
    analytics.logEvent( "Content.Audio.Saved" );
  }
}
