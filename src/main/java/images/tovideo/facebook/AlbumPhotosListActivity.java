/*
 * Shows the photos of one album from the shared AppUtils.facebookItems list in a three-column
 * grid, and hands every selected item on to SelectImageActivity. The album is picked by the
 * "position" intent extra; back and the back button write this album's selected count into the
 * shared list and finish. Next shows a progress dialog and starts a chain of two AsyncTasks. The
 * collect task turns every selected pack, Facebook and clip entry into a MediaItem, stores it in
 * MediaDatabase and appends it to AppUtils.templateItems. The sort task then orders that list and
 * starts SelectImageActivity.
 */
package images.tovideo.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import images.tovideo.activity.SelectImageActivity;
import images.tovideo.data.MediaItem;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import top.images.tovideo.database.MediaDatabase;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import top.app.moviemaker.weddingvideomaker.R;

public class AlbumPhotosListActivity extends Activity
{
    /**
     * Both listeners are created when the field is initialised, so they exist before bindButtons
     * attaches them.
     */
    View.OnClickListener           backListener   = new AlbumPhotosBackListener();
    View.OnClickListener           nextListener   = new AlbumPhotosNextListener();
    private Context                context;
    private PhotoListAdapter       adapter;
    private Toolbar                toolbar;
    private RecyclerView           recyclerView;
    private ProgressDialog         progressDialog = null;

    /**
     * Static so the static updateTitle can reach it; it stays null until bindButtons runs.
     */
    static TextView titleView;
    ImageButton backButton;
    ImageButton nextButton;

    /**
     * instaIndex is only carried through to SelectImageActivity; position indexes
     * AppUtils.facebookItems; photoCount is the album size read once in onCreate.
     */
    int instaIndex = 0;
    int position = 0;
    int photoCount = 0;

    private ImageLoader imageLoader;

    /**
     * Reads the shared AppUtils.counter, so for 4 the title reads "Photos (4)". titleView must
     * already be bound by bindButtons.
     */
    public static void updateTitle(){
        String text = "Photos (" + AppUtils.counter + ")";
        titleView.setText(text);
    }

    private void bindButtons(){
        // Bound before updateTitle, which writes to this view.
        titleView = (TextView)findViewById(R.id.toolbar_title);

        updateTitle();

        backButton = (ImageButton)findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);

        nextButton = (ImageButton)findViewById(R.id.ivBtnNextforsave);
        nextButton.setOnClickListener(nextListener);
    }

    private void setupRecycler(){
        recyclerView = (RecyclerView)findViewById(R.id.rvAlbumList);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // Needs both imageLoader and position, so onCreate must run setupImageLoader and read the
        // intent extras first.
        adapter = new PhotoListAdapter(context, imageLoader, position);
        recyclerView.setAdapter(adapter);
    }

    private void setupImageLoader(){
        // Bitmaps are cached in memory and on disk, decoded as RGB_565 and faded in over 400 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build()).build();

        // getInstance returns the library's shared loader, so this configuration applies to that
        // one instance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * A photo counts as selected when its selectionIndex is 0 or more. For indices 2, -1 and 0,
     * selectedCount becomes 2.
     */
    @Override
    public void onBackPressed()
    {
        int selectedCount = 0;
        // Loops up to the photoCount read in onCreate, not the list's current size.
        for (int i = 0; i < photoCount; i++){
            if (AppUtils.facebookItems.get(position).photos.get(i).selectionIndex >=0){
                selectedCount++;
            }
        }

        AppUtils.facebookItems.get(position).selectedCount = selectedCount;

        // Calls finish directly instead of super.onBackPressed.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_album_list);
        setupImageLoader();

        // Both extras default to 0 when missing, so album 0 is shown then.
        intent = getIntent();
        position = intent.getIntExtra("position", 0);
        instaIndex = intent.getIntExtra("instaidx", 0);

        // position must be a valid index here, or get throws before any view is set up.
        photoCount = AppUtils.facebookItems.get(position).photos.size();

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        bindButtons();
        setupRecycler();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the caches of the shared loader, not just the images this screen used.
        if (imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
    }

    /**
     * Sends the toolbar back button through the same counting path as the system back key.
     */
    class AlbumPhotosBackListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    }

    class AlbumPhotosNextListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The dialog cannot be cancelled. It is dismissed either in openSelectImage or when
            // onCollected finds nothing to send on.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new AlbumPhotosCollectTask().execute(new Void[0]);
        }
    }

    /**
     * The second step of the Next chain, started only from onCollected once there is at least one
     * template item.
     */
    class AlbumPhotosSortTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return sortMedia((Void[]) params);
        }

        protected String sortMedia(Void... params)
        {
            // Sorts the shared list in place on the worker thread. The result is always null.
            Collections.sort(AppUtils.templateItems, new AlbumPhotosIndexComparator());

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            openSelectImage((String) result);
        }

        protected void openSelectImage(String result)
        {
            // Runs on the UI thread after the sort has finished.
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            Intent intent = new Intent(AlbumPhotosListActivity.this, SelectImageActivity.class);
            intent.putExtra("instaidx", instaIndex);
            // With CLEAR_TOP, if a SelectImageActivity is already in the task, the activities
            // above it are closed and that one receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AlbumPhotosListActivity.this.startActivity(intent);
        }

        class AlbumPhotosIndexComparator implements Comparator {
            @Override
            public int compare(Object first, Object second) {
                return compareItems((MediaItem) first, (MediaItem) second);
            }

            /**
             * Ascending by sort key: keys 3, 1, 2 come out as 1, 2, 3. Collections.sort is stable,
             * so equal keys keep the order they were collected in.
             */
            public int compareItems(MediaItem item1, MediaItem item2){
                return Integer.valueOf(item1.getSortKey()).compareTo(Integer.valueOf(item2.getSortKey()));
            }
        }
    }

    private class AlbumPhotosCollectTask extends AsyncTask {
        MediaDatabase database = null;
        @Override
        protected Object doInBackground(Object[] params) {
            return collectSelectedMedia((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCollected((String) result);
        }

        /**
         * Runs on the UI thread before doInBackground. On IOException the stack trace is printed
         * and execution goes on.
         */
        @Override
        protected void onPreExecute() {
            try {
                database = new MediaDatabase(getApplicationContext());
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }

        /**
         * Makes three passes over the shared lists, in order: pack items, Facebook photos, clip
         * items. A value of 0 or more marks an entry as selected and becomes the MediaItem's
         * selectionIndex. Always returns null.
         */
        protected String collectSelectedMedia(Void... params){
            MediaItem item;

            int count = AppUtils.packItems.size();
            for (int i = 0; i < count; i++){
                int subCount = AppUtils.packItems.get(i).items.size();
                for (int j = 0; j < subCount; j++){
                    int selectIdx = AppUtils.packItems.get(i).items.get(j).selectedIndex;
                    if (selectIdx >= 0){
                        item = new MediaItem();
                        // Take the next media id and store its successor
                        item.id = PreferenceManager.getNextMediaId();
                        PreferenceManager.setNextMediaId(item.id + 1);
                        // Pack entries keep their own index as folderId and their uri as path, and
                        // are marked as not from Facebook.
                        item.folderId = AppUtils.packItems.get(i).items.get(j).index;
                        item.path = AppUtils.packItems.get(i).items.get(j).uri.toString();
                        item.mediaIndex = -1;
                        item.fromFacebook = false;
                        item.selectionIndex = selectIdx;
                        item.selected = false;
                        database.addMedia(item);
                        AppUtils.templateItems.add(item);
                    }
                }
            }

            // Facebook photos use folderId -1 and the photo's sourceUrl as path.
            count = AppUtils.facebookItems.size();
            for (int i = 0; i < count; i++){
                int subCount = AppUtils.facebookItems.get(i).photos.size();
                for (int j = 0; j < subCount; j++){
                    int selectIdx = AppUtils.facebookItems.get(i).photos.get(j).selectionIndex;
                    if (selectIdx >= 0){
                        item = new MediaItem();
                        // Each item takes the stored next id and saves id + 1. Starting at 10,
                        // three items get 10, 11 and 12, and 13 is stored.
                        item.id = PreferenceManager.getNextMediaId();
                        PreferenceManager.setNextMediaId(item.id + 1);
                        item.folderId = -1;
                        item.path = AppUtils.facebookItems.get(i).photos.get(j).sourceUrl;
                        item.mediaIndex = -1;
                        item.fromFacebook = true;
                        item.selectionIndex = selectIdx;
                        item.selected = false;
                        // The selection is reset here, and each album's selectedCount is set to 0
                        // below, so these choices do not carry into the next round.
                        AppUtils.facebookItems.get(i).photos.get(j).selectionIndex = -1;
                        database.addMedia(item);
                        AppUtils.templateItems.add(item);
                    }
                }
                AppUtils.facebookItems.get(i).selectedCount = 0;
            }

            count = AppUtils.clipItems.size();
            for (int i = 0; i < count; i++){
                // A clip's position doubles as its selection index. It is reset to -1 once the
                // clip is collected.
                int selectIdx = AppUtils.clipItems.get(i).position;
                if (selectIdx >= 0){
                    item = new MediaItem();
                    item.id = PreferenceManager.getNextMediaId();
                    PreferenceManager.setNextMediaId(item.id + 1);
                    item.folderId = -1;
                    item.path = AppUtils.clipItems.get(i).sourceUrl;
                    item.mediaIndex = -1;
                    // Clip entries are flagged the same way as Facebook photos.
                    item.fromFacebook = true;
                    item.selectionIndex = selectIdx;
                    item.selected = false;
                    AppUtils.clipItems.get(i).position = -1;
                    database.addMedia(item);
                    AppUtils.templateItems.add(item);
                }
            }

            return null;
        }

        protected void onCollected(String result){
            // templateItems is not cleared here, so items it already held also count toward this
            // check.
            if (AppUtils.templateItems.size() > 0){
                // Pack selections were not reset during collection. Clearing packItems and
                // pathList discards them once something has been passed on.
                if (AppUtils.packItems.size() > 0){
                    AppUtils.packItems.clear();
                }
                if (AppUtils.pathList.size() > 0){
                    AppUtils.pathList.clear();
                }
                new AlbumPhotosSortTask().execute(new Void[0]);
            }
            else{
                // With nothing collected, the dialog is closed and the user stays on this screen.
                Toast.makeText(AlbumPhotosListActivity.this, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
    }
}
