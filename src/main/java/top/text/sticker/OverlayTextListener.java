package top.text.sticker;

import android.view.View;
import android.widget.FrameLayout;

/** What an OverlayText reports to the screen that holds it (that screen's Context implements it). */
public interface OverlayTextListener {
    void onPositionChanged(int from, int to);

    void setLayoutParams(FrameLayout.LayoutParams layoutParams);

    void onTextViewSelected(OverlayText overlayText);

    void onDoubleTapCanvas();

    void onTextDeleted();

    void onTextEditRequested();

    void onTapListener(View view);
}
