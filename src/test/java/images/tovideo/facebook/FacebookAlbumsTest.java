/*
 * Walks the Facebook photo picker from sign-in through the album list and the album grid to the
 * hand-off to SelectImageActivity. Photos are laid out under facebook-graph on external storage,
 * one folder per album, and the app's Graph requests are answered from those folders.
 * AppUtils.facebookItems holds the parsed albums and AppUtils.templateItems the picked photos.
 * Both lists are static, so setUp and tearDown clear the state they share across tests. The
 * current AccessToken is reset around each test because the screens read it for sign-in and for
 * the granted permissions.
 */
package images.tovideo.facebook;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import top.app.moviemaker.weddingvideomaker.R;

import static images.tovideo.PhotoTestSupport.photo;
import static images.tovideo.PhotoTestSupport.row;
import static images.tovideo.PhotoTestSupport.tapOnScreen;
import static images.tovideo.PhotoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook picker through its real screens, against the stand-in Graph: the test lays out two
 * albums in the stand-in's folder (external storage/facebook-graph).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAlbumsTest {

    /**
     * The three Holidays photos in creation order, kept so the expected source Uris can be built
     * from the files.
     */
    private File[] holidays;

    @Before
    public void setUp() throws Exception {
        images.tovideo.PhotoTestSupport.reset();
        AccessToken.setCurrentAccessToken(null);
        AppUtils.facebookItems.clear();
        // The name that sign-in is expected to store in PreferenceManager.
        System.setProperty("facebook.user.name", "Ann Lee");
        holidays = new File[] {
                photo("facebook-graph/Holidays", "a.jpg", 64, 48, Color.RED),
                photo("facebook-graph/Holidays", "b.jpg", 64, 48, Color.GREEN),
                photo("facebook-graph/Holidays", "c.jpg", 64, 48, Color.BLUE)};
        photo("facebook-graph/Wedding", "d.jpg", 64, 48, Color.WHITE);
    }

    @After
    public void tearDown() {
        // Cleared so later tests don't inherit the name.
        System.clearProperty("facebook.user.name");
        AppUtils.facebookItems.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /** Signs in, reads the name and the albums (parsed with Gson), and opens the album list. */
    private Intent signInAndLoad() throws Exception {
        // The albums load asynchronously, so waitFor polls until the screen has queued its next
        // start, which is the album list.
        final FbMainActivity main = Robolectric.buildActivity(FbMainActivity.class,
                new Intent().putExtra("instaidx", 2)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity consumes the queued intent, so each call of this helper returns
        // the start made by its own sign-in.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void signInListsTheTwoAlbums() throws Exception {
        Intent albums = signInAndLoad();

        assertEquals(FbAlbumListActivity.class.getName(), albums.getComponent().getClassName());
        assertEquals("Ann Lee", PreferenceManager.getFacebookUserName());
        // Both folders become albums with Holidays first, and each photo's source URL is the Uri
        // of its file.
        assertEquals(2, AppUtils.facebookItems.size());
        assertEquals("Holidays", AppUtils.facebookItems.get(0).albumName);
        assertEquals(3, AppUtils.facebookItems.get(0).photos.size());
        assertEquals(Uri.fromFile(holidays[1]).toString(), AppUtils.facebookItems.get(0).photos.get(1).sourceUrl);

        FbAlbumListActivity list = Robolectric.buildActivity(FbAlbumListActivity.class, albums).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rvAlbumList);
        assertEquals("Holidays", ((TextView) row(rows, 0).findViewById(R.id.tvAlbumName)).getText().toString());
        assertEquals("Wedding", ((TextView) row(rows, 1).findViewById(R.id.tvAlbumName)).getText().toString());
        assertEquals(2, rows.getAdapter().getItemCount());

        // Where the layout's other Next, which this screen leaves unwired, stands, its own Next answers.
        tapOnScreen(list, R.id.ivBtnNextforsave);
        waitFor(() -> "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void signedInWith(String... permissions) {
        // The token carries only the listed permissions, and the screens check it for user_photos.
        AccessToken.setCurrentAccessToken(new AccessToken(new HashSet<>(Arrays.asList(permissions))));
    }

    /** A profile request that fails (its object is null, as the stand-in Graph gives one without a token) closes the screen. */
    @Test
    public void aFailedProfileRequestClosesTheScreen() {
        // A one-element array lets the lambda pass out the response it receives.
        final GraphResponse[] failed = new GraphResponse[1];
        // Issued without a token, this request fails; idling the main looper delivers its callback
        // before the screen is built.
        GraphRequest.newMeRequest(null, (object, response) -> failed[0] = response).executeAsync();
        shadowOf(Looper.getMainLooper()).idle();
        signedInWith("public_profile", "user_photos");
        // create() alone leaves the screen with its progress dialog up and the profile result
        // still awaited, so the callback can be fed directly.
        FbMainActivity main = Robolectric.buildActivity(FbMainActivity.class, new Intent()).create().get();
        assertTrue(main.progressDialog.isShowing());

        // ProfileCallback is an inner class, so it is made on this screen and called with the
        // failed response.
        main.new ProfileCallback().onCompleted(failed[0].getJSONObject(), failed[0]);
        assertFalse(main.progressDialog.isShowing());
        assertTrue(main.isFinishing());
    }

    /** Signed in without user_photos: the toast says so, and the screen closes rather than stay behind its dialog. */
    @Test
    public void signInWithoutThePhotoPermissionClosesTheScreen() {
        signedInWith("public_profile", "email");
        FbMainActivity main = Robolectric.buildActivity(FbMainActivity.class, new Intent()).setup().get();
        // Idling runs what the screen posted after setup, so the toast and the dismissed dialog
        // are both in place when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Photo permission not granted", ShadowToast.getTextOfLatestToast());
        assertFalse(main.progressDialog.isShowing());
        assertTrue(main.isFinishing());
    }

    /** Opens the first album from the album list, as a tap on its row does. */
    private AlbumPhotosListActivity openFirstAlbum() throws Exception {
        FbAlbumListActivity list = Robolectric.buildActivity(FbAlbumListActivity.class, signInAndLoad()).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rvAlbumList);
        // llGridCell is the row's tap target; the intent it starts is then used to build the album
        // grid screen.
        row(rows, 0).findViewById(R.id.llGridCell).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AlbumPhotosListActivity.class, open).setup().get();
    }

    private static void tap(RecyclerView grid, int position) {
        // Each tap on ivSelection toggles that photo, so tapping the same one twice leaves it
        // unpicked.
        row(grid, position).findViewById(R.id.ivSelection).performClick();
    }

    @Test
    public void threePicksBecomeThreeMediaItemsInPickOrder() throws Exception {
        final AlbumPhotosListActivity album = openFirstAlbum();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rvAlbumList);
        // Read before picking so the ids taken by the three new items can be counted.
        int firstId = PreferenceManager.getNextMediaId();

        tap(grid, 2);
        tap(grid, 0);
        tap(grid, 1);
        // The title counts the current picks.
        assertEquals("Photos (3)", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        // The hand-off finishes asynchronously, so the test polls for the start of
        // SelectImageActivity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(album).peekNextStartedActivity() != null;
            }
        });

        assertEquals(SelectImageActivity.class.getName(),
                shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, AppUtils.templateItems.size());
        // The picks were made at grid positions 2, 0 and 1, and the items must follow that order,
        // not the grid's.
        int[] order = {2, 0, 1};
        for (int i = 0; i < 3; i++) {
            MediaItem item = AppUtils.templateItems.get(i);
            assertEquals(Uri.fromFile(holidays[order[i]]).toString(), item.path);
            assertEquals(true, item.fromFacebook);
        }
        // Each new media item takes one id, so three picks advance the counter by 3.
        assertEquals(firstId + 3, PreferenceManager.getNextMediaId());
    }

    @Test
    public void anEmptyPickIsRefused() throws Exception {
        final AlbumPhotosListActivity album = openFirstAlbum();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rvAlbumList);

        // The first tap picks the photo and the second unpicks it, leaving Photos (0).
        tap(grid, 1);
        tap(grid, 1);
        assertEquals("Photos (0)", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());
        album.findViewById(R.id.ivBtnNextforsave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // A refused Next starts no screen and leaves templateItems empty.
        assertNull(shadowOf(album).getNextStartedActivity());
        assertEquals(0, AppUtils.templateItems.size());
    }
}
