package images.tovideo.response;

import java.io.Serializable;

/**
 * The "from" object of a photo: the user who posted it. Nothing reads it, so it holds no fields.
 */
public class PhotoOwner implements Serializable {
}
