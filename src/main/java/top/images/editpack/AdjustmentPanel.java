/*
 * Inflates the adjustment panel and links its three seek bars to the editor. setValues loads the
 * values and only then attaches this listener. Each bar change rebuilds a preview ColorMatrix from
 * all three bars, and the apply button hands the current values back to the activity.
 */
package top.images.editpack;

import android.graphics.ColorMatrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * Brightness (-100..100 added to R, G and B), contrast (0..100, each 20 adds one to the gain) and
 * saturation (0..512, 256 unchanged) with a live preview on the photo; apply keeps the values.
 */
public class AdjustmentPanel implements SeekBar.OnSeekBarChangeListener {
    static final int BRIGHTNESS_OFFSET = 100;
    final PhotoEditorActivity activity;
    final View view;
    final SeekBar brightnessBar, contrastBar, saturationBar;

    public AdjustmentPanel(PhotoEditorActivity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.panel_adjustment, null);
        brightnessBar = view.findViewById(R.id.sb_brightness);
        contrastBar = view.findViewById(R.id.sb_contrast);
        saturationBar = view.findViewById(R.id.sb_saturation);
        view.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    public void setValues(int brightness, int contrast, int saturation) {
        // The brightness bar holds -100..100 shifted up by 100 to 0..200, so a brightness of -30
        // becomes progress 70.
        brightnessBar.setProgress(brightness + BRIGHTNESS_OFFSET);
        contrastBar.setProgress(contrast);
        saturationBar.setProgress(saturation);
        // The listeners are attached after setProgress, so loading the starting values does not
        // trigger a preview.
        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
    }

    public View getView() {
        return view;
    }

    public void apply() {
        // The offset is subtracted back, so the activity receives brightness in its signed range.
        activity.setAdjustmentValues(brightnessBar.getProgress() - BRIGHTNESS_OFFSET, contrastBar.getProgress(), saturationBar.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The matrix is built from all three bars on every change, not just the one moved. It
        // joins brightness, then contrast, then saturation, so the preview shows the full
        // combination.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.postConcat(activity.brightnessMatrix(brightnessBar.getProgress() - BRIGHTNESS_OFFSET));
        // This is integer division: progress 0 to 19 gives a contrast step of 0, 20 to 39 gives 1,
        // and 100 gives 5.
        colorMatrix.postConcat(activity.contrastMatrix(contrastBar.getProgress() / 20));
        colorMatrix.postConcat(activity.saturationMatrix(saturationBar.getProgress()));
        activity.setColorMatrix(colorMatrix);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
