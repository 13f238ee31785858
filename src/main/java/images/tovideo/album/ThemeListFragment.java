/*
 * Lists the theme frames in the app's Themes folder that fit the video's shape, lets the user pick
 * one, and downloads more frames. loadThemes scans the folder for thumbnails of the current type
 * and feeds them to a two-column ThemeListAdapter. applyTheme stores the picked path in AppUtils
 * and closes the screen. downloadTheme and download copy files from the download address into the
 * folder on a worker thread, then refresh the adapter on the UI thread. The static themeCallback
 * points at the adapter of the most recently created view.
 */
package images.tovideo.album;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.adapter.ThemeListAdapter;
import images.tovideo.data.Theme;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

/**
 * The theme list page of ThemeTabActivity: a card per theme frame in the app's Themes folder
 * whose type (n square, p portrait, l landscape) fits the video. A frame <type>_<name>.png has
 * the thumbnail <type>_thumb_<name>.png. A picked frame becomes AppUtils.framePath.
 */
public class ThemeListFragment extends Fragment {
    /**
     * Replaced on each view creation, so calls through it reach the latest view's adapter. It
     * stays null until the first view exists.
     */
    public static ThemeCallback themeCallback;
    public static ArrayList<Theme> themeItems = new ArrayList<>();

    Context context;
    ImageLoader imageLoader;
    ThemeListAdapter adapter;

    public interface ThemeCallback {
        void updateItems(ArrayList<Theme> items);
    }

    public ThemeListFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.video_recycler_list, container, false);
        list.setLayoutManager(new GridLayoutManager(context, 2));
        // themeItems is the same list object the adapter is given, and it is replaced on each view
        // creation.
        themeItems = loadThemes();
        adapter = new ThemeListAdapter(this, context, themeItems, imageLoader);
        list.setAdapter(adapter);
        themeCallback = new ThemeCallback() {
            public void updateItems(ArrayList<Theme> items) {
                adapter.setThemes(items);
            }
        };
        return list;
    }

    static File themesFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_folder_name) + "/Themes");
    }

    /**
     * formatIndex 2 or a square orientation gives n. Otherwise portrait gives p, and every other
     * orientation value, landscape included, gives l.
     */
    static String themeType() {
        String orientation = PreferenceManager.getOrientation();
        if (VideoMakerActivity.formatIndex == 2 || orientation.equals("square")) {
            return "n";
        }
        return orientation.equals("portrait") ? "p" : "l";
    }

    ArrayList<Theme> loadThemes() {
        ArrayList<Theme> themes = new ArrayList<>();
        String prefix = themeType() + "_";
        File[] files = themesFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Only thumbnails are matched, so a frame without its thumbnail gets no card. With
                // the prefix n_, the file n_thumb_rose.png gives the name thumb_rose.png, since
                // only the type prefix is cut.
                if (name.startsWith(prefix + "thumb_") && name.endsWith(".png")) {
                    Theme theme = new Theme();
                    theme.name = name.substring(prefix.length());
                    theme.thumbPath = "file://" + file.getAbsolutePath();
                    themes.add(theme);
                }
            }
        }
        return themes;
    }

    /** Sets the picked frame for the preview and the video and goes back to the editor. */
    public void applyTheme(String path) {
        AppUtils.framePath = path.replace("file://", "");
        AppUtils.selectedTheme = AppUtils.framePath;
        AppUtils.textValue = AppUtils.framePath;
        Activity activity = getActivity();
        // RESULT_OK tells the screen that started this one that a frame was picked.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Fetches <type>_<name>.png and its thumbnail from the download address into the Themes folder,
     * then shows the card as local.
     */
    public void downloadTheme(final String name, final int pos, final ArrayList<Theme> list) {
        final File folder = themesFolder(context);
        final String file = themeType() + "_" + name + ".png";
        final String thumb = themeType() + "_thumb_" + name + ".png";
        new Thread() {
            public void run() {
                // && stops after a failed frame download, so the thumbnail is fetched only once
                // the frame is in place.
                final boolean ok = download(context, "themes/" + file, new File(folder, file))
                        && download(context, "themes/" + thumb, new File(folder, thumb));
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (ok) {
                            // pos indexes list, the list the card came from. The card becomes a
                            // local one pointing at the new thumbnail.
                            Theme theme = list.get(pos);
                            theme.downloadable = false;
                            theme.thumbPath = "file://" + new File(folder, thumb).getAbsolutePath();
                            adapter.setThemes(list);
                        }
                        Toast.makeText(context, ok ? "Theme downloaded." : "Can't reach the download server.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Copies <download address><path> into target; false when the address can't be reached. The
     * address is the system property download.url, else the string download_base_url.
     */
    static boolean download(Context context, String path, File target) {
        String base = System.getProperty("download.url", context.getString(R.string.download_base_url));
        // Data goes to <target>.part first and is renamed only after the whole body has been read,
        // so a broken copy never appears under the target name. A failure in between deletes the
        // part file.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            // Any status other than 200 returns false before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            return part.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
            part.delete();
            return false;
        }
    }
}
