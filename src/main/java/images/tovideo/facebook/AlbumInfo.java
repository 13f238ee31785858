/*
 * Holds one album's id, name, photo list and how many of its photos are selected.
 */
package images.tovideo.facebook;

import java.util.ArrayList;

public class AlbumInfo {
    public String albumId;
    public String albumName;
    public ArrayList<PhotoItem> photos;

    public int selectedCount;

    public AlbumInfo() {
        this.selectedCount = 0;
    }
}
