package images.tovideo.data;

import java.util.ArrayList;

/**
 * A named group of PhotoEntries; items stays null until assigned.
 */
public class PackItem {
    public int id;
    public String name;
    public ArrayList<PhotoEntry> items;
    public String bucketId;
    public int selectedCount;
}
