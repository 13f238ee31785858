/*
 * Fills a horizontal RecyclerView with an EffectAdapter over every ThemeType value, giving it a
 * callback restored from a Bundle. restoreState must run before createView, because populateThemes
 * casts savedListener to EffectCallback while the list is built; without it the adapter gets null.
 * The restored object must implement EffectCallback, or the cast throws ClassCastException.
 */
package top.images.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import images.tovideo.adapter.EffectAdapter;
import images.tovideo.adapter.EffectAdapter.EffectCallback;
import images.tovideo.theme.ThemeType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import top.app.moviemaker.weddingvideomaker.R;

public class ThemePanel {
    LayoutInflater inflater;
    Context context;
    private RecyclerView themeList;
    Serializable savedListener;

    @SuppressLint("WrongConstant")
    public ThemePanel(Context context) {

        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void populateThemes() {
        EffectCallback callback = (EffectCallback) savedListener;
        themeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The themes appear in the enum's declaration order.
        List<ThemeType> themes = Arrays.asList(ThemeType.values());
        EffectAdapter adapter = new EffectAdapter(context, themes, callback);
        themeList.setAdapter(adapter);
    }

    @SuppressLint("InflateParams")
    public View createView() {

        View view = inflater.inflate(R.layout.view_preview_video_theme, null);
        themeList = (RecyclerView) view.findViewById(R.id.recycler_theme);

        populateThemes();

        return view;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Reads the entry under "listener"; savedInstanceState must not be null.
        savedListener = savedInstanceState.getSerializable("listener");
    }

}
