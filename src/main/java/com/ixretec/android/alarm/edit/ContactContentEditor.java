/*
 * Edits content for another user's alarm and then notifies that content's owner by push. After a
 * successful save it updates the object id, sends a ContentAdded action push to the selected
 * content's owner channel, and finishes with RESULT_SAVED. A failed save shows the error, clears
 * the content and refreshes the menu. The add-content button is hidden, and the upload callback
 * finishes with RESULT_OK or RESULT_ERROR.
 */
package com.ixretec.android.alarm.edit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.ixretec.android.R;
import com.ixretec.android.feed.ContentAddedRemote;
import com.ixretec.android.log.Logger;
import com.ixretec.android.push.PushGateway;
import com.ixretec.android.push.PushHandler;
import com.ixretec.android.push.receivers.ContentAdded;

import java.util.HashMap;
import java.util.Map;

public class ContactContentEditor extends ContentActivity {
	@Inject
	private PushGateway pushGateway;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched from the injector after super.onCreate returns, and used later by notifyContacts
		// to send the push.
		pushGateway = injector.getInstance(PushGateway.class);
	}

	@Override
	protected void initContentMenu() {
		super.initContentMenu();

		// Hide the add content button.
		addDefault.container.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initSelectedContent() {
		// Starts as a remote content item, whose alarm id, owner channel and content type
		// notifyContacts later reads.
		selectedContent = new ContentAddedRemote();
	}

	@Override
	protected void onContentSaved(int pResult, String pErrorMessage, int pContentType) {
		if (pResult == Activity.RESULT_OK) {
			// Runs before notifyContacts, which sends selectedContent.getObjectId() in the push.
			updateObjectId();
			notifyContacts();
			// RESULT_SAVED tells the caller the content was saved and contacts were notified.
			quitActivity(RESULT_SAVED);
		} else {
			onFailedToSaveContent(pErrorMessage);
		}
	}

	@Override
	protected void saveContentType() {}

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {

        MenuItem saveMenuItem = pMenu.findItem(R.id.options_menu_save);

        if (content.hasContent()) {
            saveMenuItem.setVisible(true);
        } else {
            saveMenuItem.setVisible(false);
        }

		return true;
	}

	private void onFailedToSaveContent(String pErrorMessage) {
		showToast(pErrorMessage, Toast.LENGTH_LONG);
		clearContent();
		// Makes Android call onPrepareOptionsMenu again, so the save item's visibility is
		// recomputed after the content is cleared.
		invalidateOptionsMenu();
	}

	private void notifyContacts() {
		Map<String, Object> notifyParams = new HashMap<>();
		notifyParams.put(PushHandler.KEY_RECEIVER, ContentAdded.class.getSimpleName());

		String username = currentUser.getUsername();

		notifyParams.put("ownerUsername", username);
		notifyParams.put("ownerPhone", currentUser.getMobile());
		notifyParams.put("ownerChannel", currentUser.getChannel());
		notifyParams.put("alarmId", selectedContent.getAlarmId());
		notifyParams.put("message", selectedContent.getMessage());
		notifyParams.put("objectId", selectedContent.getObjectId());
		// The content type is sent as its enum ordinal, so receivers decode it by position, and
		// reordering the enum changes the number sent.
		notifyParams.put("contentType", selectedContent.getContentType().ordinal());

		// The push goes to the content owner's channel, while the owner fields above describe the
		// current user.
		pushGateway.sendActionPush(selectedContent.getOwnerChannel(), notifyParams);
	}

	@Override
	public void onResult(String pContentId, String pErrorMessage) {
		if (pErrorMessage == null) {
			showToast(getString(R.string.set_alarm_save_online_success), Toast.LENGTH_SHORT);

			Logger.d("alarm [%s][%d] - saved to server", content.getObjectId(), selectedContent.getAlarmId());

			quitActivity(Activity.RESULT_OK);
		} else {
			showToast(getString(R.string.set_alarm_save_online_error), Toast.LENGTH_LONG);
			Logger.e("alarm [%s][%d] - error saving alarm [%s]", content.getObjectId(), selectedContent.getAlarmId(),
				pErrorMessage);

			// RESULT_ERROR reports a failed upload, unlike RESULT_OK.
			quitActivity(RESULT_ERROR);
		}
	}

    @Override
    public void onProgress(Integer percentComplete) {
        Logger.d("load progress [%d]", percentComplete);
    }
}
