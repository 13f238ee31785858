/*
 * Gson model for one photo in a Graph response, each field filled from the JSON key in its
 * SerializedName; created_time stays a raw string that the Facebook screen parses later.
 */
package images.tovideo.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoItem implements Serializable {

    @SerializedName("source")
    public String source;

    @SerializedName("picture")
    public String picture;

    @SerializedName("likes")
    public LikesResponse likes;

    @SerializedName("created_time")
    public String createdTime;

    @SerializedName("from")
    public PhotoOwner from;
}
