/*
 * Builds a grid of one album's photos that fit the chosen orientation. Each view creation rebuilds
 * the static photos list from the album's pack, copying each kept entry's id, uri and selection
 * order and noting its pack index. It then sets up a three-column grid with a PhotoSelectAdapter.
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

import images.tovideo.adapter.PhotoSelectAdapter;
import images.tovideo.data.PhotoEntry;
import images.tovideo.data.PhotoItem;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The album's photos of the chosen orientation, as a grid; photos[i].position is the photo's index
 * in the album's pack.
 */
public class PhotoListFragment extends Fragment {
    /**
     * Shared by every instance and replaced on each view creation, before the adapter is made.
     */
    public static List<PhotoItem> photos = new ArrayList<>();
    Context context;
    ImageLoader imageLoader;
    int albumIndex;

    public PhotoListFragment(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        photos = new ArrayList<>();
        String orientation = PreferenceManager.getOrientation();
        ArrayList<PhotoEntry> entries = AppUtils.packItems.get(albumIndex).items;
        for (int j = 0; j < entries.size(); j++) {
            PhotoEntry entry = entries.get(j);
            // portrait keeps tall images, landscape keeps wide ones, any other value keeps all
            if (orientation.equals("portrait") ? entry.width < entry.height : !orientation.equals("landscape") || entry.height < entry.width) {
                PhotoItem photo = new PhotoItem();
                photo.id = entry.id;
                photo.uri = entry.uri;
                // This is a copy taken at build time, so later changes to the entry's
                // selectedIndex are not seen here until the list is rebuilt.
                photo.selectedIndex = entry.selectedIndex;
                photo.position = j;
                photos.add(photo);
            }
        }
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(new PhotoSelectAdapter(context, imageLoader, albumIndex));
        return recyclerView;
    }
}
