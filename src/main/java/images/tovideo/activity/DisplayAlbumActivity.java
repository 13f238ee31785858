/*
 * Lets the user pick images from one album, chosen by the "bucketid" extra, across two pager tabs:
 * an orientation-filtered tab and "ALL". Selection state lives in the shared AppUtils.packItems
 * list. Back and the done button call saveSelection, which records the album's selected count and
 * returns RESULT_OK. The save button shows a progress dialog and runs SelectedImagesTask. That
 * task inserts each selected image of every pack into MediaDatabase and AppUtils.templateItems. If
 * any were found, SortAlbumTask orders templateItems and restarts AlbumListActivity in a fresh
 * task, passing "instaidx" through. saveAllowed blocks repeat saves while this chain runs.
 */
package images.tovideo.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import images.tovideo.album.MixedPagerAdapter;
import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import top.images.tovideo.database.MediaDatabase;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import top.app.moviemaker.weddingvideomaker.R;

public class DisplayAlbumActivity extends android.support.v7.app.AppCompatActivity
{
    /**
     * Index into AppUtils.packItems, taken from the "bucketid" extra (0 when absent) and used by
     * saveSelection, onResume and the pager adapter.
     */
    int albumIndex;
    View.OnClickListener backListener;
    ImageButton backButton;
    Context context;
    ImageLoader imageLoader;
    View.OnClickListener firstTabListener;
    TextView firstTabView;
    View firstUnderline;
    int pageCount;
    MixedPagerAdapter pagerAdapter;
    ProgressDialog progressDialog;
    View.OnClickListener saveListener;
    ImageButton saveButton;
    /**
     * Cleared when a save task starts, and set back to true only when that save finds nothing
     * selected.
     */
    Boolean saveAllowed;
    View.OnClickListener secondTabListener;
    TextView secondTabView;
    View secondUnderline;
    /**
     * Read from "instaidx" in onCreate and passed on unchanged to AlbumListActivity by
     * SortAlbumTask.
     */
    int instaIndex;
    /**
     * Static so updateTitle can be called without an instance. It holds the view of the activity
     * that last ran initViews, and updateTitle must not run before that.
     */
    static TextView titleView;
    LinearLayout rootLayout;
    ViewPager viewPager;
    
    public DisplayAlbumActivity() {
        // Two pages, matching the two tabs; onPageSelected highlights only positions 0 and 1.
        this.pageCount = 2;
        this.instaIndex = 0;
        this.saveAllowed = true;
        // Despite the field name, the back button gets DoneClickListener, which saves the
        // selection rather than cancelling.
        this.backListener = new DoneClickListener();
        this.firstTabListener = new FirstTabClickListener();
        this.saveListener = new SaveClickListener();
        this.secondTabListener = new SecondTabClickListener();
        this.progressDialog = null;
    }
    
    /**
     * Reads AppUtils.counter at call time, so a counter of 3 shows "Photos (3)".
     */
    public static void updateTitle() {
        DisplayAlbumActivity.titleView.setText("Photos (" + AppUtils.counter + ")");
    }
    
    private void initViews() {
        (DisplayAlbumActivity.titleView = (TextView)this.findViewById(R.id.toolbar_title)).setText("Photos (" + AppUtils.counter + ")");
        (this.backButton = (ImageButton)this.findViewById(R.id.ivBtnBack)).setOnClickListener(this.backListener);
        (this.saveButton = (ImageButton)this.findViewById(R.id.ivBtnNextforsave)).setOnClickListener(this.saveListener);
        (this.firstTabView = (TextView)this.findViewById(R.id.tvTabFirst)).setOnClickListener(this.firstTabListener);
        (this.secondTabView = (TextView)this.findViewById(R.id.tvTabSecond)).setOnClickListener(this.secondTabListener);
        // The underlines sit below the two tabs and are toggled together with the tab text colors.
        this.firstUnderline = this.findViewById(R.id.vFirstUnderline);
        this.secondUnderline = this.findViewById(R.id.vSecondUnderline);
    }
    
    @SuppressLint({ "WrongConstant" })
    private void resetTabColors() {
        this.firstTabView.setTextColor(this.getResources().getColor(R.color.gray_dark));
        this.firstUnderline.setVisibility(View.INVISIBLE);
        this.secondTabView.setTextColor(this.getResources().getColor(R.color.gray_dark));
        this.secondUnderline.setVisibility(View.INVISIBLE);
    }
    
    private void setupViewPager() {
        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        // The adapter receives the image loader built in onCreate and the same album index, so
        // both pages draw from one pack.
        this.pagerAdapter = new MixedPagerAdapter(this.getSupportFragmentManager(), this.pageCount, this, this.imageLoader, this.albumIndex);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
        this.viewPager.setOnPageChangeListener(new PageChangeListener());
    }
    
    /**
     * Both back paths land here. It keeps the selection instead of discarding it, stores the
     * album's selected count, and finishes with RESULT_OK.
     */
    private void saveSelection() {
        // Moves the flag from 0 to 1; any other stored value is left unchanged.
        if (PreferenceManager.getSelectionFlag() == 0) {
            PreferenceManager.setSelectionFlag(1);
        }
        int selectedCount = 0;
        // Counts images whose selectedIndex is 0 or more, so orders -1, 0 and 5 give a count of
        // 2.
        for (int i = 0; i < AppUtils.packItems.get(this.albumIndex).items.size(); ++i) {
            if (AppUtils.packItems.get(this.albumIndex).items.get(i).selectedIndex >= 0) {
                ++selectedCount;
            }
        }
        // Overwrites the album's stored count with the fresh tally.
        AppUtils.packItems.get(this.albumIndex).selectedCount = selectedCount;
        // onDestroy sets imageLoader to null, so the caches are cleared only while a loader
        // exists.
        if (this.imageLoader != null) {
            this.imageLoader.clearDiskCache();
            this.imageLoader.clearMemoryCache();
        }
        // Reports success to the caller whether or not any image is selected.
        this.setResult(RESULT_OK);
        this.finish();
    }
    
    private void animateRootIn() {
        // The root starts one full screen width to the left, then slides into place over 300 ms
        // after a 300 ms delay.
        this.rootLayout.setTranslationX(-AppUtils.getScreenWidth());
        this.rootLayout.animate().translationX(0.0f).setDuration(300L).setStartDelay(300L);
    }
    
    private void initImageLoader() {
        // Weak memory cache, memory and disk caching, RGB_565 bitmaps (2 bytes per pixel) and a
        // 400 ms fade-in. init is applied to the process-wide ImageLoader singleton.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build()).build();
        (this.imageLoader = ImageLoader.getInstance()).init(config);
    }
    
    @Override
    public void onBackPressed() {
        // System back saves the selection, just like the toolbar back button.
        this.saveSelection();
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_display_album);
        this.context = this;
        final Intent intent = this.getIntent();
        this.albumIndex = intent.getIntExtra("bucketid", 0);
        this.instaIndex = intent.getIntExtra("instaidx", 0);
        this.rootLayout = (LinearLayout)this.findViewById(R.id.llParentView);
        this.animateRootIn();
        this.initViews();
        // Must run before setupViewPager, which passes imageLoader to the adapter.
        this.initImageLoader();
        // Appending "" turns a null orientation into "null", which falls through to the landscape
        // label.
        final String orientation = PreferenceManager.getOrientation() + "";
        String label;
        // Any value other than "square" or "portrait", including "landscape", gets "ONLY
        // LANDSCAPE".
        if (orientation.equals("square")) {
            label = "ONLY SQUARE";
        }
        else if (orientation.equals("portrait")) {
            label = "ONLY PORTRAIT";
        }
        else {
            label = "ONLY LANDSCAPE";
        }
        this.firstTabView.setText(label);
        this.secondTabView.setText("ALL");
        this.setupViewPager();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both caches are cleared and the field is set to null; saveSelection and onResume check
        // for null before using it.
        if (this.imageLoader != null) {
            this.imageLoader.clearDiskCache();
            this.imageLoader.clearMemoryCache();
            this.imageLoader = null;
        }
    }
    
    @Override
    @SuppressLint({ "WrongConstant" })
    protected void onResume() {
        super.onResume();
        try {
            // Reading the name only checks that albumIndex still indexes packItems. If the list was
            // cleared or has shrunk, get() throws and the user is sent back to the album list.
            final String albumName = AppUtils.packItems.get(this.albumIndex).name;
            // Rebuilds the loader whenever the field is null.
            if (this.imageLoader == null) {
                this.initImageLoader();
            }
        }
        catch (Exception ex) {
            final Intent intent = new Intent(this.context, AlbumListActivity.class);
            // NEW_TASK with CLEAR_TASK leaves AlbumListActivity as the only activity in a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.finish();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(final int state) {
        }
        
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }
        
        @Override
        public void onPageSelected(final int position) {
            // Resets both tabs, then highlights the one for the new page. Positions other than 0
            // and 1 return without calling pagerAdapter.notifyDataSetChanged().
            DisplayAlbumActivity.this.resetTabColors();
            switch (position) {
                default: {
                    return;
                }
                case 0: {
                    DisplayAlbumActivity.this.firstTabView.setTextColor(DisplayAlbumActivity.this.getResources().getColor(R.color.white));
                    DisplayAlbumActivity.this.firstUnderline.setVisibility(View.VISIBLE);
                    break;
                }
                case 1: {
                    DisplayAlbumActivity.this.secondTabView.setTextColor(DisplayAlbumActivity.this.getResources().getColor(R.color.white));
                    DisplayAlbumActivity.this.secondUnderline.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Reached only for positions 0 and 1, after the new tab is highlighted.
            DisplayAlbumActivity.this.pagerAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Raw AsyncTask; doInBackground and onPostExecute cast and forward to insertSelected and
     * onSelectionSaved.
     */
    private class SelectedImagesTask extends AsyncTask {
        MediaDatabase database = null;

        protected String insertSelected(Void... params) {
            // Walks every pack, not just albumIndex, so images selected in other albums are saved
            // as well.
            int packCount = AppUtils.packItems.size();
            int packIndex;
            int itemIndex;
            try {
                for (packIndex = 0; packIndex < packCount; packIndex++) {
                    int imageCount = AppUtils.packItems.get(packIndex).items.size();
                    for (itemIndex = 0; itemIndex < imageCount; itemIndex++) {
                        int selectionIndex = AppUtils.packItems.get(packIndex).items.get(itemIndex).selectedIndex;
                        if (selectionIndex >= 0) {
                            MediaItem imageInfo = new MediaItem();
                            // Each inserted item takes the stored counter and advances it, so ids
                            // keep rising across saves: a counter of 7 gives id 7 and stores 8.
                            int id = PreferenceManager.getMediaIdCounter();
                            imageInfo.id = id;
                            PreferenceManager.setMediaIdCounter(id + 1);
                            // folderId comes from the image's own index field, and path from its
                            // URI as a string.
                            imageInfo.folderId = AppUtils.packItems.get(packIndex).items.get(itemIndex).index;
                            imageInfo.path = AppUtils.packItems.get(packIndex).items.get(itemIndex).uri.toString();
                            // New items start with position -1 and not processed or edited.
                            // selectionIndex carries over so that SortAlbumTask can restore tap
                            // order.
                            imageInfo.position = -1;
                            imageInfo.fromFacebook = false;
                            imageInfo.selectionIndex = selectionIndex;
                            imageInfo.selected = false;
                            // Each item goes to the database and to templateItems in the same
                            // pack-then-image order; SortAlbumTask reorders the list afterwards.
                            database.addMedia(imageInfo);
                            AppUtils.templateItems.add(imageInfo);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {

            }
            // onSelectionSaved does not read this result.
            return null;
        }
        
        protected void onSelectionSaved(final String result) {
            // The database is closed either way. The pack and path lists are cleared only when
            // templateItems holds something. Otherwise the picker stays open with its selection intact.
            if (AppUtils.templateItems.size() > 0) {
                // Runs only after the selected images have been copied into templateItems.
                if (AppUtils.packItems.size() > 0) {
                    AppUtils.packItems.clear();
                }
                if (AppUtils.pathList.size() > 0) {
                    AppUtils.pathList.clear();
                }
                if (this.database != null) {
                    this.database.close();
                }
                // The progress dialog stays up; SortAlbumTask dismisses it when sorting ends.
                new SortAlbumTask().execute(new Void[0]);
            }
            else {
                if (this.database != null) {
                    this.database.close();
                }
                if (DisplayAlbumActivity.this.progressDialog != null && DisplayAlbumActivity.this.progressDialog.isShowing()) {
                    DisplayAlbumActivity.this.progressDialog.dismiss();
                }
                // allow another save attempt once images have been selected
                DisplayAlbumActivity.this.saveAllowed = true;
                Toast.makeText(DisplayAlbumActivity.this.context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            }
        }
        
        @Override
        protected Object doInBackground(final Object[] array) {
            return this.insertSelected((Void[])array);
        }
        
        @Override
        protected void onPostExecute(final Object result) {
            this.onSelectionSaved((String)result);
        }
        
        @Override
        protected void onPreExecute() {
            try {
                // Runs on the UI thread before doInBackground. If open throws, the exception is
                // printed and the task goes on.
                this.database = new MediaDatabase(DisplayAlbumActivity.this.context);
                this.database.open();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Sorts AppUtils.templateItems by getSortKey() in ascending order, then opens AlbumListActivity
     * with the saved instaidx.
     */
    class SortAlbumTask extends AsyncTask
    {
        class ImageIndexComparator implements Comparator
        {
            public int compareMedia(final MediaItem first, final MediaItem second) {
                // Boxes the first key and compares ascending: keys 5 and 2 return a positive
                // value, so 2 sorts first. Collections.sort is stable, so equal keys keep
                // insertion order.
                return Integer.valueOf(first.getSortKey()).compareTo(second.getSortKey());
            }
            
            @Override
            public int compare(final Object o1, final Object o2) {
                return this.compareMedia((MediaItem)o1, (MediaItem)o2);
            }
        }
        
        protected String sortMedia(final Void... array) {
            // Sorts the shared list in place on the background thread.
            Collections.sort(AppUtils.templateItems, new ImageIndexComparator());
            return null;
        }
        
        protected void onSortComplete(final String result) {
            super.onPostExecute(result);
            if (DisplayAlbumActivity.this.progressDialog != null && DisplayAlbumActivity.this.progressDialog.isShowing()) {
                DisplayAlbumActivity.this.progressDialog.dismiss();
            }
            final Intent intent = new Intent(DisplayAlbumActivity.this, AlbumListActivity.class);
            intent.putExtra("instaidx", DisplayAlbumActivity.this.instaIndex);
            // Replaces the task, so this activity and anything beneath it is removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            DisplayAlbumActivity.this.startActivity(intent);
            DisplayAlbumActivity.this.finish();
        }
        
        @Override
        protected Object doInBackground(final Object[] array) {
            return this.sortMedia((Void[])array);
        }
        
        @Override
        protected void onPostExecute(final Object result) {
            this.onSortComplete((String)result);
        }
    }
    
    class SecondTabClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            DisplayAlbumActivity.this.resetTabColors();
            DisplayAlbumActivity.this.secondTabView.setTextColor(DisplayAlbumActivity.this.getResources().getColor(R.color.white));
            DisplayAlbumActivity.this.secondUnderline.setVisibility(View.VISIBLE);
            // Highlighting here gives immediate feedback. A page change also fires onPageSelected,
            // which repeats it and notifies the adapter.
            DisplayAlbumActivity.this.viewPager.setCurrentItem(1);
        }
    }
    
    class FirstTabClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            DisplayAlbumActivity.this.resetTabColors();
            DisplayAlbumActivity.this.firstTabView.setTextColor(DisplayAlbumActivity.this.getResources().getColor(R.color.white));
            DisplayAlbumActivity.this.firstUnderline.setVisibility(View.VISIBLE);
            // Mirrors SecondTabClickListener for page 0.
            DisplayAlbumActivity.this.viewPager.setCurrentItem(0);
        }
    }
    
    class SaveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            // While a save is running this check ignores further taps. saveAllowed becomes true
            // again only if that save finds no selected image.
            if (DisplayAlbumActivity.this.saveAllowed) {
                (DisplayAlbumActivity.this.progressDialog = new ProgressDialog(DisplayAlbumActivity.this.context, R.style.AppDialogTheme)).setMessage("Preparing...");
                // Not cancelable, so the dialog cannot be dismissed while the tasks run.
                DisplayAlbumActivity.this.progressDialog.setCancelable(false);
                DisplayAlbumActivity.this.progressDialog.show();
                new SelectedImagesTask().execute(new Void[0]);
                DisplayAlbumActivity.this.saveAllowed = false;
            }
        }
    }
    
    class DoneClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            // Keeps the selection and finishes with RESULT_OK, the same path as system back.
            DisplayAlbumActivity.this.saveSelection();
        }
    }
}
