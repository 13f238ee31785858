/*
 * Inflates the draw panel and wires its controls straight to the DrawView. A swatch row from
 * TextPanel sets the brush colour, and the width bar sets the stroke width. Undo works on the view
 * itself, and apply passes the view's strokes to the activity.
 */
package top.images.editpack;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import top.app.moviemaker.weddingvideomaker.R;

/** Brush colour and width for the strokes drawn on the DrawView; apply keeps the strokes. */
public class DrawPanel {
    /**
     * These are the swatch colours in the order they appear. They are handed to
     * TextPanel.addColorSwatches, which calls back with the colour tapped.
     */
    static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};
    final PhotoEditorActivity activity;
    final DrawView drawView;
    final View view;

    public DrawPanel(PhotoEditorActivity activity, final DrawView drawView, int index) {
        this.activity = activity;
        this.drawView = drawView;
        view = LayoutInflater.from(activity).inflate(R.layout.panel_draw, null);
        TextPanel.addColorSwatches(activity, (LinearLayout) view.findViewById(R.id.ll_colors), COLORS, new TextPanel.ColorPick() {
            @Override
            public void onColor(int color) {
                drawView.setColor(color);
            }
        });
        ((SeekBar) view.findViewById(R.id.sb_width)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Width is progress plus 2, so the brush is never zero wide: progress 0 gives 2,
                // and progress 10 gives 12.
                drawView.setStrokeWidth(progress + 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        view.findViewById(R.id.btn_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo changes the DrawView directly and involves the activity only when apply is
                // pressed.
                drawView.undo();
            }
        });
        view.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    public View getView() {
        return view;
    }

    public void apply() {
        // This passes whatever getPathArr returns at the moment apply is pressed to the activity's
        // setPathList.
        activity.setPathList(drawView.getPathArr());
    }
}
