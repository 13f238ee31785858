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

/**
 * Copies every file under the "theme_image" asset folder into a hidden ".assets" folder in the app
 * folder on external storage. It then registers the valentine.jpg copy as a theme image path.
 */
public class SaveAssetsToInternal extends Service {
    private String valentinePath;
    String[] themeNames = new String[]{"valentine", "birthday", "summer"};

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int i, int i2) {
        copyThemeAssets();
        // valentinePath is only assigned inside the copy loop, so it is still null here if
        // theme_image lists no files.
        AdHelper.themeImagePaths.add(this.valentinePath);
        // 1 is Service.START_STICKY.
        return 1;
    }

    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    /**
     * Synchronized so that overlapping start commands do not write the same files at once.
     * Existing copies are overwritten. A file that fails to copy is skipped, and the rest still
     * run.
     */
    private synchronized void copyThemeAssets() {
        AssetManager assets = getResources().getAssets();
        String[] strArr = null;
        try {
            strArr = assets.list("theme_image");
        } catch (IOException e) {
        }
        int length = strArr.length;

        for (int i = 0; i < length; i++) {
            String str = strArr[i];
            InputStream open = null;
            OutputStream fileOutputStream = null;
            try {
                open = assets.open("theme_image/" + str);
                String str2 = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                File file = new File(str2, "/.assets");
                this.valentinePath = str2 + "/.assets/valentine.jpg";
                if (!file.exists()) {
                    file.mkdirs();
                }
                fileOutputStream = new FileOutputStream(file.getAbsolutePath() + "/" + str);
                copyStream(open, fileOutputStream);
                fileOutputStream.flush();
            } catch (IOException e2) {
            } finally {
                try {
                    if (open != null) {
                        open.close();
                    }
                } catch (IOException e3) {
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e3) {
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the caller
     * closes both.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bArr = new byte[1024];
        while (true) {
            int read = inputStream.read(bArr);
            if (read != -1) {
                outputStream.write(bArr, 0, read);
            } else {
                return;
            }
        }
    }
}
