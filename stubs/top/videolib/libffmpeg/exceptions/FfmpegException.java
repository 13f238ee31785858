// Stand-in for the Android ffmpeg wrapper's exception (the wrapper isn't served): thrown when the ffmpeg binary can't be had.
package top.videolib.libffmpeg.exceptions;

public class FfmpegException extends Exception {

    public FfmpegException(String message) {
        super(message);
    }
}
