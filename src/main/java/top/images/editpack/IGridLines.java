/*
 * Draws two vertical and two horizontal translucent lines that split the view, or its overlap with
 * the bounds set last, into thirds.
 */
package top.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Rule-of-thirds lines over the photo canvas, inside the given bounds. */
public class IGridLines extends View {
    final Paint paint = new Paint();
    RectF bounds;

    public IGridLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(96, 255, 255, 255));
        paint.setStrokeWidth(2f);
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = new RectF(0, 0, getWidth(), getHeight());
        // intersect shrinks area to the overlap; with no overlap nothing is drawn, and null bounds
        // use the whole view.
        if (bounds != null && !area.intersect(bounds)) {
            return;
        }
        for (int i = 1; i < 3; i++) {
            // For an area from 0 to 300 wide, i = 1 and 2 give x = 100 and x = 200.
            float x = area.left + area.width() * i / 3, y = area.top + area.height() * i / 3;
            canvas.drawLine(x, area.top, x, area.bottom, paint);
            canvas.drawLine(area.left, y, area.right, y, paint);
        }
    }
}
