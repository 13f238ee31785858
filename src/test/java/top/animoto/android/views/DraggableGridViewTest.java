/*
 * Robolectric tests of DraggableGridView drag-and-drop with five plain child views in a
 * 300-pixel-wide activity. A listener records every oldIndex/newIndex pair the grid reports.
 * Touches go through dispatchTouchEvent, and advancing the looper clock one second lets the
 * long-press fire. Each test then checks the reported indices, the child order and the children's
 * positions.
 */
package top.animoto.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DraggableGridViewTest {
    private DraggableGridView grid;
    private final View[] children = new View[5];
    private final List<int[]> reported = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new DraggableGridView(activity, Robolectric.buildAttributeSet().build());
        for (int i = 0; i < children.length; i++) {
            children[i] = new View(activity);
            grid.addView(children[i]);
        }
        grid.setOnRearrangeListener(new OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                reported.add(new int[] {oldIndex, newIndex});
            }
        });
        // The first test expects 100-pixel cells at this width, three to a row, so child 4 starts
        // at (100, 100).
        activity.setContentView(grid, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idling runs the layout pass so child positions are set before any touch.
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void longPressDragMovesTheChildToTheDropSlotAndReportsTheIndices() {
        assertEquals(100, children[4].getLeft());
        assertEquals(100, children[4].getTop());

        // The down at (50, 50) falls in cell 0; one second of looper time passes the long-press
        // delay and starts the drag.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drag passes through cell 1 and ends in cell 2 (x 200..300). Dropping there moves
        // child 0 to index 2 and shifts children 1 and 2 left, reported as (0, 2).
        touch(MotionEvent.ACTION_MOVE, 150, 60);
        touch(MotionEvent.ACTION_MOVE, 250, 60);
        touch(MotionEvent.ACTION_UP, 250, 60);
        ShadowLooper.idleMainLooper();

        assertEquals(1, reported.size());
        assertEquals(0, reported.get(0)[0]);
        assertEquals(2, reported.get(0)[1]);
        View[] expected = {children[1], children[2], children[0], children[3], children[4]};
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], grid.getChildAt(i));
        }
        // After the drop, child 0 sits in the third cell at left 200 and child 1 moves into the
        // first at left 0.
        assertEquals(200, children[0].getLeft());
        assertEquals(0, children[1].getLeft());
    }

    @Test
    public void dropBelowTheLastChildPutsItLast() {
        // The down at (150, 50) picks child 1. The drop at (250, 250) lands in the third row, past
        // index 4, so the child goes last, reported as (1, 4).
        touch(MotionEvent.ACTION_DOWN, 150, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_MOVE, 250, 250);
        touch(MotionEvent.ACTION_UP, 250, 250);

        assertEquals(1, reported.size());
        assertEquals(1, reported.get(0)[0]);
        assertEquals(4, reported.get(0)[1]);
        assertSame(children[1], grid.getChildAt(4));
    }

    @Test
    public void moveBeforeTheLongPressDragsNothing() {
        // The move comes before the long-press delay has passed, so nothing is dragged, nothing is
        // reported and the order stays as added.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 250, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 250, 60);

        assertEquals(0, reported.size());
        assertSame(children[0], grid.getChildAt(0));
    }
}
