package top.images.editpack;

import android.graphics.Path;

/** One freehand stroke: its path in canvas pixels, colour and width. */
public class PathSpec {
    public Path path;
    public int color;
    public float width;

    public PathSpec(Path path, int color, float width) {
        this.path = path;
        this.color = color;
        this.width = width;
    }
}
