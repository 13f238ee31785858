/*
 * Supplies a fixed number of view-pager pages, each a new VideoListFragment built with the
 * adapter's context and ImageLoader.
 */
package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ListPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    int count;
    ImageLoader imageLoader;

    public ListPagerAdapter(FragmentManager fm, int count, Context context, ImageLoader imageLoader) {
        super(fm);
        this.context = context;
        this.count = count;
        this.imageLoader = imageLoader;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored, so every page gets the same kind of fragment.
        return new VideoListFragment(context, imageLoader);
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
