package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.q;
import android.view.View;

import com.b.a.b.d_2;

/**
 * Every page is a new VideoListFragment sharing one context and image loader. The page count is
 * whatever value was passed in.
 */
public class ListPagerAdapter extends q {

    Context context;
    int count;
    d_2 imageLoader;

    public ListPagerAdapter(FragmentManager fm, int count, Context context, d_2 imageLoader) {
        super(fm);
        this.context = context;
        this.count = count;
        this.imageLoader = imageLoader;
    }

    @Override
    public Fragment a(int position) {
        return new VideoListFragment(context, imageLoader);
    }

    @Override
    public int b() {
        return this.count;
    }

    @Override
    public void a(View container, int position, Object object) {
        super.a(container, position, object);
    }

    @Override
    public int a(Object object) { return -2; }
}
