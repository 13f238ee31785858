package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.q;

import com.b.a.b.d_2;

public class SinglePagerAdapter extends q {

    Context context;
    int count;
    d_2 imageLoader;

    public SinglePagerAdapter(FragmentManager fm, int count, Context context, d_2 imageLoader) {
        super(fm);
        this.context = context;
        this.count = count;
        this.imageLoader = imageLoader;
    }

    /**
     * Only position 0 has a page; any other position returns null, so count is expected to be 0 or
     * 1.
     */
    @Override
    public Fragment a(int position) {
        if(position == 0) {
            return new ThemeClickListener(context, imageLoader);
        }
        return null;
    }

    @Override
    public int b() {
        return this.count;
    }

    @Override
    public int a(Object object) { return -2; }
}
