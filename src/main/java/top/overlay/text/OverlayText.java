package top.overlay.text;

import android.content.Context;
import android.graphics.Typeface;

/** The text overlay under the names the frame renderer calls it by. */
public class OverlayText extends top.text.sticker.OverlayText {
    public OverlayText(Context context, String text) {
        super(context, text);
    }

    public void setControlDrawables(int zoomIcon, int deleteIcon, int borderRes, int sizePx) {
        setControls(zoomIcon, deleteIcon, borderRes, sizePx);
    }

    public void setFont(Typeface typeface, String name) {
        setTypeface(typeface, name);
    }

    public void hideControls() {
        deselect();
    }
}
