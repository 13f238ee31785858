package top.overlay.widget;

import android.content.Context;

/** The text overlay as the album list's item callback names it. */
public class OverlayText extends top.text.sticker.OverlayText {
    public OverlayText(Context context, String text) {
        super(context, text);
    }
}
