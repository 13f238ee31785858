/*
 * One grid entry; a position of -1, the default, means not selected.
 */
package images.tovideo.selection;

public class SelectedPhoto {
    public String pictureUrl;
    public String sourceUrl;
    public int position = -1;
}
