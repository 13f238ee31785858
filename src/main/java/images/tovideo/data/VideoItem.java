/*
 * Data holder for one video, set by its constructor; selected is a boxed Boolean and may be null.
 */
package images.tovideo.data;

import android.net.Uri;

public class VideoItem {
    public String name;
    public String path;
    public Uri uri;
    public Boolean selected;

    public VideoItem(String name, String path, Uri uri,Boolean selected){
        this.name = name;
        this.path = path;
        this.uri = uri;
        this.selected = selected;
    }
}
