/*
 * Lists the albums held in AppUtils.facebookItems in a vertical RecyclerView, or shows a toast
 * when there are none. Opening an album starts AlbumPhotosListActivity for a result and passes
 * along the album index and instaIndex. On return, the whole list is refreshed so the selected
 * counts written by that screen are shown. Next runs the same steps as that screen: collect every
 * selected pack, Facebook and clip entry into MediaDatabase and AppUtils.templateItems, sort them,
 * then start SelectImageActivity. Here the database is closed when collection ends.
 */
package images.tovideo.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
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
import images.tovideo.view.CustomTextView;
import top.images.tovideo.database.MediaDatabase;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import top.app.moviemaker.weddingvideomaker.R;

public class FbAlbumListActivity extends Activity
{
    View.OnClickListener           backListener   = new FbAlbumBackListener();
    View.OnClickListener           nextListener   = new FbAlbumNextListener();
    private   Context              context;
    private   AlbumListAdapter     adapter;
    private   Toolbar              toolbar;
    private   RecyclerView         recyclerView;
    private   ProgressDialog       progressDialog = null;

    CustomTextView titleView;
    ImageButton backButton;
    ImageButton nextButton;

    /**
     * Read from the "instaidx" extra and only passed on to later screens.
     */
    int instaIndex = 0;

    private ImageLoader imageLoader;

    private void initTitleAndButtons(){
        titleView = (CustomTextView)findViewById(R.id.toolbar_title);
        // The title is fixed text from resources and does not show a selection count.
        titleView.setText(this.getResources().getString(R.string.facebookalbum_title));

        backButton = (ImageButton)findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);

        nextButton = (ImageButton)findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);
    }

    private void initList(){
        recyclerView = (RecyclerView)findViewById(R.id.rvAlbumList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context){
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state)
            {
                // RecyclerView lays out 300 extra pixels beyond the visible area, so rows just off
                // screen are ready before they scroll into view.
                return 300;
            }
        });

        // The adapter is only set when there are albums. adapter then stays null, and
        // onActivityResult checks for that.
        if(AppUtils.facebookItems.size() > 0){
            // imageLoader must already be initialised, which onCreate does before calling
            // initList.
            adapter = new AlbumListAdapter(context, imageLoader);
            recyclerView.setAdapter(adapter);
        }
        else{
            Toast.makeText(context, "No Media Record Found", Toast.LENGTH_SHORT).show();
        }
    }

    private void initImageLoader(){
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build()).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * position is an index into AppUtils.facebookItems. instaIndex is forwarded unchanged so it can
     * reach SelectImageActivity later.
     */
    public void openAlbum(int position){
        Intent intent = new Intent(this, AlbumPhotosListActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("instaidx", instaIndex);

        // Request code 99 is not checked in onActivityResult.
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every returning result refreshes all rows, whatever the request or result code.
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_album_list);
        initImageLoader();

        // Defaults to 0 when the extra is missing.
        instaIndex = getIntent().getIntExtra("instaidx", 0);

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        // Title and buttons are bound before the list, and the list comes after initImageLoader.
        initTitleAndButtons();
        initList();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the caches of the shared loader instance.
        if (imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // initImageLoader is only called again when the field has not been set.
        if (imageLoader == null){
            initImageLoader();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
    }

    class FbAlbumBackListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    }

    class FbAlbumNextListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The dialog cannot be cancelled. It is dismissed either in openSelectImage or in
            // onCollected's empty branch.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new FbAlbumCollectTask().execute(new Void[0]);
        }
    }

    /**
     * Started only from onCollected, after at least one template item exists.
     */
    class FbAlbumSortTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return sortMedia((Void[]) params);
        }

        protected String sortMedia(Void... params)
        {
            // Sorts the shared template list in place on the worker thread and returns null.
            Collections.sort(AppUtils.templateItems, new FbAlbumIndexComparator());

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            openSelectImage((String) result);
        }

        protected void openSelectImage(String result)
        {
            // On the UI thread: the dialog is closed before the next screen is started.
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            Intent intent = new Intent(FbAlbumListActivity.this, SelectImageActivity.class);
            intent.putExtra("instaidx", instaIndex);
            // With CLEAR_TOP, an existing SelectImageActivity in the task is brought forward and
            // the activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            FbAlbumListActivity.this.startActivity(intent);
        }

        class FbAlbumIndexComparator implements Comparator {
            @Override
            public int compare(Object first, Object second) {
                return compareItems((MediaItem) first, (MediaItem) second);
            }

            /**
             * Ascending by sort key, with a stable sort: keys 5, 2, 5 become 2, 5, 5, and the two
             * 5s keep their collected order.
             */
            public int compareItems(MediaItem item1, MediaItem item2){
                return Integer.valueOf(item1.getSortKey()).compareTo(Integer.valueOf(item2.getSortKey()));
            }
        }
    }

    private class FbAlbumCollectTask extends AsyncTask {
        MediaDatabase database = null;
        @Override
        protected Object doInBackground(Object[] params) {
            // The finally block closes the database on the worker thread even if collection
            // throws. The null check covers the case where onPreExecute could not open it.
            try {
                return collectSelectedMedia((Void[])params);
            }
            finally {
                if (database != null){
                    database.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onCollected((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. An IOException is only printed.
            try {
                database = new MediaDatabase(getApplicationContext());
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }

        /**
         * Makes three passes over the shared lists: pack items, then Facebook photos, then clip
         * items. Each selected entry becomes a new MediaItem that is written to the database and
         * appended to templateItems. Always returns null.
         */
        protected String collectSelectedMedia(Void... params){
            MediaItem item;

            int count = AppUtils.packItems.size();
            for (int i = 0; i < count; i++){
                int subCount = AppUtils.packItems.get(i).items.size();
                for (int j = 0; j < subCount; j++){
                    // A selectedIndex of 0 or more means selected. These entries are not reset here,
                    // but packItems is cleared later if anything was collected.
                    int selectIdx = AppUtils.packItems.get(i).items.get(j).selectedIndex;
                    if (selectIdx >= 0){
                        item = new MediaItem();
                        // Take the next media id and store its successor
                        item.id = PreferenceManager.getNextMediaId();
                        PreferenceManager.setNextMediaId(item.id + 1);
                        // folderId comes from the pack entry's index, and the path is its uri as a
                        // string.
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

            count = AppUtils.facebookItems.size();
            for (int i = 0; i < count; i++){
                int subCount = AppUtils.facebookItems.get(i).photos.size();
                for (int j = 0; j < subCount; j++){
                    int selectIdx = AppUtils.facebookItems.get(i).photos.get(j).selectionIndex;
                    if (selectIdx >= 0){
                        item = new MediaItem();
                        // Ids run on from the stored counter. If it holds 7, two photos get 7 and
                        // 8, and 9 is stored.
                        item.id = PreferenceManager.getNextMediaId();
                        PreferenceManager.setNextMediaId(item.id + 1);
                        item.folderId = -1;
                        item.path = AppUtils.facebookItems.get(i).photos.get(j).sourceUrl;
                        item.mediaIndex = -1;
                        item.fromFacebook = true;
                        item.selectionIndex = selectIdx;
                        item.selected = false;
                        // Clearing the photo's selection and the album's selectedCount below means
                        // the next round starts with nothing selected.
                        AppUtils.facebookItems.get(i).photos.get(j).selectionIndex = -1;
                        database.addMedia(item);
                        AppUtils.templateItems.add(item);
                    }
                }
                AppUtils.facebookItems.get(i).selectedCount = 0;
            }

            count = AppUtils.clipItems.size();
            for (int i = 0; i < count; i++){
                // For clips, position is the selection index. It is reset to -1 once the clip is
                // collected.
                int selectIdx = AppUtils.clipItems.get(i).position;
                if (selectIdx >= 0){
                    item = new MediaItem();
                    item.id = PreferenceManager.getNextMediaId();
                    PreferenceManager.setNextMediaId(item.id + 1);
                    item.folderId = -1;
                    item.path = AppUtils.clipItems.get(i).sourceUrl;
                    item.mediaIndex = -1;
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
            // Counts every item in templateItems, including any it held before this run.
            if (AppUtils.templateItems.size() > 0){
                if (AppUtils.packItems.size() > 0){
                    AppUtils.packItems.clear();
                }
                if (AppUtils.pathList.size() > 0){
                    AppUtils.pathList.clear();
                }
                // Sorting runs as a separate AsyncTask, started from the UI thread after
                // collection.
                new FbAlbumSortTask().execute(new Void[0]);
            }
            else{
                // Nothing was selected, so the dialog closes and the user stays on the album list.
                Toast.makeText(FbAlbumListActivity.this, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
    }
}
