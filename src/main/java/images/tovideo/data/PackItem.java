package images.tovideo.data;

import java.util.ArrayList;

/**
 * A named group of EditItems; items stays null until assigned.
 */
public class PackItem {
    public int id;
    public String name;
    public ArrayList<EditItem> items;
}
