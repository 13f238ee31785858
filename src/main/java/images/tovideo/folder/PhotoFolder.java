package images.tovideo.folder;

import images.tovideo.data.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder row: its name, its thumbnails and the photos they stand for.
 */
public class PhotoFolder {
    private String name;
    private List<FolderItem> images;
    public ArrayList<PhotoItem> photos;

    public PhotoFolder(String name, List<FolderItem> images, ArrayList<PhotoItem> photos) {
        this.name = name;
        this.images = images;
        this.photos = photos;
    }

    public String getName() {
        return name;
    }

    public List<FolderItem> getImages() {
        return images;
    }
}
