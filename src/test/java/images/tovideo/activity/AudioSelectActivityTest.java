/*
 * Drives the audio picker through both of its tabs, chosen by the "mindex" extra. Tab 0 lists
 * files placed in the app's music folder on external storage. Tab 1 lists device audio read
 * through a media provider registered under the MediaStore authority. Each test creates empty
 * files, opens the activity and lays out its list with ThemeTabActivityTest.list. It then clicks a
 * row and reads the path and name the activity finished with.
 */
package images.tovideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static images.tovideo.activity.ThemeTabActivityTest.list;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.media.MediaIndexProvider;

import java.io.File;
import java.io.FileOutputStream;

import top.app.moviemaker.weddingvideomaker.R;

@RunWith(RobolectricTestRunner.class)
public class AudioSelectActivityTest {

    /**
     * Parent folders are made first so the stream can open; the file is left empty because only
     * its path and name are checked.
     */
    private static File track(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    /**
     * The click goes to the row's grid cell view, and findViewHolderForAdapterPosition returns
     * null for rows that are not laid out, so the list must come from list() first.
     */
    private static void pick(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rlGridCell).performClick();
    }

    @Test
    public void aTrackOfTheAppsMusicFolderIsReturned() throws Exception {
        File song = track("WeddingVideoMaker/music/Happy.mp3");
        // A hidden file sits beside the song; the item count of 1 below shows it is not listed.
        track("WeddingVideoMaker/music/.nomedia");
        Activity activity = Robolectric.buildActivity(AudioSelectActivity.class,
                new Intent().putExtra("mindex", 0)).setup().get();
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        // The shown name drops the extension: "Happy.mp3" appears as "Happy".
        assertEquals("Happy", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvDisplayName)).getText().toString());
        pick(list, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(song.getPath(), shadow.getResultIntent().getStringExtra("audiopath"));
        assertEquals("Happy", shadow.getResultIntent().getStringExtra("audioname"));
    }

    @Test
    public void deviceAudioIsSearchedAndReturned() throws Exception {
        // The provider is registered before the activity is built, so the activity's MediaStore
        // queries reach it.
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
        track("Music/City Lights.mp3");
        File ocean = track("Music/Ocean Waves.mp3");
        AudioSelectActivity activity = Robolectric.buildActivity(AudioSelectActivity.class,
                new Intent().putExtra("mindex", 1)).setup().get();
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Performing the action expands the search item, so its SearchView exists before it is
        // fetched.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // Passing false does not submit the query, so the list narrows on the text alone; "ocean"
        // leaves only "Ocean Waves" of the two tracks.
        search.setQuery("ocean", false);
        // The list is fetched and laid out again so the filtered rows get view holders before one
        // is clicked.
        list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        pick(list, 0);
        assertEquals(ocean.getPath(), shadowOf(activity).getResultIntent().getStringExtra("audiopath"));
        assertEquals("Ocean Waves", shadowOf(activity).getResultIntent().getStringExtra("audioname"));
    }
}
