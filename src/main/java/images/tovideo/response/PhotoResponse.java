/*
 * Gson holder that maps a response's data array to a list of PhotoItem.
 */
package images.tovideo.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PhotoResponse implements Serializable {

    @SerializedName("data")
    public List<PhotoItem> data;
}
