/*
 * Supplies a fixed number of view-pager pages for one album index: a PhotoListFragment first, then
 * AlbumPhotosFragment pages. Each fragment is new and receives the adapter's context, ImageLoader
 * and albumIndex.
 */
package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MixedPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Kept as well as handed to the superclass, which manages saving and restoring page state with
     * it.
     */
    FragmentManager fragmentManager;
    Context context;
    int count;
    ImageLoader imageLoader;
    /**
     * Set once in the constructor; all pages built by this adapter share it.
     */
    int albumIndex;

    public MixedPagerAdapter(FragmentManager fm, int count, Context context, ImageLoader imageLoader,int albumIndex) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.count = count;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is a PhotoListFragment, and every later position gets a new
        // AlbumPhotosFragment. albumIndex is passed unchanged to both.
        if(position == 0)
            return new PhotoListFragment(context,imageLoader,albumIndex);
        else
            return new AlbumPhotosFragment(context,imageLoader,albumIndex);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);

    }

    @Override
    public int getItemPosition(Object object) { return POSITION_NONE; }
}
