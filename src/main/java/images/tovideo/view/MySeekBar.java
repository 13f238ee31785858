/*
 * A SeekBar that keeps the last drawable passed to setThumb so that getSeekBarThumb can return it.
 * It returns null until a thumb is set.
 */
package images.tovideo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
    }

    Drawable thumbDrawable;
}
