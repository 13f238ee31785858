/*
 * Plain data holder for one media album and its cover.
 */
package images.tovideo.data;

import android.net.Uri;

public class Album {

	public String bucketId;

	public String name;

	public int coverIndex;

	public Uri coverUri;

	public int itemCount;

}
