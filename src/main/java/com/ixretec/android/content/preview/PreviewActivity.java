/*
 * Base for preview screens that read a content id and mode from the launching intent, let
 * subclasses build their layout, and return the user's choice to the caller. Subclasses supply
 * buildUI, onSelect and onDismiss and then call the Bundle variants to set the result and finish;
 * a select result always carries the object id. trackResult logs an analytics event with the id
 * and mode.
 */
package com.ixretec.android.content.preview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixretec.android.R;
import com.ixretec.android.content.youtube.VideoActivity;
import com.ixretec.android.explore.ExploreFragment;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreviewActivity
	extends VideoActivity
	implements View.OnClickListener {

	protected static final String PARAM_MODE = "Preview.Mode";
	public static final String EXTRA_MODE = "PreviewActivity.extraMode";

	protected String objectId;
	protected int mode;

	protected Button btnSelect;
	protected Button btnDismiss;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Arguments are read before buildUI because the select button's visibility depends on
		// mode.
		readArguments();
		buildUI();
	}


	protected void readArguments() {

		objectId = getIntent().getExtras().getString("ContentActivity.objectId", null);
		// Mode defaults to selection when the extra is absent.
		mode = getIntent().getExtras().getInt(EXTRA_MODE, ExploreFragment.MODE_SELECT);
	}


	protected abstract void buildUI();


	protected abstract void onDismiss();


	protected abstract void onSelect();


	/**
	 * Subclass layouts must contain preview_loader, preview_dismiss and preview_select, since they
	 * are looked up here.
	 */
	protected void initCommonPreviewItems() {

		initProgressBar();
		initSelectionButtons();
	}


	private void initProgressBar() {

		progressBar = (ProgressBar) findViewById(R.id.preview_loader);
	}


	private void initSelectionButtons() {
		btnDismiss = (Button) findViewById(R.id.preview_dismiss);
		btnDismiss.setOnClickListener(this);

		btnSelect = (Button) findViewById(R.id.preview_select);
		// mode 0 is preview only, without selection
		if (mode == ExploreFragment.MODE_PREVIEW) {
			btnSelect.setVisibility(View.GONE);
		}
		else {
			btnSelect.setOnClickListener(this);
		}
	}


	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.preview_dismiss:
				onDismiss();
				break;
			case R.id.preview_select:
				onSelect();
				break;
		}
	}


	protected void onDismiss(Bundle args) {

		Intent data = new Intent();
		if (args != null) {
			data.putExtras(args);
			// Dismiss returns RESULT_CANCELED, with extras only when args were given.
			setResult(RESULT_CANCELED, data);
		}
		else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}


	protected void onSelect(Bundle args) {

		Intent data = new Intent();
		if (args == null) {
			args = new Bundle();
		}
		// The caller's args are extended with the object id, replacing any entry under the same
		// key.
		args.putString("ContentActivity.objectId", objectId);
		data.putExtras(args);
		setResult(RESULT_OK, data);
		finish();
	}


	protected void trackResult(String event) {

		JSONObject params = new JSONObject();

		try {
			params.put("ParseObjectId", objectId);
			params.put(PARAM_MODE, (mode == ExploreFragment.MODE_PREVIEW) ? "preview" : "select");
		}
		catch (JSONException e) {
		}

		// A JSON error is ignored and the event is logged with whatever parameters were added.
		analytics.logEvent(event, params);
	}
}
