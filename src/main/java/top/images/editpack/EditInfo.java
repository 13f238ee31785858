package top.images.editpack;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * The edits of one selected photo, index-aligned with AppUtils.templateItems in AppUtils.editItems.
 * A null matrix means "fit the photo to the frame"; brightness 0, contrast 0 and saturation 256 are neutral.
 */
public class EditInfo {
    public Matrix matrix;
    public int brightness = 0;
    public int contrast = 0;
    public int saturation = 256;
    public ArrayList<PathSpec> paths;
    public ArrayList<TextState> texts;
    public Bitmap editedImage;
    public Bitmap originalImage;
    public int rotation;
    public int flipMode;
    public int adjustValue = 256;
}
