package images.tovideo.theme;

import java.util.Arrays;
import java.util.List;

import images.tovideo.transition.TransitionMasks.OverlayFrame;
import top.app.moviemaker.weddingvideomaker.R;

/**
 * Transition themes: each one is a cycle of masks used for the slide pairs in turn.
 */
public enum ThemeType {
    Mixed(R.drawable.transition_mixed, OverlayFrame.values()),
    Fade(R.drawable.transition_fade, OverlayFrame.FADE),
    Wipe(R.drawable.transition_wipe, OverlayFrame.WIPE_RIGHT, OverlayFrame.WIPE_DOWN),
    Circle(R.drawable.transition_circle, OverlayFrame.CIRCLE),
    Diagonal(R.drawable.transition_diagonal, OverlayFrame.DIAGONAL);

    /** The theme drawn with until one is picked. */
    public static final ThemeType DEFAULT = Mixed;

    private final int drawableId;
    private final List<OverlayFrame> frames;

    ThemeType(int drawableId, OverlayFrame... frames) {
        this.drawableId = drawableId;
        this.frames = Arrays.asList(frames);
    }

    public int getDrawableId() {
        return drawableId;
    }

    public List<OverlayFrame> getFrames() {
        return frames;
    }
}
