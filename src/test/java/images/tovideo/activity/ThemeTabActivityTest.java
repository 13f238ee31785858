/*
 * Tests ThemeTabActivity. Its theme cards are built from PNG pairs in WeddingVideoMaker/Themes,
 * and clicking a card sets AppUtils.framePath. Theme and music downloads go to the address in the
 * "download.url" system property, served here by a local HttpServer; music is downloaded from
 * AudioSelectActivity's first fragment. The static list helper is shared with
 * AudioSelectActivityTest: it idles the main looper and lays out the recycler list so rows have
 * view holders.
 */
package images.tovideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import images.tovideo.album.MusicListFragment;
import images.tovideo.album.ThemeListFragment;
import images.tovideo.data.Theme;
import images.tovideo.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeTabActivityTest {
    /**
     * The folder the theme list is built from and that downloads write into.
     */
    final File themes = new File(Environment.getExternalStorageDirectory(), "WeddingVideoMaker/Themes");
    HttpServer server;

    /**
     * The property and the server would otherwise reach later tests, so both are cleared.
     */
    @After
    public void tearDown() {
        System.clearProperty("download.url");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Writes a blank 8x8 PNG, so each file decodes as a real image.
     */
    private void png(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        // Measuring with zero specs and then laying out at 600x1000 gives the rows bounds; without
        // this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        return list;
    }

    @Test
    public void aThemeCardSetsTheFrameOfTheVideo() throws Exception {
        // A thumbnail and a full image share the "red_rose" key with the "n_" prefix; the lone
        // "p_thumb_other.png" adds no card, as the count of 1 shows.
        png(new File(themes, "n_thumb_red_rose.png"));
        png(new File(themes, "n_red_rose.png"));
        png(new File(themes, "p_thumb_other.png"));
        ThemeTabActivity activity = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(0);
        // The key "red_rose" is shown as "Red rose": underscores become spaces and only the first
        // letter is capitalised.
        assertEquals("Red rose", ((TextView) card.itemView.findViewById(R.id.tvCard)).getText().toString());

        card.itemView.findViewById(R.id.ivCard).performClick();
        // The full image, not the thumbnail, becomes the frame, and the screen finishes with
        // RESULT_OK.
        assertEquals(new File(themes, "n_red_rose.png").getPath(), AppUtils.framePath);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void downloadsComeFromTheSetAddressOrSaySoWhenUnreachable() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the request path as the
        // body, so every downloaded file is non-empty.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/themes/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Theme downloads are served under "/themes/" below this address, the only context the
        // server answers.
        System.setProperty("download.url", "http://localhost:" + server.getAddress().getPort() + "/");
        ThemeTabActivity activity = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        list(activity);
        ThemeListFragment page = (ThemeListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Theme love = new Theme();
        love.name = "Love Theme";
        love.downloadable = true;
        ArrayList<Theme> items = new ArrayList<>();
        items.add(love);
        page.downloadTheme("love", 0, items);
        waitForToast();
        assertEquals("Theme downloaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(themes, "n_love.png").exists());
        assertTrue(new File(themes, "n_thumb_love.png").exists());
        assertEquals("file://" + new File(themes, "n_thumb_love.png").getPath(), love.thumbPath);

        // With the server stopped, the music download cannot connect; clearing toasts makes
        // waitForToast wait for a new one.
        server.stop(0);
        server = null;
        ShadowToast.reset();
        Activity music = Robolectric.buildActivity(AudioSelectActivity.class).setup().get();
        list(music);
        ((MusicListFragment) ((AudioSelectActivity) music).getSupportFragmentManager().getFragments().get(0)).downloadMusic("Song.mp3");
        waitForToast();
        assertEquals("Can't reach the download server.", ShadowToast.getTextOfLatestToast());
    }

    private static void waitForToast() throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper so toasts posted
        // from background work get shown; on timeout it returns quietly and leaves the assertion
        // to fail.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
