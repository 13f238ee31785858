/*
 * Builds the overlay from an inner FrameLayout holding a centred TextView plus two ImageView
 * handles, and keeps scale as the one source of text size. relayout sets the size to
 * BASE_TEXT_SIZE times scale and sizes the overlay to the measured words plus one handle.
 * setControls must run before use, because it adds the handles, sets handleSize and lays the
 * overlay out. Touches on the words go to dragText and touches on the zoom handle go to
 * zoomAndTurn. Both report through the host Context when it implements OverlayTextListener and act
 * on their own otherwise.
 */
package top.text.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A text overlay: the words in a bordered box, a delete handle at the top left and a zoom handle at the
 * bottom right. Dragging the words moves it, dragging the zoom handle scales and turns it, a tap selects
 * it, and a tap on the selected text asks for its words to be edited. Its place and size are its
 * FrameLayout.LayoutParams in the text layer, its turn is its rotation; the text size follows the width.
 */
public class OverlayText extends FrameLayout {
    static final float BASE_TEXT_SIZE = 24f;
    /**
     * The host Context when it implements OverlayTextListener, else null; a null listener makes
     * the overlay move and remove itself.
     */
    final OverlayTextListener listener;
    final FrameLayout textBox;
    final TextView textView;
    final ImageView zoomHandle, deleteHandle;
    int handleSize;
    float scale = 1f;
    String fontStyle = "";
    boolean selected = true;
    /**
     * Values captured at ACTION_DOWN that each move is measured against, so motions don't build up
     * rounding errors.
     */
    float downX, downY, startScale, startAngle, startDistance, startRotation;
    int startLeft, startTop;
    boolean moved;

    public OverlayText(Context context, String text) {
        super(context);
        listener = context instanceof OverlayTextListener ? (OverlayTextListener) context : null;
        textBox = new FrameLayout(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        textBox.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(textBox);
        zoomHandle = new ImageView(context);
        deleteHandle = new ImageView(context);
        // An empty FrameLayout.LayoutParams is set up front because relayout and the touch
        // handlers copy the current params as that type.
        setLayoutParams(new LayoutParams(0, 0));
        textView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return dragText(event);
            }
        });
        zoomHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return zoomAndTurn(event);
            }
        });
        deleteHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The host is told which text is selected before it is told to delete it.
                    listener.onTextViewSelected(OverlayText.this);
                    listener.onTextDeleted();
                } else if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(OverlayText.this);
                }
            }
        });
    }

    public void setControls(int zoomIcon, int deleteIcon, int borderRes, int sizePx) {
        handleSize = sizePx;
        zoomHandle.setImageResource(zoomIcon);
        deleteHandle.setImageResource(deleteIcon);
        addView(zoomHandle, new LayoutParams(sizePx, sizePx, Gravity.BOTTOM | Gravity.RIGHT));
        addView(deleteHandle, new LayoutParams(sizePx, sizePx, Gravity.TOP | Gravity.LEFT));
        LayoutParams box = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Insetting the box by half a handle on each side puts each handle's centre on a corner of
        // the box; with sizePx 40 the margins are 20.
        box.setMargins(sizePx / 2, sizePx / 2, sizePx / 2, sizePx / 2);
        textBox.setLayoutParams(box);
        setBorder(borderRes);
        relayout();
        // A new text with its handles is the selected one.
        if (listener != null) {
            listener.onTextViewSelected(this);
        }
    }

    /** Shows the border and the handles. */
    public void setBorder(int borderRes) {
        textBox.setBackgroundResource(borderRes);
        zoomHandle.setVisibility(VISIBLE);
        deleteHandle.setVisibility(VISIBLE);
        selected = true;
    }

    public void deselect() {
        textBox.setBackground(null);
        zoomHandle.setVisibility(GONE);
        deleteHandle.setVisibility(GONE);
        selected = false;
    }

    public void setText(String text) {
        textView.setText(text);
        relayout();
    }

    public void updateText(String text, String bounds) {
        setText(text);
    }

    public String getTextString() {
        return textView.getText().toString();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public int getTextColor() {
        return textView.getCurrentTextColor();
    }

    public void setTypeface(Typeface typeface, String name) {
        textView.setTypeface(typeface);
        fontStyle = name;
        relayout();
    }

    public String getTextFontStyle() {
        return fontStyle;
    }

    public float getTextRotation() {
        return getRotation();
    }

    public LayoutParams getTextParams() {
        return new LayoutParams((LayoutParams) getLayoutParams());
    }

    /** Puts the text back in a saved place, size and turn. */
    public void applyTextParams(LayoutParams params, float rotation) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BASE_TEXT_SIZE);
        int naturalWidth = measureText();
        // Scale is recovered from the saved width: words 100 px wide at the base size, a saved
        // width of 240 and handles of 40 give scale 2 and 48 px text. Empty words measure 0 and
        // keep scale 1.
        scale = naturalWidth > 0 ? (params.width - handleSize) / (float) naturalWidth : 1f;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BASE_TEXT_SIZE * scale);
        // The saved params are applied as given instead of through relayout, so the saved height
        // is kept too.
        setLayoutParams(new LayoutParams(params));
        setRotation(rotation);
    }

    public void setLayoutParamsExistView(LayoutParams params) {
        setLayoutParams(params);
    }

    int measureText() {
        // Measured with no limit, so the width is the natural width of the words, wrapping only at
        // line breaks in the text.
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredWidth();
    }

    /** Sizes the overlay to its words at the current scale, keeping its place. */
    void relayout() {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BASE_TEXT_SIZE * scale);
        // Copying the current params keeps the margins, so the overlay grows or shrinks from its
        // top left corner.
        LayoutParams params = new LayoutParams((LayoutParams) getLayoutParams());
        params.width = measureText() + handleSize;
        params.height = textView.getMeasuredHeight() + handleSize;
        setLayoutParams(params);
    }

    void moveTo(LayoutParams params) {
        if (listener != null) {
            listener.setLayoutParams(params);
        } else {
            setLayoutParams(params);
        }
    }

    boolean dragText(MotionEvent event) {
        LayoutParams params = new LayoutParams((LayoutParams) getLayoutParams());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift view-relative ones.
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                moved = false;
                if (listener != null) {
                    listener.onTextViewSelected(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - downX), dy = (int) (event.getRawY() - downY);
                // Movement starts only once |dx| + |dy| exceeds 8 px, so a press that drifts 5 px
                // across and 3 px down still counts as a tap. After that, every offset is followed
                // however small.
                if (moved || Math.abs(dx) + Math.abs(dy) > 8) {
                    moved = true;
                    params.leftMargin = startLeft + dx;
                    params.topMargin = startTop + dy;
                    moveTo(params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap on selected words asks for editing, and a tap on unselected ones reports
                // the tap; with no listener, taps do nothing.
                if (!moved && listener != null) {
                    if (selected) {
                        listener.onTextEditRequested();
                    } else {
                        listener.onTapListener(textView);
                    }
                }
                return true;
        }
        return false;
    }

    boolean zoomAndTurn(MotionEvent event) {
        LayoutParams params = new LayoutParams((LayoutParams) getLayoutParams());
        int[] origin = new int[2];
        ((View) getParent()).getLocationOnScreen(origin);
        float dx = event.getRawX() - (origin[0] + params.leftMargin + params.width / 2f);
        float dy = event.getRawY() - (origin[1] + params.topMargin + params.height / 2f);
        float distance = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDistance = distance;
            startAngle = angle;
            startScale = scale;
            startRotation = getRotation();
            if (listener != null) {
                listener.onTextViewSelected(this);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startDistance > 0) {
            int centerX = params.leftMargin + params.width / 2, centerY = params.topMargin + params.height / 2;
            // Scale follows the finger's distance from the centre: a press 100 px out at scale 1
            // dragged to 150 px gives 1.5, and dragged to 10 px would give 0.1, clamped to 0.2.
            scale = Math.max(0.2f, startScale * distance / startDistance);
            relayout();
            params = new LayoutParams((LayoutParams) getLayoutParams());
            // Margins are recomputed from the old centre so the overlay grows around it, matching
            // setRotation's default pivot at the view's centre.
            params.leftMargin = centerX - params.width / 2;
            params.topMargin = centerY - params.height / 2;
            moveTo(params);
            // The turn adds the change in the finger's angle around the centre to the rotation at
            // touch-down.
            setRotation(startRotation + angle - startAngle);
        }
        return true;
    }
}
