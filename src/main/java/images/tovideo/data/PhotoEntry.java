/*
 * Data holder for one photo; selectedIndex starts at -1 until assigned.
 */
package images.tovideo.data;

import android.net.Uri;

public class PhotoEntry {
    public int id;
    public int index;
    public Uri uri;
    public Integer position;
    public int selectedIndex = -1;
    public int width;
    public int height;

}
