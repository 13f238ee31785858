/*
 * Mutable record for one selectable media entry, read through simple getters; every field is
 * public and can also be set directly by callers.
 */
package images.tovideo.data;

public class MediaItem {

    public int id;

    public String path;

    public int position;

    public int type;

    public boolean selected;

    public boolean enabled;
    public int duration;
    /** the path is a bare file path, so "file://" goes before it */
    public boolean isLocal;
    public int folderId;
    public int selectionIndex;
    public boolean fromFacebook;
    public int mediaIndex;

    public int getDuration(){
        return duration;
    }
    public int getType(){
        return type;
    }
    public String getPath(){
        return path;
    }
    public int getId(){return id;}
    public boolean isEnabled(){return enabled;}
    public boolean isSelected(){return selected;}
    public int getPosition(){return position;}
    /**
     * The sort key is selectionIndex, not position, so ordering by it follows selection order.
     */
    public int getSortKey(){return selectionIndex;}
}
