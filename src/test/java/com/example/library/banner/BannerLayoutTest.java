/*
 * Checks with Robolectric that a BannerLayout holding three items, each exactly the size of the
 * banner, starts on item 0, and that scrollToNext moves to items 1 and 2 and then wraps back to 0.
 */
package com.example.library.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerLayoutTest {

    @Test
    public void aStepsToTheNextItemAndFromTheLastBackToTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerLayout banner = new BannerLayout(activity, Robolectric.buildAttributeSet().build());
        banner.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                // Items match the 300 by 200 banner, so exactly one item is completely visible at
                // a time.
                item.setLayoutParams(new RecyclerView.LayoutParams(300, 200));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(banner, new ViewGroup.LayoutParams(300, 200));
        // Runs pending main-thread work so the first layout happens before the position is read.
        ShadowLooper.idleMainLooper();
        // Assumes the banner's first child is a RecyclerView laid out by a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) ((RecyclerView) banner.getChildAt(0)).getLayoutManager();
        assertEquals(0, layoutManager.findFirstCompletelyVisibleItemPosition());

        int[] expected = {1, 2, 0};
        for (int position : expected) {
            banner.scrollToNext();
            // Two seconds of looper time let the scroll settle before the visible item is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(position, layoutManager.findFirstCompletelyVisibleItemPosition());
        }
    }
}
