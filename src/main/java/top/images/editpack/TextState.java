package top.images.editpack;

import android.widget.FrameLayout;

/** One text overlay of a photo: its words, colour, font (an asset path, "" for the default), place and turn. */
public class TextState {
    public String text;
    public int color;
    public String fontStyle = "";
    public FrameLayout.LayoutParams params;
    public float rotation;
}
