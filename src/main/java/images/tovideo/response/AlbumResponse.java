/*
 * Gson holder whose data field takes a JSON data array as a list of AlbumEntry.
 */
package images.tovideo.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AlbumResponse implements Serializable {
    @SerializedName("data")
    public List<AlbumEntry> data;

}
