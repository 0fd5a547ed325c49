/*
 * Ties one row of the Parse "Content" table to a ContentDescription and a local data file. Loading
 * runs in stages: fetch the ParseObject by id, read its fields into the description, then download
 * the "data" file and write it to disk unless a valid local copy already exists. Saving optionally
 * uploads the ParseFile first and then writes the description fields onto the object with
 * saveEventually. Like, unlike and view counts change both the local description and the server
 * value through increments.
 */
package com.ixretec.android.content;

import android.text.TextUtils;

import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.ixretec.android.alarm.ContentCallback;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.Config;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.log.Logger;
import com.ixretec.android.utils.FileUtils;

import java.util.Date;

import roboguice.RoboGuice;

public abstract class Content
{
  public final static String TABLE_NAME = "Content";

  protected ContentDescription contentDesc;

  protected final AnalyticsService analytics;

  protected String objectId;

  protected ParseObject cloudObject;

  protected ParseFile contentData;

  public Content(String cloudObjectId, ContentDescription contentDes, ParseObject cloudObject)
  {
    // Analytics comes from the application-wide RoboGuice injector because instances are built
    // with new, not injected.
    analytics = RoboGuice.getOrCreateBaseApplicationInjector( WakeMe.instance() ).getInstance(
        AnalyticsService.class );

    this.objectId = cloudObjectId;
    this.contentDesc = contentDes;
    this.cloudObject = cloudObject;

    // init runs last so it sees the passed-in object and description.
    init();
  }

  public Content(String cloudObjectId, ContentDescription contentDes)
  {
    this( cloudObjectId, contentDes, null );
  }

  protected void init()
  {
    // A fresh ParseObject gives saveInfoInCloud something to write to when no cloud object was
    // supplied.
    if ( cloudObject == null )
    {
      cloudObject = new ParseObject( TABLE_NAME );
    }

    if ( contentDesc == null )
    {
      contentDesc = new ContentDescription();
    }

    // Only a valid local file is wrapped as a ParseFile for upload; if reading its bytes returns
    // null, contentData stays null and saveInCloud falls back to saving fields only.
    if ( contentDesc.dataFileValid() )
    {
      byte[] contentBytesFromFile = FileUtils.getContentBytes( contentDesc.getDataFile() );

      if ( contentBytesFromFile != null )
      {
        contentData = new ParseFile( contentDesc.getDataFileName(), contentBytesFromFile );
      }
    }
  }

  public String getObjectId()
  {
    return objectId;
  }

  /**
   * Picks the first missing stage: no loaded object means fetch it, no valid local file means
   * download it, otherwise report success at once. For example, an object made by init lacks
   * creator_mobile, so it is fetched first.
   */
  public void loadFromCloud(final ContentCallback callback)
  {
    Logger.d();
    if ( !cloudObjectReady() )
    {
      loadCloudObject( callback );
    }
    else if ( !isReady() )
    {
      loadDataFromCloud( callback );
    }
    else
    {
      callback.onResult( objectId, null );
    }
  }

  private void loadCloudObject(final ContentCallback callback)
  {
    ParseQuery<ParseObject> query = ParseQuery.getQuery( TABLE_NAME );
    query.getInBackground( objectId, new GetCallback<ParseObject>()
    {
      @Override
      public void done( ParseObject object, ParseException e )
      {
        if ( e == null )
        {
          Logger.v( "Cloud content retrieved [%s]", objectId );

          // contentIsReady also replaces cloudObject and objectId and refills contentDesc, so the
          // download that may follow uses the fetched object.
          if (contentIsReady( object ))
          {
            notifyCallback( callback, true, objectId, null );
          }
          else
          {
            loadDataFromCloud( callback );
          }
        }
        else
        {
          Logger.e( "Failed to find cloud content [%s][%s]", objectId, e.getMessage() );
          notifyCallback( callback, false, objectId, e.getMessage() );
        }
      }
    } );
  }

  /**
   * The creator_mobile key marks an object whose fields have been loaded; a bare new ParseObject
   * lacks it.
   */
  private boolean cloudObjectReady()
  {
    return ( !TextUtils.isEmpty( objectId ) ) && cloudObject != null
        && cloudObject.containsKey( ContentDescription.KEY_MOBILE );
  }

  private boolean contentIsReady(ParseObject object)
  {
    cloudObject = object;
    objectId = cloudObject.getObjectId();

    contentDesc.readFromCloudObject( cloudObject );
    return contentDesc.dataFileValid();
  }

  public boolean isReady()
  {
    return ( !TextUtils.isEmpty( objectId ) ) && cloudObject != null && contentDesc.dataFileValid();
  }

  /**
   * The callback is called directly here, so callers must pass a non-null one. An object without
   * a data file reports an error.
   */
  private void loadDataFromCloud(final ContentCallback callback)
  {
    contentData = cloudObject.getParseFile( ContentDescription.KEY_DATA_FILE );
    if ( contentData == null )
    {
      callback.onResult( getObjectId(), "there was an error" );
      return;
    }
    contentData.getDataInBackground( new GetDataCallback()
    {
      @Override
      public void done( byte[] data, ParseException e )
      {
        // download failed, no bytes to write
        if ( data == null )
        {
          callback.onResult( getObjectId(), "there was an error" );
          return;
        }
        Logger.d( "received the byte array from the cloud, length [%d]", data.length );
        // createFileFromData returns -1 when the name is missing or falls outside the content
        // folder, or when writing fails.
        long fileSize = contentDesc.createFileFromData( data );
        if ( fileSize > -1 )
        {
          callback.onResult( cloudObject.getObjectId(), null );
        }
        else
        {
          callback.onResult( getObjectId(), "there was an error" );
        }
      }
    }, new ProgressCallback()
    {
      @Override
      public void done( Integer percentDone )
      {
        Logger.d( "download file from cloud [%d]", percentDone );
      }
    } );
  }

  /**
   * On failure the id passed on is null whatever objectId holds.
   */
  private void notifyCallback(final ContentCallback callback, boolean success,
      String objectId, String errMessage)
  {
    if ( callback != null )
    {
      if ( success )
      {
        callback.onResult( objectId, null );
      }
      else
      {
        callback.onResult( null, errMessage );
      }
    }
  }

  public void saveInCloud(boolean saveFile, ContentCallback callback)
  {
    // The file is uploaded only when bytes were loaded and the caller asks for it; otherwise the
    // fields are saved and the object keeps whatever file it already references.
    if ( ( contentData != null ) && saveFile )
    {
      saveDataInCloud( callback );
    }
    else
    {
      saveInfoInCloud( callback );
    }
  }

  protected void saveDataInCloud(final ContentCallback callback)
  {
    Logger.d( "Start saving the content [%s]", contentData.getName() );
    // The ParseFile is saved before the object so it can be attached by writeToCloudContent;
    // upload progress is forwarded to the callback.
    contentData.saveInBackground( new SaveCallback()
    {

      public void done( ParseException e )
      {
        if ( e == null )
        {
          Logger.d( "Content saved OK [%s]", contentData.getName() );
          saveInfoInCloud( callback );
        }
        else
        {
          Logger.e( "Error saving the content [%s]", e.getMessage() );
          notifyCallback( callback, false, objectId, e.getMessage() );
        }
      }
    }, new ProgressCallback()
    {

      public void done( Integer percentDone )
      {
        Logger.d( "Saving content progress...[%d]", percentDone );
        callback.onProgress( percentDone );
      }
    } );
  }

  private void saveInfoInCloud(final ContentCallback callback)
  {
    contentDesc.writeToCloudContent( cloudObject, contentData );

    Logger.d( "Start saving the ParseObject OK" );
    // saveEventually lets the write wait until the server is reachable; objectId is read only
    // after success because a new object gets its id when saved.
    cloudObject.saveEventually( new SaveCallback()
    {
      public void done( ParseException e )
      {
        if ( e == null )
        {
          objectId = cloudObject.getObjectId();
          Logger.d( "ParseObject OK saved OK [%s]", objectId );
          notifyCallback( callback, true, objectId, null );
        }
        else
        {
          Logger.e( "Error saving ParseObject OK saved OK [%s]", e.getMessage() );
          notifyCallback( callback, false, objectId, e.getMessage() );
        }
      }
    } );
  }

  /**
   * Empty hook for subclasses that log analytics on save.
   */
  public void logSaving()
  {
  }

  public void delete(final ContentCallback callback)
  {
    // Local files are removed before the server call, so they are gone even if deletion on the
    // server fails.
    deleteLocalFiles();

    DeleteCallback deleteCallback = new DeleteCallback()
    {
      @Override
      public void done( ParseException e )
      {
        // Clearing the description resets every field to defaults and deletes any valid local file
        // it still points to.
        contentDesc.clear();

        if ( e == null )
        {
          Logger.v( "alarm [%s] - deleted on server", objectId );

          // The object is replaced with a new unsaved ParseObject, so objectId becomes that
          // object's id, and the callback gets an empty id on both paths.
          cloudObject = new ParseObject( TABLE_NAME );
          objectId = cloudObject.getObjectId();

          if ( callback != null )
          {
            callback.onResult( "", null );
          }
        }
        else
        {
          String errMessage = e.getMessage();
          Logger.e( "alarm - error in deletion [%s]", errMessage );
          if ( callback != null )
          {
            callback.onResult( "", errMessage );
          }
        }
      }
    };

    cloudObject.deleteEventually( deleteCallback );
  }

  public long getCreateDate()
  {
    // createdAt is filled in by the server once the object has been saved.
    Date age = cloudObject.getCreatedAt();
    return age.getTime();
  }

  public ContentType getContentType()
  {
    return ContentType.fromInt( contentDesc.getType() );
  }

  public String getContentUrl()
  {
    return contentDesc.getUrl();
  }

  public String getIconUrl()
  {
    return contentDesc.getIcon();
  }

  public String getContentTitle()
  {
    return contentDesc.getTitle();
  }

  public int getLikes()
  {
    return contentDesc.getLikes();
  }

  public boolean hasContent()
  {
    // The Default type marks a description with no content set.
    return getContentType() != ContentType.Default;
  }

  public String getFileName()
  {
    return Config.getContentFolder() + "/" + contentDesc.getDataFileName();
  }

  public void deleteLocalFiles()
  {
    if ( !TextUtils.isEmpty( objectId ) && contentDesc != null )
    {
      contentDesc.clearFiles();
    }
  }

  public void like()
  {
    contentDesc.like();
    // The server side uses an increment, which combines with other clients' changes rather than
    // writing the local count.
    cloudObject.increment( ContentDescription.KEY_LIKES );
    cloudObject.saveEventually();
  }

  public void unlike()
  {
    contentDesc.unlike();
    cloudObject.increment( ContentDescription.KEY_LIKES, -1 );
    cloudObject.saveEventually();
  }

  public boolean checkThumbnail()
  {
    return !TextUtils.isEmpty( contentDesc.getIcon() );
  }

  public boolean isPrivate()
  {
    return contentDesc.isPrivate();
  }

  public String getOwner()
  {
    return contentDesc.getOwner();
  }

  public void setPrivacy( boolean isPrivate )
  {
    contentDesc.setPrivacy( isPrivate );
  }

  public void incrementViewsCount()
  {
    contentDesc.incrementViews();
    // Views are stored under the usage_count key.
    cloudObject.increment( ContentDescription.KEY_VIEWS );
    cloudObject.saveEventually();
  }

  public int getViews()
  {
    return contentDesc.getViews();
  }
}
