// Stand-in for the Android ffmpeg wrapper's binary lookup (the wrapper isn't served): the same binary as FfmpegPaths gives.
package top.videolib.libffmpeg;

import android.content.Context;

public class FfmpegBinary {

    public static String getBinaryPath(Context context) {
        return FfmpegPaths.getFfmpegPath(context);
    }
}
