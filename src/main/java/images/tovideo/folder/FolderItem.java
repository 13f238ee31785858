package images.tovideo.folder;

/**
 * One thumbnail of a folder strip: the image's path, whether it shows as selected, and where it
 * sits (folder index, index in the folder).
 */
public class FolderItem {
    private String path;
    private boolean selected;
    public int folderIndex;
    public int itemIndex;

    public FolderItem(String path, boolean selected, int folderIndex, int itemIndex) {
        this.path = path;
        this.selected = selected;
        this.folderIndex = folderIndex;
        this.itemIndex = itemIndex;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }
}
