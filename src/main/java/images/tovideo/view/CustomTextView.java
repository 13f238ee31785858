/*
 * A TextView that takes its typeface from an asset path named in the customFont XML attribute. The
 * constructors that receive an AttributeSet read that attribute and pass the path to
 * setFontFromAsset. The context-only constructor keeps the default typeface.
 */
package images.tovideo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import top.app.moviemaker.weddingvideomaker.R;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readFontAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs,
                          int defaultStyle) {
        super(context, attrs, defaultStyle);
        readFontAttributes(context, attrs);
    }

    /**
     * Reads the font path from the customFont attribute. The TypedArray is recycled once that
     * value is read.
     */
    private void readFontAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.CustomTextView);
        // The boolean result is ignored, so a failed load silently leaves the default typeface in
        // place.
        setFontFromAsset(context, styledAttributes.getString(R.styleable.CustomTextView_customFont));
        styledAttributes.recycle();

    }

    /**
     * Returns false and leaves the current typeface unchanged if createFromAsset throws for any
     * reason, for example when no asset exists at that path.
     */
    public boolean setFontFromAsset(Context context, String typeFile) {
        try {
            Typeface typeface = Typeface
                    .createFromAsset(context.getAssets(), typeFile);
            setTypeface(typeface);
            return true;
        } catch (Exception ex) {
            return false;
        }

    }
}
