// Stand-in for the Android ffmpeg wrapper's process helpers (the wrapper isn't served): whether an ffmpeg run has ended, and ending one.
package top.videolib.libffmpeg;

public class FfmpegProcess {

    public static boolean isDone(Process process) {
        if (process == null) {
            return true;
        }
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException running) {
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
