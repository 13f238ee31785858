// Stand-in for the Android ffmpeg wrapper's listener (the wrapper isn't served): told how loading the binary goes.
package top.videolib.libffmpeg;

public interface FfmpegListener {

    void onStart();

    void onMessage(String message);

    void onSuccess();

    void onFailure(String message);

    void onFinish();
}
