package images.tovideo.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One album of the "data" array in AlbumResponse.
 */
public class AlbumEntry implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;
}
