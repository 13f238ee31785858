// Stand-in for the Android ffmpeg wrapper's loader (the wrapper isn't served): checks that the machine's ffmpeg
// (FfmpegPaths) is there and runs, and tells the listener how that went.
package top.videolib.libffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import top.videolib.libffmpeg.exceptions.FfmpegException;

public class FfmpegLoader {

    private static FfmpegLoader instance;

    private final Context context;

    private FfmpegLoader(Context context) {
        this.context = context;
    }

    public static synchronized FfmpegLoader getInstance(Context context) {
        if (instance == null) {
            instance = new FfmpegLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void loadBinary(FfmpegListener listener) throws FfmpegException {
        File binary = new File(FfmpegPaths.getFfmpegPath(context));
        if (!binary.isFile()) {
            throw new FfmpegException("ffmpeg binary not found: " + binary);
        }
        listener.onStart();
        try {
            Process process = new ProcessBuilder(binary.getPath(), "-version").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                listener.onMessage(line);
            }
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                listener.onSuccess();
            } else {
                listener.onFailure(binary + " -version exited with " + exitCode);
            }
        } catch (IOException e) {
            listener.onFailure(binary + " does not run: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            listener.onFailure(binary + " -version was interrupted");
        } finally {
            listener.onFinish();
        }
    }
}
