/*
 * Keeps a list of strokes and repaints them over whatever lies beneath. While viewState is 1, each
 * touch gesture adds one PathSpec at ACTION_DOWN and then grows its Path in place on each move, so
 * the stroke shows while it is drawn; undo drops the newest stroke. setPathArr appends to the
 * list, so clearPaths must come first to replace the strokes of another photo, and getPathArr
 * hands out a new list that shares the same PathSpec objects.
 */
package top.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;

import java.util.ArrayList;

/**
 * A transparent layer of freehand strokes over the photo. State 0 only shows the strokes, state 1 also
 * records the finger's strokes in the current colour and width.
 */
public class DrawView extends View {
    final ArrayList<PathSpec> paths = new ArrayList<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int viewState = 0;
    int color = Color.RED;
    float strokeWidth = 12f;
    Path currentPath;

    public DrawView(Context context, int mode, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setViewState(int state) {
        viewState = state;
    }

    public void clearPaths() {
        paths.clear();
        invalidate();
    }

    public void setPathArr(ArrayList<PathSpec> pathArr) {
        if (pathArr != null) {
            paths.addAll(pathArr);
        }
        invalidate();
    }

    public ArrayList<PathSpec> getPathArr() {
        return new ArrayList<>(paths);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (PathSpec spec : paths) {
            // One Paint serves every stroke, so its colour and width are reset for each stroke
            // before drawing.
            paint.setColor(spec.color);
            paint.setStrokeWidth(spec.width);
            canvas.drawPath(spec.path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture, so this view gets no more of its events and no
        // stroke can start while it only shows strokes.
        if (viewState != 1) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(event.getX(), event.getY());
                // Colour and width are copied at touch-down, so changing them mid-stroke only
                // affects the next stroke.
                paths.add(new PathSpec(currentPath, color, strokeWidth));
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.lineTo(event.getX(), event.getY());
                }
                break;
            default:
                // UP, CANCEL and a second finger's POINTER_DOWN all end the stroke; later moves
                // are ignored until the next DOWN.
                currentPath = null;
        }
        invalidate();
        return true;
    }
}
