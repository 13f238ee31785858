/*
 * Single-method listener that receives the new int index whenever it changes.
 */
package images.tovideo.callback;

public interface IndexCallback {
    void onIndexChanged(int index);
}
