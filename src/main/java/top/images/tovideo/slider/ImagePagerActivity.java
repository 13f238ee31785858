/*
 * Pages through the files listed in AdHelper.themeImagePaths in a ViewPager built in code, one
 * ImageView per path.
 */
package top.images.tovideo.slider;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import images.tovideo.ads.AdHelper;

/**
 * The gallery screen opened from Settings: the theme images that SaveAssetsToInternal registered in
 * AdHelper.themeImagePaths, one page each.
 */
public class ImagePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is read from the shared list each time, so the adapter keeps no copy
                // of its own.
                return AdHelper.themeImagePaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is also its key object, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(ImagePagerActivity.this);
                // The file is decoded at full size whenever the page is created; BitmapFactory
                // returns null for an unreadable file, which leaves the page blank.
                page.setImageBitmap(BitmapFactory.decodeFile(AdHelper.themeImagePaths.get(position)));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the page lets the pager drop views that are far from the current one.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
