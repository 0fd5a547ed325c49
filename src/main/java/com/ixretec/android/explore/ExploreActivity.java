/*
 * Shows the explore list in select mode under a toolbar and closes itself once a content preview
 * reports success. onCreate builds the layout and toolbar, then adds an ExploreFragment in
 * MODE_SELECT. That fragment starts preview activities through this activity with
 * REQUEST_CODE_PREVIEW_CONTENT, so their results arrive in onActivityResult. An OK result is
 * handed with its data to quitActivitySlideOutFromRight.
 */
package com.ixretec.android.explore;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ixretec.android.R;
import com.ixretec.android.content.AddContentActivity;

public class ExploreActivity extends AddContentActivity {

    /**
     * ExploreFragment starts every preview with this code via
     * getActivity().startActivityForResult, so the result comes back to this activity rather than
     * the fragment.
     */
    public static final int REQUEST_CODE_PREVIEW_CONTENT = 2222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buildUI();
    }

    private void buildUI() {
        setContentView(R.layout.explore_layout);

        /* Initialize the Toolbar */
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar must run first so that getSupportActionBar returns the action bar
        // backed by this toolbar.
        getSupportActionBar().setTitle(R.string.explore_fragment_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragMan = getFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        ExploreFragment exploreFragment = ExploreFragment.getInstance(ExploreFragment.MODE_SELECT);
        fragTransaction.add(R.id.explore_main, exploreFragment, ExploreFragment.class.getSimpleName());
        fragTransaction.commit();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Non-OK results go to super; OK results with any other request code fall through the
        // switch and are neither handled nor passed on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PREVIEW_CONTENT:
                    quitActivitySlideOutFromRight(resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
