/*
 * Activity that shows a one-page pager titled "MY CREATION" and prepares the app's working folders
 * on external storage. onCreate asks for storage permission first and stops there until a grant
 * recreates the activity. With permission it loads the ffmpeg binary and makes it executable, and
 * clears themes after certain version changes. It then clears temporary folders on the UI thread
 * and copies bundled music and theme assets in a background task before building the pager.
 * onResume resets shared selection lists and preferences in AppUtils and PreferenceManager, and
 * several helpers share folderPath, filling it with the main app folder when it is still null.
 */
package images.tovideo.imagealbumselection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import images.tovideo.activity.AlbumListActivity;
import images.tovideo.album.ListPagerAdapter;
import images.tovideo.schedular.SAlarmReceiver;
import images.tovideo.utils.ActionBarUtils;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.weddingvideomaker.R;
import top.videolib.libffmpeg.FfmpegListener;
import top.videolib.libffmpeg.FfmpegLoader;
import top.videolib.libffmpeg.FfmpegPaths;
import top.videolib.libffmpeg.exceptions.FfmpegException;

public class mycreation extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and handed to the pager adapter and the alarm setup.
     */
    static Context appContext;
    TextView titleView;
    ImageLoader imageLoader;
    ImageButton nextButton, backButton;
    /**
     * Number of pages passed to ListPagerAdapter.
     */
    int pageCount = 1;
    /**
     * Main app folder on external storage; null until onResume or the first helper that needs it
     * fills it in.
     */
    String folderPath = null;
    View.OnClickListener backClickListener = new BackClickListener();
    Process ffmpegProcess = null;
    ViewPager viewPager;
    ListPagerAdapter pagerAdapter;
    /**
     * Copies one asset from themes/ into folder, skipping targets that already exist; any
     * IOException ends the copy silently, and a file it left half written is removed.
     */
    private void copyTheme(String asset, String folder) {
        InputStream in = null;
        OutputStream out = null;
        int size = 0;
        try {
            in = this.getAssets().open("themes/"+asset);
            String targetPath=folder + "/" + asset;
            // When the target already exists nothing is written, so an earlier full copy is kept;
            // the asset stream is still opened and then closed in finally.
            if(!new File(targetPath).exists()) {
                out = new FileOutputStream(targetPath);
                // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[1024];

                while ((size=in.read(buffer))>0) {
                    out.write(buffer, 0, size);
                }
            }
        }
        catch (IOException exception) {
            // A partial copy is removed, or the exists test above would keep it for good.
            if (out != null) {
                new File(folder + "/" + asset).delete();
            }
        }
        finally {
            // Errors while closing the streams are ignored.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException exception) {

            }
        }
    }

    /**
     * Depth-first delete: children go first, so each directory is empty when its own delete runs.
     * It stops at the first child that cannot be deleted and returns false, leaving the rest in
     * place; a plain file is deleted directly.
     */
    public static boolean deleteRecursively(File dir) {
        if(dir.isDirectory()) {
            String[] children = dir.list();
            int size = children.length;
            int i = 0;
            while(i < size) {
                if (deleteRecursively(new File(dir, children[i]))) {
                    i++;
                    continue;
                }
                return false;
            }
        }
        return dir.delete();
    }
    /**
     * Same copy as copyTheme, reading from the music/ asset folder; an existing target is left as
     * is and a failed partial copy is removed.
     */
    private void copyMusic(String asset, String folder) {
        InputStream in = null;
        OutputStream out = null;
        int size = 0;
        try {
            in = this.getAssets().open("music/"+asset);
            String targetPath=folder + "/" + asset;
            if(!new File(targetPath).exists()) {
                out = new FileOutputStream(targetPath);
                byte[] buffer = new byte[1024];
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
            }
        }
        catch (IOException exception) {
            // A partial copy is removed, or the exists test above would keep it for good.
            if (out != null) {
                new File(folder + "/" + asset).delete();
            }
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException exception) {

            }
        }
    }

    /**
     * Same depth-first delete as deleteRecursively, written with a for loop; false means some
     * entry remained.
     */
    public static boolean deleteTree(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteTree(new File(dir, children[i]))) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Routes the toolbar back button to the normal back handling.
     */
    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        @Override
        public void onClick(View view) {
            mycreation.this.onBackPressed();
        }
    }

    /**
     * Cleanup sequence that onCreate calls through run(), so the four clears happen on the UI
     * thread and only the asset copying after them goes to a background task. clearOutputFolder
     * runs first; it sets folderPath and creates the main folder that the later copies write
     * under.
     */
    class ClearTempRunnable implements Runnable {
        ClearTempRunnable() {
        }

        @Override
        public void run() {
            mycreation.this.clearOutputFolder();
            mycreation.this.clearImageFiles();
            mycreation.this.clearTmpFolder();
            mycreation.this.clearTempFolder();
            new PrepareFoldersTask().execute(new Void[0]);
        }
    }

    /**
     * Background copy of bundled music, then themes; doInBackground returns null and onPostExecute
     * does nothing with it.
     */
    private class PrepareFoldersTask extends AsyncTask<Void, Void, Boolean> {
        private PrepareFoldersTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mycreation.this.copyMusicFiles();
            mycreation.this.copyThemes();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Sets up the shared ImageLoader singleton. Images are cached in memory and on disk, decoded
     * as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), and faded in over 400 ms. The
     * weak memory cache lets the garbage collector drop cached bitmaps.
     */
    private void initImageLoader() {
        this.imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(options)
                .build();
        this.imageLoader.init(config);
    }

    /**
     * Deletes the whole Themes folder; the next copyThemes then finds it missing and copies the
     * assets again.
     */
    private void clearThemes(){
        String mainFolderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);
        String themesFolderPath =  mainFolderPath + "/Themes";
        File themesFolder = new File(themesFolderPath);
        deleteRecursively(themesFolder);

    }

    /**
     * Deletes .jpg and .png files directly inside the main folder; subfolders are not entered.
     */
    private void clearImageFiles(){
        String mainFolderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);
        File sourceFolder = new File(mainFolderPath);
        if(sourceFolder.exists()){
            File[] imageFiles = sourceFolder.listFiles();
            if(imageFiles != null){
                for (File child : imageFiles) {
                    if(child.getName().endsWith(".jpg") || child.getName().endsWith(".png")){
                        child.delete();
                    }
                }
            }
        }
    }



    /**
     * Empties and removes a temp folder at the root of external storage, outside the app folder.
     * Only direct children are deleted, so the folder delete succeeds only once it is empty.
     */
    private void clearTempFolder(){
        String tempPath = Environment.getExternalStorageDirectory() + "/temp";
        File tempFolder = new File(tempPath);
        if(tempFolder.exists()){
            File[] files = tempFolder.listFiles();
            if(files != null){
                for(File child:files){
                    child.delete();
                }
            }
            tempFolder.delete();
        }
    }

    /**
     * Removes the QyzxcTmp folder inside the app folder together with everything under it.
     */
    private void clearTmpFolder(){
        String tmpFolderPath =  Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name)
                + "/QyzxcTmp";
        File tmpFolder = new File(tmpFolderPath);
        deleteTree(tmpFolder);
    }

    /**
     * Creates the main folder when it is missing; otherwise deletes the .jpg files directly in it.
     */
    private void clearOutputFolder(){
        if(folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        File outputFolder = new File(folderPath);
        if(!outputFolder.exists()){
            outputFolder.mkdirs();
        }
        else
        if(outputFolder.exists()){
            File[] files = outputFolder.listFiles();
            if(files != null){
                for(File file:files){
                    if(file.getName().endsWith(".jpg")){
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Copies each asset under themes/ into folderPath/Themes unless hasThemes reports content.
     * hasThemes also creates the folder, so the copies have a target.
     */
    private void copyThemes(){
        if(!hasThemes()) {
            if (folderPath == null) {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name);
            }
            String themeFolderPath = folderPath + "/Themes";

            File themeFolder = new File(themeFolderPath);
            // A .nomedia file makes media scanners skip the theme files in this folder.
            File nomediaFile = new File(themeFolder, ".nomedia");
            try {
                if (!nomediaFile.exists())
                    nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String[] themesList = null;
            try {
                themesList = getAssets().list("themes");

            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String theme : themesList) {
                copyTheme(theme, themeFolderPath);
            }
        }
    }

    /**
     * Any entry counts, including the .nomedia file, so a Themes folder holding only .nomedia
     * reports true. A missing folder is created with a .nomedia file and reports false, so the
     * first run copies.
     */
    private Boolean hasThemes(){
        if(folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        File themesFolder = new File(folderPath + "/Themes");
        if(!themesFolder.exists()){
            themesFolder.mkdirs();
            try {
                new File(themesFolder, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }else {
            if (themesFolder.list().length > 0) {

                return true;
            }
            return false;
        }
    }

    /**
     * Copies each asset under music/ into folderPath/music when hasMusicFiles reports false;
     * copyMusic skips files that already exist.
     */
    private void copyMusicFiles(){
        if(!hasMusicFiles()) {
            if (folderPath == null) {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name);
            }
            String musicFolderPath = folderPath + "/music";
            String[] musicList = null;
            try {
                musicList = getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (String music : musicList) {

                copyMusic(music, musicFolderPath);
            }
        }
    }

    /**
     * Reports true only when the music folder lists exactly two entries, with .nomedia counting as
     * one. For example, .nomedia plus one track gives 2 and skips copying, while .nomedia alone
     * gives 1 and copies again. A missing folder is created with .nomedia and reports false.
     */
    private Boolean hasMusicFiles(){
        if(folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name);
        }
        File musicFolder = new File(folderPath + "/music");
        if(!musicFolder.exists()){
            musicFolder.mkdirs();
            try {
                new File(musicFolder, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }else {
            if (musicFolder.list().length == 2) {
                return true;
            }
            return false;
        }
    }
    /**
     * Starts loading the ffmpeg binary with a listener that only logs; a FfmpegException from the
     * loader reaches onCreate, which then skips the chmod step.
     */
    private void initFfmpeg() throws FfmpegException {
        FfmpegLoader.getInstance(this).loadBinary(new FfmpegLogger());
    }

    /**
     * Logs ffmpeg messages and failures at error level under the tag "ffmpeg"; start, success and
     * finish do nothing.
     */
    class FfmpegLogger implements FfmpegListener {


        @Override
        public void onStart() {

        }

        @Override
        public void onMessage(String message) {
            Log.e("ffmpeg",message);
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure(String message) {
            Log.e("ffmpeg",message);
        }

        @Override
        public void onFinish() {

        }
    }
    /**
     * Builds the pager with pageCount pages; it must run after initImageLoader, since the
     * imageLoader field is handed to the adapter.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ListPagerAdapter(getSupportFragmentManager(),pageCount, appContext,imageLoader);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }
    public void openAlbum() {
        startAlbumListActivity();
    }

    /**
     * Opens the album picker with the minimum and maximum selection counts from AppUtils and 0 as
     * the last argument, then turns off the transition animation.
     */
    void startAlbumListActivity() {
        AlbumListActivity.startAlbumList(new int[]{
                        AppUtils.getMinSelection(),
                        AppUtils.getMaxSelection()},
                this,
                0
        );
        overridePendingTransition(0, 0);
    }

    /**
     * Below API 23 permissions are granted at install. The request fires when either is
     * denied; 201 must match the case in onRequestPermissionsResult.
     */
    boolean checkStoragePermission(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        else if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycreation);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText("MY CREATION");

        nextButton = (ImageButton) findViewById(R.id.ivBtnNextforsave);
        nextButton.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        // appContext must be set before the alarm setup and setupViewPager read it below.
        appContext = this;
        // Without permission nothing else is set up here; a grant in onRequestPermissionsResult
        // runs this screen again.
        if(checkStoragePermission() == false){
            return;
        }
        try {
            initFfmpeg();
            // Make the bundled ffmpeg binary executable
            try {
                // Mode 755 gives the owner read, write and execute, and everyone else read and
                // execute.
                String command[] = {"/system/bin/chmod", "755", FfmpegPaths.getFfmpegPath(mycreation.this)};
                ProcessBuilder processBuilder = new ProcessBuilder(command);

                Process process = processBuilder.start();
                try {
                    // Blocks the UI thread until chmod exits, so the mode is set before onCreate
                    // continues.
                    process.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FfmpegException e) {
            // Without ffmpeg no new video can be made, but the creations are still listed.
            e.printStackTrace();
        }
        try {
            // On a version change the stored code is replaced and the alarm is set again; themes
            // are deleted unless the stored code was 33. Example: stored 40 with installed 41
            // deletes Themes and stores 41, and the cleanup run below then copies the themes back.
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            if(PreferenceManager.getVersionCode()!=info.versionCode) {

                if (PreferenceManager.getVersionCode() != 33) {
                    clearThemes();
                }
                PreferenceManager.setVersionCode(info.versionCode);
                new SAlarmReceiver().setAlarm(appContext);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Action bar height is measured once, while the stored size is still 0;
        // getDimensionPixelSize returns -1 if the theme lacks the attribute.
        if (PreferenceManager.getActionBarSize() == 0) {
            ActionBarUtils.setActionBarSize(obtainStyledAttributes(new int[]{android.R.attr.actionBarSize})
                    .getDimensionPixelSize(0, -1));
        }

        // The loader must be ready before setupViewPager hands it to the adapter at the end.
        initImageLoader();

        /*
        Clear temp folder
         */
        new ClearTempRunnable().run();

        setupViewPager();
    }


    @Override
    protected void onDestroy() {
        // Drops the keep-screen-on window flag before the activity is destroyed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 201 is the code sent by checkStoragePermission. Both results must be granted, in the
        // requested order of write then read, before recreate runs onCreate again with permission.
        switch (requestCode) {
            case 201: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1]== PackageManager.PERMISSION_GRANTED) {

                    recreate();
                } else {
                    // On denial the screen keeps only the toolbar and back button set up earlier
                    // in onCreate.
                    Toast.makeText(this, "Permission not granted...", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
    /**
     * Runs on every return to this screen. It resets folderPath to the main folder, sets
     * AppUtils.counter to 0, empties the shared AppUtils lists, and sets the stored theme, music
     * and frame choices to 0 with the music-changed flag off.
     */
    @Override
    protected void onResume(){
        super.onResume();
        folderPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name);
        AppUtils.counter = 0;

        // The size checks only skip clear on empty lists; the outcome is the same either way.
        if(AppUtils.packItems.size() > 0){
            AppUtils.packItems.clear();
        }
        if(AppUtils.templateItems.size() > 0){
            AppUtils.templateItems.clear();
        }
        if(AppUtils.editItems.size() > 0){
            AppUtils.editItems.clear();
        }
        if(AppUtils.facebookItems.size() > 0){
            AppUtils.facebookItems.clear();
        }
        if(AppUtils.clipItems.size() > 0){
            AppUtils.clipItems.clear();
        }
        if(AppUtils.pathList.size() > 0){
            AppUtils.pathList.clear();
        }


        PreferenceManager.setSelectedTheme(0);
        PreferenceManager.setSelectedMusic(0);
        PreferenceManager.setSelectedFrame(0);
        PreferenceManager.setMusicChanged(false);
    }
}
