/*
 * Copies every file listed under the theme_image assets folder into a hidden .assets folder inside
 * the app folder on external storage each time the service is started. It then appends the path of
 * valentine.jpg in that folder to AdHelper.themeImagePaths.
 */
package images.tovideo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.IBinder;

import images.tovideo.ads.AdHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import top.app.moviemaker.weddingvideomaker.R;

public class SaveAssetsToInternal extends Service {
    private String valentinePath;
    String[] themeNames = new String[]{"valentine", "birthday", "summer"};

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        copyThemeAssets();
        // valentinePath is only assigned inside the copy loop, so it is still null here if no
        // asset was listed; the path is added again on every start.
        AdHelper.themeImagePaths.add(this.valentinePath);
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    private synchronized void copyThemeAssets() {
        AssetManager assets = getResources().getAssets();
        String[] assetNames = null;
        try {
            assetNames = assets.list("theme_image");
        } catch (IOException e) {
        }

        // Each asset is copied to a file of the same name, replacing any file already there; an
        // IOException on one asset is swallowed and the loop goes on with the next.
        for (int i = 0; i < assetNames.length; i++) {
            String name = assetNames[i];
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assets.open("theme_image/" + name);
                String appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                File assetsDir = new File(appFolder, "/.assets");
                this.valentinePath = appFolder + "/.assets/valentine.jpg";
                if (!assetsDir.exists()) {
                    assetsDir.mkdirs();
                }
                out = new FileOutputStream(assetsDir.getAbsolutePath() + "/" + name);
                copyStream(in, out);
                out.flush();
            } catch (IOException e) {
            } finally {
                // The two streams are closed in separate try blocks so a failure closing the input
                // still lets the output be closed.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; neither stream is closed
     * here.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            if (read != -1) {
                outputStream.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }
}
