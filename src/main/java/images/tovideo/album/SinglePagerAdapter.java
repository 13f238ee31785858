/*
 * Supplies view-pager pages whose first page is a ThemeListFragment built with the adapter's
 * context and ImageLoader.
 */
package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SinglePagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    int count;
    ImageLoader imageLoader;

    public SinglePagerAdapter(FragmentManager fm, int count, Context context, ImageLoader imageLoader) {
        super(fm);
        this.context = context;
        this.count = count;
        this.imageLoader = imageLoader;
    }

    @Override
    public Fragment getItem(int position) {
        // Only position 0 yields a fragment; with a count above 1, later positions get null.
        if(position == 0) {
            return new ThemeListFragment(context, imageLoader);
        }
        return null;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public int getItemPosition(Object object) { return POSITION_NONE; }
}
