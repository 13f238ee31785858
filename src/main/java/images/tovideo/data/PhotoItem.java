/*
 * Data holder for one photo with orientation; selectedIndex starts at -1.
 */
package images.tovideo.data;

import android.net.Uri;

public class PhotoItem {

	public int id;

	public Uri uri;

	public int position;
	public int orientation;
	public int selectedIndex = -1;

}
