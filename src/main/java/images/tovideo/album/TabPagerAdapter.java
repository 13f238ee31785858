/*
 * Supplies a fixed number of view-pager pages for picking music, where musicSource, set at
 * construction, decides the fragment type for all pages.
 */
package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    int count;
    /**
     * The default of 0 is always overwritten by the constructor argument.
     */
    int musicSource = 0;

    public TabPagerAdapter(FragmentManager fm, int count, Context context, int musicSource) {
        super(fm);
        this.context = context;
        this.musicSource = musicSource;
        // The count is independent of musicSource and decides how many pages the pager shows.
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // The page index is ignored: musicSource 0 gives MusicListFragment on every page, and any
        // other value gives AudioSelectFragment.
        if (this.musicSource == 0) {
            return new MusicListFragment(this.context);
        }
        return new AudioSelectFragment(this.context);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public int getItemPosition(Object object) {  return POSITION_NONE; }
}
