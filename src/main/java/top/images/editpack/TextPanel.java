/*
 * Builds the text panel view once: a row of "Aa" samples, one per entry of FONTS, a row of colour
 * swatches from COLORS, and an apply button. Each tap calls straight into the activity, passing
 * either the font's Typeface together with its asset path, so that the path can be stored, or the
 * picked colour. Apply asks the activity to collect the text views. addColorSwatches is static, so
 * any row can get the same swatches with its own ColorPick.
 */
package top.images.editpack;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import images.tovideo.utils.AppUtils;
import top.app.moviemaker.weddingvideomaker.R;

/** Font and colour of the selected text; apply keeps the texts. Fonts are asset paths, "" the default. */
public class TextPanel {
    /**
     * Index 0, the empty string, stands for Typeface.DEFAULT; the other entries are loaded from
     * assets.
     */
    static final String[] FONTS = {"", "fonts/DejaVuSansMono-Oblique.ttf", "fonts/DejaVuSerifCondensed-Bold.ttf"};
    static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};
    final PhotoEditorActivity activity;
    final View view;

    /**
     * Receives the colour of a tapped swatch.
     */
    interface ColorPick {
        void onColor(int color);
    }

    public TextPanel(final PhotoEditorActivity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.panel_text, null);
        LinearLayout fonts = view.findViewById(R.id.ll_fonts);
        for (final String font : FONTS) {
            // Each Typeface is created once here and captured by its listener, not reloaded on
            // every tap.
            final Typeface typeface = font.equals("") ? Typeface.DEFAULT : Typeface.createFromAsset(activity.getAssets(), font);
            TextView sample = new TextView(activity);
            sample.setText("Aa");
            sample.setTextSize(20);
            sample.setTypeface(typeface);
            sample.setPadding(24, 8, 24, 8);
            sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setTextTypeface(typeface, font);
                }
            });
            fonts.addView(sample);
        }
        addColorSwatches(activity, (LinearLayout) view.findViewById(R.id.ll_colors), COLORS, new ColorPick() {
            @Override
            public void onColor(int color) {
                activity.setSelectedTextColor(color);
            }
        });
        view.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    static void addColorSwatches(Context context, LinearLayout row, int[] colors, final ColorPick pick) {
        for (final int color : colors) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            // Swatches are 32 dp squares while setMargins takes raw pixels, so the 8 px gaps vary
            // with screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(32), AppUtils.dpToPx(32));
            params.setMargins(8, 8, 8, 8);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // color is the final loop variable, so each swatch reports its own colour.
                    pick.onColor(color);
                }
            });
            row.addView(swatch, params);
        }
    }

    public View getView() {
        return view;
    }

    public void apply() {
        activity.collectTextViews();
    }
}
