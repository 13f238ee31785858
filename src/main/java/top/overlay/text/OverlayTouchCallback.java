/*
 * Callbacks a text overlay's host receives: removal, taps, drags by pixel offsets, the end of
 * scaling and of touch, new layout params, and selection.
 */
package top.overlay.text;

import android.view.View;
import android.widget.FrameLayout;

/** The frame renderer's side of a text overlay. */
public interface OverlayTouchCallback {
    void onOverlayRemoved();

    void onTapListener(View view);

    void onDrag(int dx, int dy);

    void onScaleFinished();

    void onTouchFinished();

    void onLayoutParamsChanged(FrameLayout.LayoutParams params);

    void onOverlaySelected(OverlayText overlayText);
}
