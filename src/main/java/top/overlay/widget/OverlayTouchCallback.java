package top.overlay.widget;

import android.view.View;
import android.widget.FrameLayout;

/** The album list's side of its photo banner: onItemClick(position, 0) asks to edit that photo. */
public interface OverlayTouchCallback extends top.common.callback.OverlayTouchCallback {
    void onItemClick(int position, int action);

    void onLayoutParamsChanged(FrameLayout.LayoutParams params);

    void onOverlaySelected(OverlayText overlayText);

    void onActionStart();

    void onActionChange();

    void onActionEnd();

    void onTapListener(View view);

    @Override
    default void onItemAction(int position, int action) {
        onItemClick(position, action);
    }
}
