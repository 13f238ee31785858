/*
 * Lists the device's audio tracks in a vertical list and queries the media store again whenever a
 * local "searchmusic" broadcast arrives. Creating the view makes the adapter with the full,
 * title-sorted list and registers the receiver. Each broadcast swaps a freshly queried cursor into
 * that adapter, and destroying the view unregisters the receiver.
 */
package images.tovideo.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import images.tovideo.adapter.AudioAdapter;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * The device's audio from the media index; the "searchmusic" broadcast narrows it by title.
 */
public class AudioSelectFragment extends Fragment {
    Context context;
    AudioAdapter adapter;

    BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "message" extra gives null, which brings back the full, unfiltered list.
            adapter.swapCursor(query(intent.getStringExtra("message")));
        }
    };

    public AudioSelectFragment(Context context) {
        this.context = context;
    }

    /** Columns _id, _data, title: AudioAdapter reads the title at index 2. */
    Cursor query(String title) {
        // With null, both the selection and its arguments are null, so every audio row comes back.
        // Otherwise the text is passed as a bound argument wrapped in %, so "love" matches any
        // title containing it. Rows are ordered by title.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "title"}, title == null ? null : "title LIKE ?",
                title == null ? null : new String[]{"%" + title + "%"}, "title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.video_recycler_list, container, false);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AudioAdapter(context, query(null));
        list.setAdapter(adapter);
        LocalBroadcastManager.getInstance(context).registerReceiver(searchReceiver, new IntentFilter("searchmusic"));
        return list;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(searchReceiver);
        super.onDestroyView();
    }
}
