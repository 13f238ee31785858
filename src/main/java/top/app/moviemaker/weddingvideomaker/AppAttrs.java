package top.app.moviemaker.weddingvideomaker;

/**
 * The view attributes declared in res/values/home.xml, under the names the views use.
 */
public final class AppAttrs {
    public static final class Styleable {
        public static final int[] CustomTextView = R.styleable.CustomTextView;
    }
}
