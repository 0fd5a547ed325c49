/*
 * Clip kind of Content that adds nothing to the base constructor or behavior.
 */
package com.ixretec.android.content;

import com.parse.ParseObject;

public class ClipContent extends Content
{
  public ClipContent(String cloudObjectId, ContentDescription contentDes,
      ParseObject cloudObject)
  {
    super( cloudObjectId, contentDes, cloudObject );
  }
}
