/*
 * Builds ViewPager pages on demand from numbered frame images on external storage. Each page gets
 * the shared filter index and an optional theme frame stacked on top. The page count follows the
 * static selectedImages list. POSITION_NONE makes notifyDataSetChanged rebuild every page, so a
 * change of filter or frame shows on every page.
 */
package top.app.moviemaker.weddingvideomaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.filter.BitmapFilter;
import images.tovideo.utils.AppUtils;

import java.util.Locale;

/**
 * One page per selected image: its frame from QyzxcTmp with the chosen filter and, unless in
 * emptyMode, the chosen theme frame on top. Tapping a page opens it in the photo editor.
 */
public class FramePagerAdapter extends PagerAdapter {
    public boolean emptyMode;
    VideoMakerActivity activity;
    /** The theme frame with the filter, decoded for the first page and shared by the others. */
    private Bitmap themeFrame;

    public FramePagerAdapter(VideoMakerActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return AppUtils.selectedImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FrameLayout page = new FrameLayout(activity);
        String frame = Environment.getExternalStorageDirectory().getPath() + "/"
                + activity.getResources().getString(R.string.app_folder_name)
                + String.format(Locale.US, "/QyzxcTmp/frame_%05d.jpg", position + 1);
        page.addView(imageView(filtered(BitmapFactory.decodeFile(frame))));
        if (!emptyMode && AppUtils.framePath != null) {
            // The theme frame is decoded and filtered only once. Every later page reuses the same
            // Bitmap object.
            if (themeFrame == null) {
                themeFrame = filtered(BitmapFactory.decodeFile(AppUtils.framePath.replace("file://", "")));
            }
            page.addView(imageView(themeFrame));
        }
        page.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.openPhotoEditor(position);
            }
        });
        container.addView(page);
        return page;
    }

    private Bitmap filtered(Bitmap bitmap) {
        // An index of -1 means no filter and the bitmap passes through unchanged. Any other index
        // goes to BitmapFilter.
        if (AppUtils.filterIndex != -1) {
            return new BitmapFilter(activity, bitmap).applyFilter(AppUtils.filterIndex, false);
        }
        return bitmap;
    }

    private ImageView imageView(Bitmap bitmap) {
        ImageView view = new ImageView(activity);
        // FIT_XY stretches both layers to the page size, so the theme frame lines up with the
        // image beneath it.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(bitmap);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
