package images.tovideo.album;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.q;
import android.view.View;

import com.b.a.b.d_2;

/**
 * count alone decides how many pages exist. With more than two, several pages show an
 * AlbumPhotosFragment.
 */
public class MixedPagerAdapter extends q {

    FragmentManager fragmentManager;
    Context context;
    int count;
    d_2 imageLoader;
    int type;

    public MixedPagerAdapter(FragmentManager fm, int count, Context context, d_2 imageLoader,int type) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.count = count;
        this.imageLoader = imageLoader;
        this.type = type;
    }

    @Override
    public Fragment a(int position) {
        // Position 0 is a PhotoListFragment, and every later position gets a new
        // AlbumPhotosFragment. type is passed unchanged to both.
        if(position == 0)
            return new PhotoListFragment(context,imageLoader,type);
        else
            return new AlbumPhotosFragment(context,imageLoader,type);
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
