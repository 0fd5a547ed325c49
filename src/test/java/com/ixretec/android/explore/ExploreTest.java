/*
 * Robolectric tests exercise the Explore content list, both as a picker opened from the content
 * editor and as the Explore tab of Home. Each test creates its own backend content objects with
 * unique file names and waits until they appear in the list. Rows are located by object id rather
 * than by position, since the server may hold other items. Helpers open the Explore tab, poll for
 * an object, build a row's context menu through the tab's fragment, and fake a context menu
 * selection for a position.
 */
package com.ixretec.android.explore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixretec.android.AppTestCase;
import com.ixretec.android.Backend;
import com.ixretec.android.R;
import com.ixretec.android.alarm.edit.MyContentEditor;
import com.ixretec.android.app.Config;
import com.ixretec.android.content.Content;
import com.ixretec.android.content.preview.AudioPreviewActivity;
import com.ixretec.android.main.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExploreTest extends AppTestCase {
    private static final byte[] CLIP = "someone's clip".getBytes();
    private String me;
    private String other;

    @Before
    public void setUp() throws Exception {
        me = signIn();
        // A random phone stands for another owner, so content created for it is never the
        // signed-in user's.
        other = "+1" + Backend.randomPhone();
    }

    @Test
    public void audioPreviewedInSelectModeReachesTheEditor() throws Exception {
        // The file name carries nanoTime so each run creates a distinct file in the content
        // folder.
        String fileName = "explore_" + System.nanoTime() + ".3gp";
        String objectId = Backend.createContent(other, false, "Rooster", fileName, CLIP);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MyContentEditor.class)
                .putExtra("alarm.id", 1).putExtra("owner.phone", me);
        MyContentEditor editor = Robolectric.buildActivity(MyContentEditor.class, open).setup().get();
        // Explore is opened from the editor's attach menu, so previewing a row can return a choice
        // to the editor.
        editor.findViewById(R.id.content_btn_explore).findViewById(R.id.content_btn_image).performClick();
        Intent explore = shadowOf(editor).getNextStartedActivityForResult().intent;
        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class, explore).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.explore_content_grid);
        int position = await(list, objectId);

        // Media info is registered for the path in the content folder so the preview player can
        // prepare that file, which must exist once playback starts.
        File file = new File(Config.getContentFolder(), fileName);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        list.performItemClick(null, position, 0);
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        AudioPreviewActivity player = Robolectric.buildActivity(AudioPreviewActivity.class, preview).setup().get();
        Backend.await(() -> ReflectionHelpers.getField(player, "mediaPlayer") != null);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        assertTrue(file.exists());

        // Selecting in the preview returns through Explore to the editor, which must then show the
        // content's title.
        player.findViewById(R.id.preview_select).performClick();
        shadowOf(activity).receiveResult(preview, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(editor).receiveResult(explore, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals("Rooster", ((TextView) editor.findViewById(R.id.edit_content_title)).getText().toString());
    }

    @Test
    public void audioWithoutItsFileShowsAnErrorInPreview() throws Exception {
        // Created with null bytes, so no file backs it; the preview must show a toast and hide its
        // loader.
        String objectId = Backend.createContent(other, false, "No file", "none_" + System.nanoTime() + ".3gp", null);
        ListView list = exploreTab();
        list.performItemClick(null, await(list, objectId), 0);
        Intent preview = shadowOf((Activity) list.getContext()).getNextStartedActivityForResult().intent;
        AudioPreviewActivity player = Robolectric.buildActivity(AudioPreviewActivity.class, preview).setup().get();
        Backend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, player.findViewById(R.id.preview_loader).getVisibility());
    }

    @Test
    public void likeThenUnlikeChangesTheServer() throws Exception {
        String objectId = Backend.createContent(other, false, "Jazz", "like_" + System.nanoTime() + ".3gp", CLIP);
        ListView list = exploreTab();
        int position = await(list, objectId);
        // Query for the LikedContent row linking the signed-in user to this object.
        String liked = "{\"mobile\":\"" + me + "\",\"contentId\":\"" + objectId + "\"}";

        // Each press uses a fresh row view for the position; the first like raises likes to 1 and
        // creates the link, the second brings likes back to 0 and removes it.
        list.getAdapter().getView(position, null, list).findViewById(R.id.content_item_like).performClick();
        Backend.await(() -> Backend.find("Content", "{\"objectId\":\"" + objectId + "\"}").getInt("likes") == 1
                && Backend.find("LikedContent", liked) != null);
        list.getAdapter().getView(position, null, list).findViewById(R.id.content_item_like).performClick();
        Backend.await(() -> Backend.find("Content", "{\"objectId\":\"" + objectId + "\"}").getInt("likes") == 0
                && Backend.find("LikedContent", liked) == null);
    }

    @Test
    public void onlyMyContentOffersDeleteWhichRemovesIt() throws Exception {
        String mine = Backend.createContent(me, true, "Mine", "mine_" + System.nanoTime() + ".3gp", CLIP);
        String theirs = Backend.createContent(other, false, "Theirs", "theirs_" + System.nanoTime() + ".3gp", CLIP);
        ListView list = exploreTab();
        HomeActivity home = (HomeActivity) list.getContext();
        int theirPosition = await(list, theirs);
        // Only the row owned by the signed-in user gets a delete item in its context menu.
        assertNull(contextMenu(home, list, theirPosition).findItem(R.id.delete_content_item));
        int myPosition = await(list, mine);
        assertNotNull(contextMenu(home, list, myPosition).findItem(R.id.delete_content_item));

        // The fake menu item carries the row position in its menu info; the row must leave the
        // list at once, without waiting, while the server object is polled until it is gone.
        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.delete_content_item, myPosition));
        assertEquals(-1, position(list, mine));
        Backend.await(() -> Backend.find("Content", "{\"objectId\":\"" + mine + "\"}") == null);
    }

    @Test
    public void filterAndRefreshShowWhatTheServerHolds() throws Exception {
        String mine = Backend.createContent(me, true, "Mine", "f_mine_" + System.nanoTime() + ".3gp", CLIP);
        ListView list = exploreTab();
        HomeActivity home = (HomeActivity) list.getContext();
        await(list, mine);
        // Row 0's view serves as a recycled view: a bitmap is placed on its thumbnail, then the
        // view is rebound for my item, which must clear the stale image.
        View row = list.getAdapter().getView(0, null, list);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.content_item_image);
        thumbnail.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)); // an earlier item's thumbnail
        list.getAdapter().getView(position(list, mine), row, list);
        assertNull(thumbnail.getDrawable());
        // Items must be ordered by views, highest first.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(((Content) list.getItemAtPosition(i - 1)).getViews() >= ((Content) list.getItemAtPosition(i)).getViews());
        }

        // Content created after the list loaded stays absent until the refresh menu item reloads
        // it.
        String theirs = Backend.createContent(other, false, "New", "f_new_" + System.nanoTime() + ".3gp", CLIP);
        assertEquals(-1, position(list, theirs));
        shadowOf(home).clickMenuItem(R.id.options_menu_explore_refresh);
        await(list, theirs);

        Spinner filter = (Spinner) home.findViewById(R.id.explore_spinner);
        // Filter position 2 must leave only items owned by the signed-in user; position 1 must
        // leave only non-private items, without mine.
        filter.setSelection(2);
        Backend.await(() -> position(list, theirs) == -1 && position(list, mine) >= 0);
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(me, ((Content) list.getItemAtPosition(i)).getOwner());
        }
        filter.setSelection(1);
        Backend.await(() -> position(list, theirs) >= 0 && position(list, mine) == -1);
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(((Content) list.getItemAtPosition(i)).isPrivate());
        }
    }

    /** Opens Home on its Explore tab and returns the content list. */
    private static ListView exploreTab() {
        // The tab is selected and pending work settled before the list view is looked up.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(HomeActivity.WakeMeTabs.Explore.ordinal()).select();
        Backend.settle();
        return (ListView) home.findViewById(R.id.explore_content_grid);
    }

    private static int await(ListView list, String objectId) {
        // Polls until the object is listed and returns its position; position returns -1 while it
        // is absent.
        Backend.await(() -> position(list, objectId) >= 0);
        return position(list, objectId);
    }

    private static int position(ListView list, String objectId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (objectId.equals(((Content) list.getItemAtPosition(i)).getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    /** The context menu a long press on that row builds. */
    private static ContextMenuBuilder contextMenu(HomeActivity home, ListView list, int position) {
        // Builds the menu as the Explore fragment does on a long press, passing a fresh row view
        // and the position in the menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        View row = list.getAdapter().getView(position, null, list);
        home.getFragmentManager().findFragmentByTag(tag(home)).onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(row, position, 0));
        return menu;
    }

    private static String tag(HomeActivity home) {
        // Tag under which a FragmentPagerAdapter registers the page at the Explore index of the
        // home pager.
        return "android:switcher:" + R.id.home_pager + ":" + HomeActivity.WakeMeTabs.Explore.ordinal();
    }

    private static RoboMenuItem contextItem(int itemId, final int position) {
        // Menu item whose menu info always reports the given position and no target view.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }
}
