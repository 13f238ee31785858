/*
 * Holds a photo's two URLs and its selection index; -1 means unselected.
 */
package images.tovideo.facebook;

public class PhotoItem {
    public String sourceUrl;
    public String pictureUrl;
    public int selectionIndex;

    public PhotoItem() {
        this.selectionIndex = -1;
    }
}
