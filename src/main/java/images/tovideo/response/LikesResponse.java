/*
 * Gson holder for a likes object; its data entries stay untyped, and the Facebook screen reads
 * only their count.
 */
package images.tovideo.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LikesResponse implements Serializable {
    @SerializedName("data")
    public List<Object> data;
}
