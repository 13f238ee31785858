/*
 * Shows the tracks stored in the app folder's music directory and can fetch more from the download
 * address. loadTracks reads the folder, skips hidden names and stores the result in the static
 * localMusic as well as returning it. The view is built from that list and is reloaded from it
 * after each successful download. Downloads run on a worker thread and report back on the UI
 * thread.
 */
package images.tovideo.album;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import images.tovideo.adapter.AudioListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * The app's own tracks: the files in the music folder of the app folder.
 */
public class MusicListFragment extends Fragment {
    /**
     * Each loadTracks call replaces this list rather than adding to it, so it mirrors the folder
     * as it was last read.
     */
    public static Collection<String> localMusic = new ArrayList<>();

    Context context;
    AudioListAdapter adapter;

    public MusicListFragment(Context context) {
        this.context = context;
    }

    File musicFolder() {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_folder_name) + "/music");
    }

    ArrayList<String> loadTracks() {
        ArrayList<String> names = new ArrayList<>();
        // list() gives null when the folder is missing or can't be read, which leaves the list
        // empty rather than failing.
        String[] files = musicFolder().list();
        if (files != null) {
            for (String name : files) {
                // Hidden files, such as the folder's .nomedia, are no tracks.
                if (!name.startsWith(".")) {
                    names.add(name);
                }
            }
        }
        localMusic = names;
        return names;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.video_recycler_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AudioListAdapter(context, loadTracks(), this);
        list.setAdapter(adapter);
        return list;
    }

    /** Fetches music/<name> from the download address into the music folder. */
    public void downloadMusic(final String name) {
        new Thread() {
            public void run() {
                final boolean ok = ThemeListFragment.download(context, "music/" + name, new File(musicFolder(), name));
                // The network copy runs off the UI thread, and the adapter and the Toast are
                // touched only back on it. The list is reloaded only when the file arrived.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (ok) {
                            adapter.setItems(loadTracks());
                        }
                        Toast.makeText(context, ok ? "Music downloaded." : "Can't reach the download server.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }
}
