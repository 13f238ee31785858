/*
 * Shows a one-page music picker under a toolbar. onCreate keeps the screen on and forces landscape
 * when the stored orientation says so. It then builds the toolbar and views and hands the "mindex"
 * intent extra to TabPagerAdapter. A nonzero extra adds a search menu. Tapping its item styles the
 * SearchView, and each change to the query text goes out as a local broadcast with action
 * "searchmusic" and the text under "message". Leaving through the toolbar back button or system
 * back finishes with RESULT_CANCELED.
 */
package images.tovideo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import images.tovideo.album.TabPagerAdapter;
import images.tovideo.utils.PreferenceManager;

import top.app.moviemaker.weddingvideomaker.R;

public class AudioSelectActivity extends AppCompatActivity
{
    ImageButton backButton;
    View.OnClickListener backListener;
    Context context;
    int pageCount;
    ImageButton nextButton;
    TabPagerAdapter pagerAdapter;
    Toolbar toolbar;
    TextView titleView;
    ViewPager viewPager;
    
    public AudioSelectActivity() {
        // One page: the count passed to TabPagerAdapter.
        this.pageCount = 1;
        // Built in the constructor, before any view exists. initViews attaches it to the back
        // button once the layout is set.
        this.backListener = new AudioSelectActivity.BackClickListener();
    }
    
    /**
     * musicSource reaches TabPagerAdapter unchanged, and the pager always opens on its first page.
     */
    private void setupViewPager(final int musicSource) {
        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), this.pageCount, this.context, musicSource);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
    }
    
    private void initViews() {
        (this.titleView = (TextView)this.findViewById(R.id.toolbar_title)).setText("SELECT MUSIC");
        this.backButton = (ImageButton)this.findViewById(R.id.ivBtnBack);
        this.nextButton = (ImageButton)this.findViewById(R.id.ivBtnNextforsave);
        // The next button is hidden, so the toolbar offers only back and, when the menu is
        // inflated, search.
        this.nextButton.setVisibility(View.GONE);
        this.backButton.setOnClickListener(this.backListener);
    }
    
    @Override
    public void onBackPressed() {
        // BackClickListener also routes here, so every exit reports a cancel to the caller.
        this.setResult(RESULT_CANCELED);
        this.finish();
    }
    
    @Override
    @SuppressLint({ "WrongConstant" })
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only the exact string "landscape" forces landscape; any other value keeps the default
        // orientation. equals is called on the returned value, so it must not be null.
        if (PreferenceManager.getOrientation().equals("landscape")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        this.setContentView(R.layout.activity_music_list);
        this.context = this;
        (this.toolbar = (Toolbar)this.findViewById(R.id.toolbar)).setOnMenuItemClickListener(new ToolbarMenuListener());
        // Must follow setContentView, because initViews looks up views in the inflated layout.
        this.initViews();
        // A missing "mindex" extra reads as 0, which leaves the toolbar without a search menu.
        final int musicSource = this.getIntent().getIntExtra("mindex", 0);
        // inflateMenu adds items to the existing menu, so the menu is cleared first to leave only
        // the select_music items. With 0, the menu is just cleared.
        if (musicSource != 0) {
            if (this.toolbar.getMenu() != null) {
                this.toolbar.getMenu().clear();
            }
            this.toolbar.inflateMenu(R.menu.select_music);
        }
        else if (this.toolbar.getMenu() != null) {
            this.toolbar.getMenu().clear();
        }
        this.setupViewPager(musicSource);
    }
    
    @Override
    protected void onDestroy() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
    
    class BackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            AudioSelectActivity.this.onBackPressed();
        }
    }
    
    class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_search: {
                    // The action view is fetched and restyled on every tap of the search item, and
                    // each tap replaces the query listener with a new one.
                    final SearchView searchView = (SearchView)MenuItemCompat.getActionView(AudioSelectActivity.this.toolbar.getMenu().findItem(R.id.action_search));
                    final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
                    searchAutoComplete.setHintTextColor(Color.WHITE);
                    searchAutoComplete.setTextColor(Color.WHITE);
                    searchView.findViewById(R.id.search_plate).setBackgroundColor(AudioSelectActivity.this.getResources().getColor(R.color.primary_color));
                    searchView.setQueryHint("Search Music");
                    searchView.setOnQueryTextListener(new SearchQueryListener());
                    break;
                }
            }
            return true;
        }
        
        class SearchQueryListener implements SearchView.OnQueryTextListener
        {
            @Override
            public boolean onQueryTextChange(final String newText) {
                final Intent intent = new Intent("searchmusic");
                // Concatenating with "" makes a null argument the text "null"; a query of "rock"
                // stays "rock".
                intent.putExtra("message", "" + newText);
                LocalBroadcastManager.getInstance(AudioSelectActivity.this.context).sendBroadcast(intent);
                // Returning false leaves the SearchView's own handling in place.
                return false;
            }
            
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Submitting sends nothing; every keystroke has already been broadcast by
                // onQueryTextChange.
                return false;
            }
        }
    }
}
