/*
 * Holds a name paired with a long timestamp as plain public fields.
 */
package images.tovideo;

public class ItemInfo {
    public String name;

    public long timestamp;

}
