// Stand-in for the Android ffmpeg wrapper's path lookup (the wrapper isn't served): the machine's ffmpeg,
// taken from the system property ffmpeg.path, Debian's /usr/bin/ffmpeg by default.
package top.videolib.libffmpeg;

import android.content.Context;

public class FfmpegPaths {

    public static String getFfmpegPath(Context context) {
        return System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg");
    }
}
