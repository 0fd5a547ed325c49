/*
 * Base screen for adding content that watches external storage while it is in the foreground and
 * leaves with a slide-out to the right. Registering in onResume and unregistering in onPause keeps
 * the receiver paired with the visible period, and both calls re-run updateExternalStorageState.
 * That method sets the two availability flags and passes them to the overridable
 * onExternalStorageState hook. A preview screen launched with REQUEST_CODE_PREVIEW_YOUTUBE that
 * returns RESULT_OK ends this screen with the same result and data.
 */
package com.ixretec.android.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import com.ixretec.android.R;
import com.ixretec.android.common.BaseActivity;
import com.ixretec.android.log.Logger;

public abstract class AddContentActivity extends BaseActivity
{
  protected int previewPosition = -1;

  @Override
  public void onBackPressed()
  {
    // Back always finishes with RESULT_CANCELED and no data, so the caller gets no content.
    quitActivitySlideOutFromRight( Activity.RESULT_CANCELED, null );
  }

  protected static final int REQUEST_CODE_PREVIEW_YOUTUBE = 200;

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    switch ( requestCode )
    {
    // Only an OK preview result is passed up; a cancelled preview leaves the user on this screen.
    case REQUEST_CODE_PREVIEW_YOUTUBE:
      if ( resultCode == Activity.RESULT_OK )
      {
        quitActivitySlideOutFromRight( resultCode, data );
      }
      break;
    }
  }

  public static final String KEY_CONTENT_DESC = "AddContentActivity.videoData";

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean result = true;
    int itemId = item.getItemId();
    switch ( itemId )
    {
    // The save item is only disabled here, so repeated taps cannot fire it again; returning true
    // marks the event handled.
    case R.id.options_menu_save:
      // disable button
      item.setEnabled( false );
      result = true;
      break;

    default:
      result = super.onOptionsItemSelected( item );
      break;

    }

    return result;
  }

  /**
   * Fires on the mounted and removed actions registered in startWatchingExternalStorage and
   * re-reads the state instead of trusting the intent.
   */
  BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      Logger.d( "Storage [%s]", intent.getData() );
      updateExternalStorageState();
    }
  };

  protected boolean externalStorageAvailable = false;

  protected boolean externalStorageWriteAvailable = false;

  void updateExternalStorageState()
  {
    String state = Environment.getExternalStorageState();
    switch ( state )
    {
    // Mounted means readable and writable; read-only mounted sets only the read flag; any other
    // state clears both.
    case Environment.MEDIA_MOUNTED:
      externalStorageWriteAvailable = true;
      externalStorageAvailable = true;
      break;
    case Environment.MEDIA_MOUNTED_READ_ONLY:
      // We can only read the media
      externalStorageAvailable = true;
      externalStorageWriteAvailable = false;
      break;
    default: // Something else has happened...
      // We can neither read nor write
      externalStorageWriteAvailable = false;
      externalStorageAvailable = false;
    }

    onExternalStorageState( externalStorageAvailable, externalStorageWriteAvailable );
  }

  /**
   * Hook for reacting to storage changes; the default only logs the two flags.
   */
  protected void onExternalStorageState( boolean externalStorageAvailable,
      boolean externalStorageWriteAvailable )
  {
    Logger.d( "externalStorageAvailable [%b], externalStorageWriteAvailable [%b]",
        externalStorageAvailable, externalStorageWriteAvailable );
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    startWatchingExternalStorage();
  }

  void startWatchingExternalStorage()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction( Intent.ACTION_MEDIA_MOUNTED );
    filter.addAction( Intent.ACTION_MEDIA_REMOVED );
    // Media broadcasts carry a file URI, so the filter must name that scheme to match them.
    filter.addDataScheme( "file" );
    registerReceiver( mExternalStorageReceiver, filter );
    // Reads the state at once, because the receiver only reports later changes.
    updateExternalStorageState();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    stopWatchingExternalStorage();
    // Flags are reset because no updates arrive while paused.
    externalStorageAvailable = false;
    externalStorageWriteAvailable = false;
  }

  void stopWatchingExternalStorage()
  {
    unregisterReceiver( mExternalStorageReceiver );
  }

}
