/*
 * Lets the user pick how long each slide lasts: fixed 2, 4, 6 or 8 seconds, a value typed into a
 * dialog, or, for the "square" ratio, a radio pair that switches between custom timing and a fixed
 * 15 s total. Each choice sets slideTime and totalTime, normally slideTime times frameCount, then
 * applySelection passes both with a mode flag (0 for the custom radio, otherwise 1) to the
 * activity's setTimeline. The ImageView markers show which fixed or custom choice is current.
 * createView must run before any listener or selectOption fires, since they use the views it
 * finds.
 */
package top.images.editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

public class SlideTimePanel {
    Context context;
    LayoutInflater inflater;
    TextView textTwo;
    TextView textFour;
    TextView textSix;
    TextView textEight;
    TextView textCustom;
    RadioButton radioCustom;
    RadioButton radioInstagram;
    private View lineTwo;
    private View lineFour;
    private View lineSix;
    private View lineEight;
    private View lineCustom;
    private ImageView imgTwo;
    private ImageView imgFour;
    private ImageView imgSix;
    private ImageView imgEight;
    private ImageView imgCustom;

    /**
     * Built at field initialisation, before the constructor body, so each handler exists before
     * createView attaches it.
     */
    View.OnClickListener customListener = new CustomTimeListener();
    View.OnClickListener eightListener = new EightSecondListener();
    View.OnClickListener fourListener = new FourSecondListener();
    View.OnClickListener sixListener = new SixSecondListener();
    View.OnClickListener twoListener = new TwoSecondListener();

    /**
     * Seconds per slide, and the whole video length derived from it.
     */
    float slideTime;
    float totalTime;
    /**
     * Read once in the constructor; later changes to AppUtils.templateItems are not seen. With
     * zero items, the 15 s option divides by zero and yields an infinite slideTime.
     */
    int frameCount;

    public SlideTimePanel(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        frameCount = AppUtils.templateItems.size();
    }

    /**
     * Opens a dialog asking for a custom slide time; only a value above zero is accepted, and it
     * is handed on through applySelection.
     */
    private void showCustomDialog() {
        final Dialog dialog = new Dialog(context, R.style.AppDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The animation is set on the window's own attributes before copyFrom, so the copied
        // params carry it into setAttributes.
        attributes.windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_ask_slidetime);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());

        // Screens at least 720 px wide get a 320 dp dialog; narrower ones get the full width.
        lp.width = AppUtils.getScreenWidth() >= 720 ? AppUtils.dpToPx(320) :
                WindowManager.LayoutParams.MATCH_PARENT;

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);

        final EditText text = (EditText) dialog.findViewById(R.id.edSlideTime);

        final CustomTextView save = (CustomTextView) dialog.findViewById(R.id.tvSave);
        View cancel = dialog.findViewById(R.id.tvCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is caught here; text that is no number, such as ".", is refused
                // below as 0.
                if (("" + text.getText()).equals("")) {
                    Toast.makeText(context, "Please Enter Slide Time.", Toast.LENGTH_SHORT).show();
                    text.setFocusable(true);
                    text.setSelected(true);
                } else {
                    float value;
                    try {
                        value = Float.parseFloat(text.getText().toString());
                    } catch (NumberFormatException e) {
                        // Text that cannot be parsed becomes 0 so the check below rejects it.
                        value = 0;
                    }
                    // Zero and negative entries such as "0" or "-3" are refused and the dialog
                    // stays open.
                    if (value <= 0) {
                        Toast.makeText(context, "Minimum value Exceed.", Toast.LENGTH_SHORT).show();
                        text.setFocusable(true);
                        text.setSelected(true);
                    } else {
                        slideTime = value;
                        // For example, 3.5 s with 10 frames gives a total of 35 s.
                        totalTime = slideTime * frameCount;
                        updateCustomLabel(slideTime, totalTime);
                        applySelection();
                        // The dialog closes only after a valid value has been applied, so a
                        // rejected entry can be corrected in place.
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    public View createView() {

        View inflateView = inflater.inflate(R.layout.view_preview_time1, null);
        RadioGroup radioGroup = (RadioGroup) inflateView.findViewById(R.id.radiogrp_time);
        radioCustom = (RadioButton) inflateView.findViewById(R.id.radiobtn_custom);
        radioInstagram = (RadioButton) inflateView.findViewById(R.id.radiobtn_instagam);
        // The radio group appears only for the "square" ratio; when hidden, the radios still exist
        // and their checked state still sets the mode flag.
        radioGroup.setVisibility(PreferenceManager.getVideoRatio().equals("square") ? View.VISIBLE : View.GONE);

        lineTwo = inflateView.findViewById(R.id.view2);
        lineFour = inflateView.findViewById(R.id.view4);
        lineSix = inflateView.findViewById(R.id.view6);
        lineEight = inflateView.findViewById(R.id.view8);
        lineCustom = inflateView.findViewById(R.id.view_);

        imgTwo = (ImageView) inflateView.findViewById(R.id.img_2);
        imgFour = (ImageView) inflateView.findViewById(R.id.img_4);
        imgSix = (ImageView) inflateView.findViewById(R.id.img_6);
        imgEight = (ImageView) inflateView.findViewById(R.id.img_8);
        imgCustom = (ImageView) inflateView.findViewById(R.id.img_);

        textTwo = (TextView) inflateView.findViewById(R.id.tv_sec_two);
        textTwo.setOnClickListener(twoListener);

        textFour = (TextView) inflateView.findViewById(R.id.tv_sec_four);
        textFour.setOnClickListener(fourListener);

        textSix = (TextView) inflateView.findViewById(R.id.tv_sec_six);
        textSix.setOnClickListener(sixListener);

        textEight = (TextView) inflateView.findViewById(R.id.tv_sec_eight);
        textEight.setOnClickListener(eightListener);

        textCustom = (TextView) inflateView.findViewById(R.id.tv_sec_custom);
        textCustom.setOnClickListener(customListener);


        // Attached after every view is found, because the listener calls setTextsEnabled and
        // applySelection, which use them.
        radioGroup.setOnCheckedChangeListener(new CheckedChangeListener());

        return inflateView;
    }

    /**
     * Shows only values other than the four presets, by exact float comparison: 2.5 shows "2.5",
     * while a typed "2" parses to 2.0 and leaves the label unchanged. totalTime is not read.
     */
    public void updateCustomLabel(float slideTime, float totalTime) {

        if (slideTime != 2 && slideTime != 4 && slideTime != 6 && slideTime != 8) {
            textCustom.setText(slideTime + "");
        }
    }

    /**
     * 0 checks the custom radio and enables the time choices; any other value checks the 15 s
     * radio and disables them. When the check actually changes, CheckedChangeListener also runs
     * and resets the times.
     */
    public void selectOption(int index) {

        if (index == 0) {
            radioCustom.setChecked(true);
            setTextsEnabled(true);
        } else {
            radioInstagram.setChecked(true);
            setTextsEnabled(false);
        }
    }


    /**
     * Disabled labels stop taking taps; the markers keep their current visibility.
     */
    void setTextsEnabled(boolean isEnabled) {

        textTwo.setEnabled(isEnabled);
        textFour.setEnabled(isEnabled);
        textSix.setEnabled(isEnabled);
        textEight.setEnabled(isEnabled);
        textCustom.setEnabled(isEnabled);
    }

    /**
     * When neither radio is checked, the flag is 1.
     */
    public void applySelection() {
        ((VideoMakerActivity) context).setTimeline(
                slideTime, totalTime, (radioCustom.isChecked() ? 0 : 1));
    }

    class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The 15 s option spreads a fixed total over all frames: 10 frames give 1.5 s each,
            // and that label then reads "1.5".
            if (R.id.radiobtn_instagam == checkedId) {
                setTextsEnabled(false);
                // Fixed 15 second total, spread over all frames
                slideTime = 15.0f / frameCount;
                totalTime = 15.0f;
            } else if (R.id.radiobtn_custom == checkedId) {
                setTextsEnabled(true);
                // Going back to custom always restarts at 2 s, whatever was chosen before; the
                // markers are not updated.
                slideTime = 2;
                totalTime = slideTime * frameCount;
            } else {
                // Any other id, such as -1 after the check is cleared, leaves the times unchanged.
                return;
            }
            updateCustomLabel(slideTime, totalTime);
            applySelection();
        }
    }

    /**
     * Each fixed-time handler shows its own marker, hides the other four, and applies its value.
     */
    class TwoSecondListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            imgTwo.setVisibility(View.VISIBLE);
            imgFour.setVisibility(View.GONE);
            imgSix.setVisibility(View.GONE);
            imgEight.setVisibility(View.GONE);
            imgCustom.setVisibility(View.GONE);

            slideTime = 2;
            // For example, 2 s with 12 frames gives 24 s.
            totalTime = slideTime * frameCount;
            updateCustomLabel(slideTime, totalTime);
            applySelection();
        }
    }

    class FourSecondListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            imgTwo.setVisibility(View.GONE);
            imgFour.setVisibility(View.VISIBLE);
            imgSix.setVisibility(View.GONE);
            imgEight.setVisibility(View.GONE);
            imgCustom.setVisibility(View.GONE);

            slideTime = 4;
            totalTime = slideTime * frameCount;
            updateCustomLabel(slideTime, totalTime);
            applySelection();
        }
    }

    class SixSecondListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            imgTwo.setVisibility(View.GONE);
            imgFour.setVisibility(View.GONE);
            imgSix.setVisibility(View.VISIBLE);
            imgEight.setVisibility(View.GONE);
            imgCustom.setVisibility(View.GONE);

            slideTime = 6;
            totalTime = slideTime * frameCount;
            updateCustomLabel(slideTime, totalTime);
            applySelection();
        }
    }

    class EightSecondListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            imgTwo.setVisibility(View.GONE);
            imgFour.setVisibility(View.GONE);
            imgSix.setVisibility(View.GONE);
            imgEight.setVisibility(View.VISIBLE);
            imgCustom.setVisibility(View.GONE);

            slideTime = 8;
            totalTime = slideTime * frameCount;
            updateCustomLabel(slideTime, totalTime);
            applySelection();
        }
    }

    class CustomTimeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            imgTwo.setVisibility(View.GONE);
            imgFour.setVisibility(View.GONE);
            imgSix.setVisibility(View.GONE);
            imgEight.setVisibility(View.GONE);
            imgCustom.setVisibility(View.VISIBLE);

            // The custom marker is shown before the dialog; if it is cancelled, the marker stays
            // while slideTime keeps its earlier value.
            showCustomDialog();
        }
    }
}
