package images.tovideo.core;

/**
 * Told the share (0-100) of transition frames written so far.
 */
public interface ProgressListener {
    void onProgress(float percent);
}
