/*
 * Data holder for one theme; starts neither selected nor enabled.
 */
package images.tovideo.data;

public class Theme {

	public String name;

	public String path;

	public String thumbPath;

	public boolean selected = false;

	public boolean enabled = false;

	public boolean downloadable;

}
