package images.tovideo.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "from" object of a photo: the user who posted it.
 */
public class PhotoOwner implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;
}
