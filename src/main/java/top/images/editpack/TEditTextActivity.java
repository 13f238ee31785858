/*
 * Shows the passed words in a field; Next returns them with their measured bounds, and Back
 * finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package top.images.editpack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * Edits the words of one text overlay: given "stringtext", returns RESULT_OK with the new "stringtext"
 * and "rectstring", the bounds of the words at the field's text size (Rect.flattenToString).
 */
public class TEditTextActivity extends AppCompatActivity {
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        editText = findViewById(R.id.et_text);
        String text = getIntent().getStringExtra("stringtext");
        editText.setText(text == null ? "" : text);
        findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ivBtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String words = editText.getText().toString();
                Rect bounds = new Rect();
                // Bounds come from the field's own Paint, so they reflect its text size and
                // typeface, and they are relative to an origin at the start of the baseline.
                editText.getPaint().getTextBounds(words, 0, words.length(), bounds);
                // Both extras go back in one Intent; flattenToString gives a string that
                // Rect.unflattenFromString reads back.
                setResult(Activity.RESULT_OK, new Intent().putExtra("stringtext", words).putExtra("rectstring", bounds.flattenToString()));
                finish();
            }
        });
    }
}
