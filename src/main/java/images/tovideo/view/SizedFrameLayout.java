package images.tovideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The photo editor's canvas frame; its size comes from the layout params that the editor sets.
 */
public class SizedFrameLayout extends FrameLayout {
    public SizedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
