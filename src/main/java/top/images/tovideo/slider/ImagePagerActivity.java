package top.images.tovideo.slider;

import android.app.Activity;

/**
 * The gallery screen opened from Settings; it has no pages of its own yet.
 */
public class ImagePagerActivity extends Activity {
}
