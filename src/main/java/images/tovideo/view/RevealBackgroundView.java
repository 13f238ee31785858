/*
 * Draws a reveal in three states: nothing before it starts, then a filled circle around a start
 * point, then a full rectangle. startFromLocation runs an animator that grows the circle, and
 * showRevealed jumps straight to the final fill. Every state change repaints and notifies the
 * listener, which hears REVEALING synchronously before the animator starts.
 */
package images.tovideo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A background that fills itself as a circle growing from a point; the listener hears
 * STATE_REVEALING when it starts and STATE_REVEALED (2) when the view is full.
 */
public class RevealBackgroundView extends View {
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_REVEALING = 1;
    public static final int STATE_REVEALED = 2;

    public interface OnStateChangeListener {
        void onStateChanged(int state);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnStateChangeListener onStateChangeListener;
    private int state = STATE_NOT_STARTED;
    private int startX;
    private int startY;
    /**
     * The animator writes this on each frame and onDraw reads it. It only matters while the state
     * is revealing.
     */
    private float radius;

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setFillPaintColor(int color) {
        fillPaint.setColor(color);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    public void startFromLocation(int[] location) {
        // onDraw uses these values directly as the circle centre, so the location must be in this
        // view's own coordinates.
        startX = location[0];
        startY = location[1];
        changeState(STATE_REVEALING);
        // The circle grows to twice the diagonal, so it covers the view from any start point, even
        // a corner, before the end. If this runs before layout, width and height are 0, so the
        // target radius is 0 and the circle stays empty until the end switches to the full fill.
        ValueAnimator animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()) * 2);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                changeState(STATE_REVEALED);
            }
        });
        animator.start();
    }

    public void showRevealed() {
        changeState(STATE_REVEALED);
    }

    private void changeState(int newState) {
        state = newState;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChanged(newState);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once revealed, a rectangle replaces the circle, so the view stays full whatever the last
        // radius was.
        if (state == STATE_REVEALED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_REVEALING) {
            canvas.drawCircle(startX, startY, radius, fillPaint);
        }
    }
}
