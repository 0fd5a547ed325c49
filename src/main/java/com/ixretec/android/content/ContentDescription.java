/*
 * Holds one content item's metadata, mirrored to Parse fields through the KEY_ constants, plus a
 * local File for its data that is attached only when it exists inside the content folder. Reading
 * from the cloud or building from values resolves the file name with resolveContentFile, and
 * dataFileValid is the single test the Content class uses to decide whether a download is needed.
 * createFileFromData writes downloaded bytes under the same name. The class is Parcelable, and the
 * read order in the Parcel constructor must match writeToParcel field by field.
 */
package com.ixretec.android.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.ixretec.android.app.Config;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class ContentDescription implements Parcelable
{
  /**
   * Values stored in privacy; isPrivate compares only against PRIVATE.
   */
  public static final int PUBLIC = 0;

  public static final int PRIVATE = 1;

  static final int MAX_FILE_SIZE = 10 * 1024 * 1024; // 10 MB

  private String ownerMobile;

  private int privacy;

  private int type;

  private String url;

  private String icon;

  private String title;

  private String category;

  private int likes;

  private int views;

  private String dataFileName = "";

  /**
   * Set only to a file that existed when it was resolved, so it may be null even when dataFileName
   * is set.
   */
  private File contentData;

  private static final String NO_FILE = "";

  public static final String KEY_MOBILE = "creator_mobile";

  public static final String KEY_PRIVACY = "privacy";

  public static final String KEY_TYPE = "type";

  public static final String KEY_URL = "url";

  public static final String KEY_ICON = "icon";

  public static final String KEY_TITLE = "title";

  public static final String KEY_CATEGORY = "category";

  public static final String KEY_LIKES = "likes";

  public static final String KEY_VIEWS = "usage_count";

  public static final String KEY_CREATED_AT = "createdAt";

  public static final String KEY_DATA_FILENAME = "file_name";

  public static final String KEY_DATA_FILE = "data";

  public static final String KEY_THUMBNAIL = "thumbnail";

  
  public ContentDescription()
  {
    reset();
  }

  /**
   * Does not call reset, so every field comes from the cloud object.
   */
  public ContentDescription(ParseObject cloudContent)
  {
    readFromCloudObject( cloudContent );
  }

  public ContentDescription(String ownerMobile, int privacy, int type, String url, String icon,
      String title, String category, int likes, int views, String dataFileName)
  {
    this.ownerMobile = ownerMobile;
    this.privacy = privacy;
    this.type = type;
    this.url = url;
    this.icon = icon;
    this.title = title;
    this.category = category;
    this.likes = likes;
    this.views = views;
    this.dataFileName = dataFileName;

    setContentDataIfNeeded();
  }

  public void readFromCloudObject(ParseObject cloudContent)
  {
    ownerMobile = cloudContent.getString( KEY_MOBILE );
    privacy = cloudContent.getInt( KEY_PRIVACY );
    type = cloudContent.getInt( KEY_TYPE );
    url = cloudContent.getString( KEY_URL );
    icon = cloudContent.getString( KEY_ICON );
    title = cloudContent.getString( KEY_TITLE );
    category = cloudContent.getString( KEY_CATEGORY );
    likes = cloudContent.getInt( KEY_LIKES );
    views = cloudContent.getInt( KEY_VIEWS );
    dataFileName = cloudContent.getString( KEY_DATA_FILENAME );

    setContentDataIfNeeded();
  }

  /**
   * Only ever sets contentData; an empty name or a missing or outside file leaves the previous
   * value unchanged.
   */
  private void setContentDataIfNeeded()
  {
    if ( !TextUtils.isEmpty( dataFileName ) )
    {
      File contentFile = resolveContentFile( dataFileName );
      if ( contentFile != null && contentFile.exists() )
      {
        contentData = contentFile;
      }
    }
  }

  /**
   * Both paths are made canonical, which resolves ".." and links, and the file is returned only if
   * its path starts with the folder path. The separator is appended so a folder "/a/content" does
   * not match "/a/content2/x". For example, a name "../x" resolves to "/a/x" and returns null, as
   * does any IOException.
   */
  private static File resolveContentFile( String fileName )
  {
    File folder = new File( Config.getContentFolder(), "." );
    File file = new File( Config.getContentFolder(), fileName );
    try
    {
      String folderPath = folder.getCanonicalPath();
      if ( !folderPath.endsWith( File.separator ) )
      {
        folderPath = folderPath + File.separator;
      }
      if ( file.getCanonicalPath().startsWith( folderPath ) )
      {
        return file;
      }
    }
    catch ( IOException e )
    {
      Logger.e( "Failed to resolve content file [%s][%s]", fileName, e.getMessage() );
      return null;
    }
    Logger.e( "Content file outside content folder [%s]", fileName );
    return null;
  }

  /**
   * Strictly below 10 MB: a file of exactly 10485760 bytes fails, and no attached file also fails.
   */
  public boolean validFileSize()
  {
    if ( contentData != null )
    {
      return contentData.length() < MAX_FILE_SIZE;
    }

    return false;
  }

  private void reset()
  {
    // Runs first, while dataFileName and contentData still name the old file, so a reset after use
    // also deletes that file from disk.
    clearContentDataIfNeeded();

    ownerMobile = "";
    privacy = PUBLIC;
    // The type is stored as the enum ordinal, which ContentType.fromInt maps back.
    type = ContentType.Default.ordinal();
    url = "";
    icon = "";
    title = "";
    category = "";
    likes = 0;
    views = 0;
    dataFileName = NO_FILE;
  }

  public ContentDescription(String ownerMobile, int privacy, int type, String url, String icon,
      String title, int likes, int views)
  {
    this( ownerMobile, privacy, type, url, icon, title, "", likes, views, "" );
  }

  public int getType()
  {
    return type;
  }

  public String getUrl()
  {
    return url;
  }

  public String getIcon()
  {
    return icon;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle( String title )
  {
    this.title = title;
  }

  public int getLikes()
  {
    return likes;
  }

  public int getViews()
  {
    return views;
  }

  public String getDataFileName()
  {
    return dataFileName;
  }

  public File getDataFile()
  {
    return contentData;
  }

  /**
   * Returns the written length, or -1 when the name is null or resolves outside the content
   * folder, or when FileUtils.createFile returns null. An empty byte array can return 0, which
   * dataFileValid then rejects.
   */
  public long createFileFromData( byte[] contentBytes )
  {
    File contentFile = dataFileName == null ? null : resolveContentFile( dataFileName );
    if ( contentFile == null )
    {
      contentData = null;
      return -1;
    }

    contentData = FileUtils.createFile( contentBytes, contentFile.getPath() );

    return contentData == null ? -1 : contentData.length();
  }

  /**
   * Category and views are not written here; the view count on the server changes only through
   * Content's increments. The ParseFile is added only when given, so an existing file link stays
   * in place.
   */
  public void writeToCloudContent( ParseObject cloudContent, ParseFile contentData )
  {
    cloudContent.put( KEY_MOBILE, ownerMobile );
    cloudContent.put( KEY_PRIVACY, privacy );
    cloudContent.put( KEY_TYPE, type );
    cloudContent.put( KEY_URL, url );
    cloudContent.put( KEY_ICON, icon );
    cloudContent.put( KEY_TITLE, title );
    cloudContent.put( KEY_LIKES, likes );
    cloudContent.put( KEY_DATA_FILENAME, dataFileName );

    if ( contentData != null )
    {
      cloudContent.put( KEY_DATA_FILE, contentData );
    }
  }

  public void clear()
  {
    reset();
  }

  /**
   * Deletes the local file but keeps dataFileName, so setContentDataIfNeeded or createFileFromData
   * can restore it later.
   */
  public void clearFiles()
  {
    clearContentDataIfNeeded();
  }

  private void clearContentDataIfNeeded()
  {
    // A file is deleted only when it passes dataFileValid, so a missing or empty file is simply
    // kept in place.
    if ( dataFileValid() )
    {
      boolean deleted = contentData.delete();

      Logger.d( "file deleted from local disk [%b]", deleted );

      contentData = null;
    }
  }

  public boolean dataFileValid()
  {
    // Requires a name and an existing, non-empty file; a zero-length file counts as invalid and
    // triggers a new download.
    return !TextUtils.isEmpty( dataFileName ) && contentData != null && contentData.exists()
        && contentData.length() > 0;
  }

  public void like()
  {
    likes++;
  }

  public void unlike()
  {
    likes--;
  }

  public void setPrivacy( boolean isPrivate )
  {
    privacy = isPrivate ? PRIVATE : PUBLIC;
  }

  public boolean isPrivate()
  {
    return privacy == PRIVATE;
  }

  public String getOwner()
  {
    return ownerMobile;
  }

  public void incrementViews()
  {
    views++;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    dest.writeString( ownerMobile );
    dest.writeInt( privacy );
    dest.writeInt( type );
    dest.writeString( url );
    dest.writeString( icon );
    dest.writeString( title );
    dest.writeString( category );
    dest.writeInt( likes );
    dest.writeInt( views );
    dest.writeString( dataFileName );
    // File is Serializable, so the attached path travels with the parcel and may be null.
    dest.writeSerializable( contentData );
  }

  protected ContentDescription(Parcel in)
  {
    this.ownerMobile = in.readString();
    this.privacy = in.readInt();
    this.type = in.readInt();
    this.url = in.readString();
    this.icon = in.readString();
    this.title = in.readString();
    this.category = in.readString();
    this.likes = in.readInt();
    this.views = in.readInt();
    this.dataFileName = in.readString();
    this.contentData = (File) in.readSerializable();
  }

  public static final Parcelable.Creator<ContentDescription> CREATOR = new Parcelable.Creator<ContentDescription>()
  {
    public ContentDescription createFromParcel( Parcel source )
    {
      return new ContentDescription( source );
    }

    public ContentDescription[] newArray( int size )
    {
      return new ContentDescription[size];
    }
  };
}
