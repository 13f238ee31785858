// Stand-in for animoto's DraggableGridView (top.animoto.android.views; not served): lays its children out as a grid
// of three square columns; a long press picks a child up, it follows the finger, and letting go over another slot
// moves it there (the children between shift by one) and reports onRearrange(oldIndex, newIndex).
package top.animoto.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class DraggableGridView extends ViewGroup {
    private static final int COLUMNS = 3;

    private OnRearrangeListener onRearrangeListener;
    private int dragged = -1;
    private float downX;
    private float downY;
    private final int touchSlop;
    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            dragged = slotAt(downX, downY);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            invalidate();
        }
    };

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRearrangeListener(OnRearrangeListener onRearrangeListener) {
        this.onRearrangeListener = onRearrangeListener;
    }

    private int cellSize() {
        return getWidth() / COLUMNS;
    }

    private int slotAt(float x, float y) {
        int size = cellSize();
        int column = Math.max(0, Math.min(COLUMNS - 1, (int) x / size));
        int row = Math.max(0, (int) y / size);
        return row * COLUMNS + column;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int size = width / COLUMNS;
        int childSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        setMeasuredDimension(width, resolveSize(rows * size, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = cellSize();
        for (int i = 0; i < getChildCount(); i++) {
            if (i != dragged) {
                int left = i % COLUMNS * size;
                int top = i / COLUMNS * size;
                getChildAt(i).layout(left, top, left + size, top + size);
            }
        }
    }

    // The dragged child is drawn last, above the others.
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (dragged == -1) {
            return i;
        }
        if (i == childCount - 1) {
            return dragged;
        }
        return i < dragged ? i : i + 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        return true;
    }

    private boolean handleTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                removeCallbacks(startDrag);
                if (slotAt(x, y) < getChildCount()) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != -1) {
                    int half = cellSize() / 2;
                    getChildAt(dragged).layout((int) x - half, (int) y - half, (int) x + half, (int) y + half);
                } else if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    removeCallbacks(startDrag);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                if (dragged != -1) {
                    int from = dragged;
                    dragged = -1;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        drop(from, Math.min(slotAt(x, y), getChildCount() - 1));
                    }
                    requestLayout();
                    invalidate();
                    return true;
                }
                break;
        }
        return dragged != -1;
    }

    private void drop(int from, int to) {
        if (from == to) {
            return;
        }
        View child = getChildAt(from);
        removeViewAt(from);
        addView(child, to);
        if (onRearrangeListener != null) {
            onRearrangeListener.onRearrange(from, to);
        }
    }
}
