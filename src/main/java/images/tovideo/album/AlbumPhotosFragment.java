/*
 * Builds the album's photo page in code, without a layout file: a RecyclerView laid out as a
 * three-column grid and fed by a PhotoAdapter for the album at albumIndex.
 */
package images.tovideo.album;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.adapter.PhotoAdapter;

/**
 * All the album's photos, as a grid.
 */
public class AlbumPhotosFragment extends Fragment {
    Context context;
    ImageLoader imageLoader;
    int albumIndex;

    public AlbumPhotosFragment(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // A new adapter is made each time the view is created, and albumIndex is handed on as
        // given, with no range check here.
        recyclerView.setAdapter(new PhotoAdapter(context, imageLoader, albumIndex));
        return recyclerView;
    }
}
