/*
 * Theme picker screen. Its orientation is locked from the stored preference, and it has two tabs
 * ("ALL" and "RECOMMENDED") backed by a ViewPager with SinglePagerAdapter. setupLayout builds the
 * whole screen, and it runs both on creation and on every configuration change. Only in landscape
 * does the spinner filter ThemeListFragment.themeItems by name and push the result through the
 * static ThemeListFragment.themeCallback. The spinner and its adapter are static fields that stay
 * between instances; onDestroy nulls the spinner and empties the image loader caches.
 */
package images.tovideo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import images.tovideo.adapter.ThemeSpinnerAdapter;
import images.tovideo.album.SinglePagerAdapter;
import images.tovideo.album.ThemeListFragment;
import images.tovideo.utils.AppUtils;
import images.tovideo.utils.PreferenceManager;
import images.tovideo.view.CustomTextView;

import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

public class ThemeTabActivity extends AppCompatActivity {
	
	ImageLoader imageLoader;
	Context context;
	Toolbar toolbar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton saveButton;
	TextView firstTab, secondTab;
	View firstUnderline, secondUnderline;
	ViewPager viewPager;
	SinglePagerAdapter fragmentAdapter;
	/**
	 * Passed to SinglePagerAdapter as its page argument.
	 */
	int pageCount = 1;
	View.OnClickListener backListener = new ThemeBackClickListener();
	View.OnClickListener firstTabListener = new FirstTabClickListener();
	View.OnClickListener secondTabListener = new SecondTabClickListener();
	CustomTextView headerText;
	public static Spinner themeSpinner;
	int spinnerId = R.id.spinnerZ;
	public static ThemeSpinnerAdapter themeAdapter;
	/**
	 * Holds the theme-type code given to ThemeSpinnerAdapter: "n", "p" or "l", chosen in initTabs.
	 */
	static String selectedType = "";
	
	@Override
	@SuppressLint("WrongConstant")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Both branches build the same layout; only the locked orientation differs.
		if(PreferenceManager.getOrientation().equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setupLayout();
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setupLayout();
		}

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void setupLayout() {
		setContentView(R.layout.activity_audio_list);
		
		context = this;
		
		// The loader is configured only once per instance; onDestroy sets it back to null, so the
		// next instance configures it again.
		if(imageLoader == null)
			initImageLoader();

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		
		initTabs();
		initViewPager();


		if(PreferenceManager.getOrientation().equals("landscape")) {
			// In landscape the spinner uses whatever themeAdapter holds. initTabs builds a new one
			// only when AppUtils.progress is 1; otherwise the adapter from an earlier run is kept.
			themeSpinner.setAdapter(themeAdapter);
			themeSpinner.setOnItemSelectedListener(new SpinnerSelectListener());
		}
	}
	
	@Override
	protected void onDestroy() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
		// ImageLoader.getInstance returns one shared loader, so clearing its memory and disk
		// caches affects every screen that uses it.
		if(imageLoader != null) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
			imageLoader = null;
		}
		themeSpinner = null;
	}
	
	private void resetTabs() {
		firstTab.setTextColor(getResources().getColor(R.color.gray_dark));
		firstUnderline.setVisibility(View.INVISIBLE);
		
		secondTab.setTextColor(getResources().getColor(R.color.gray_dark));
		secondUnderline.setVisibility(View.INVISIBLE);
        
	}
	
	private void initTabs() {
		titleText = (TextView)findViewById(R.id.toolbar_title);
		titleText.setText("THEME");
		backButton = (ImageButton)findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		
		saveButton = (ImageButton)findViewById(R.id.ivBtnNextforsave);
		saveButton.setVisibility(View.GONE);
		
		headerText = (CustomTextView)findViewById(R.id.tvHeader);
		firstTab = (TextView)findViewById(R.id.tvTabFirst);
		firstTab.setOnClickListener(firstTabListener);
		secondTab = (TextView)findViewById(R.id.tvTabSecond);
		secondTab.setOnClickListener(secondTabListener);
		
		firstUnderline = findViewById(R.id.vFirstUnderline);
		secondUnderline = findViewById(R.id.vSecondUnderline);
		themeSpinner = (Spinner)findViewById(spinnerId);
		
		firstTab.setText("ALL");
		secondTab.setText("RECOMMENDED");
		
		// Maps the orientation to a type code: "square" to "n", "portrait" to "p", anything else
		// to "l". When VideoMakerActivity.formatIndex is 2, the code is forced to "n". For
		// example, a portrait preference with formatIndex 2 ends up as "n".
		if(AppUtils.progress == 1) {
			String orientation = PreferenceManager.getOrientation();
			
			if(orientation.equals("square")) {
				selectedType = "n";
			} else if(orientation.equals("portrait")) {
				selectedType = "p";
			} else 
				selectedType = "l";
			
			if(VideoMakerActivity.formatIndex == 2) {
				selectedType = "n";
			}
			
			themeAdapter = new ThemeSpinnerAdapter(this, selectedType);
		}
	}
	
	private void initViewPager() {
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		fragmentAdapter = new SinglePagerAdapter(getSupportFragmentManager(), pageCount, context, imageLoader);
		viewPager.setAdapter(fragmentAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
	}
	
	private void initImageLoader() {
		// Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of 4. They fade in over 400 ms. A WeakMemoryCache lets the garbage
		// collector reclaim cached bitmaps.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCache(new WeakMemoryCache())
		.defaultDisplayImageOptions(
				new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(400))
				.build())
		.build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}
	
	@Override
	public void onBackPressed() {
		// Tells the caller that no theme result comes back from a back press.
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		// Rebuilds the content view and every view reference for the new configuration, and
		// attaches the spinner listener again in landscape.
		setupLayout();
	}
	
	class SecondTabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			resetTabs();
			
			firstTab.setTextColor(getResources().getColor(R.color.gray_dark));					
			secondTab.setTextColor(getResources().getColor(R.color.white));
			secondUnderline.setVisibility(View.VISIBLE);
			
			// setCurrentItem also fires onPageSelected when the page actually changes, and that
			// applies the same tab styling again.
			viewPager.setCurrentItem(1);
		}
		
	}
	
	class FirstTabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			resetTabs();
			
			firstTab.setTextColor(getResources().getColor(R.color.white));
			secondTab.setTextColor(getResources().getColor(R.color.gray_dark));
			firstUnderline.setVisibility(View.VISIBLE);
			
			viewPager.setCurrentItem(0);
		}
		
	}
	
	class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			// Keeps the tab styling in step with swipes as well as taps. The spinner is hidden on
			// both pages, and the null checks cover the time after onDestroy.
			resetTabs();
			
			if(index == 0) {
				firstTab.setTextColor(Color.WHITE);
				if(themeSpinner != null)
					themeSpinner.setVisibility(View.GONE);
				firstUnderline.setVisibility(View.VISIBLE);
			} else if(index == 1) {
				PreferenceManager.getOrientation().equals("landscape");
					
				secondTab.setTextColor(Color.WHITE);
				if(themeSpinner != null)
					themeSpinner.setVisibility(View.GONE);
				secondUnderline.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	class ThemeBackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
		
	}


	class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// The "Select Theme" entry restores the full theme list instead of filtering it.
			if(themeSpinner.getSelectedItem().toString().equals("Select Theme")) {
				if(ThemeListFragment.themeCallback != null)
					ThemeListFragment.themeCallback.updateItems(ThemeListFragment.themeItems);
			} else {
				// Keep only the themes whose name contains the selected entry
				ArrayList selectedItems = new ArrayList<>();
				int total = ThemeListFragment.themeItems.size();
				
				String selected = themeSpinner.getSelectedItem().toString();

				for(int i = 0; i < total; i++) {
					// Each theme's name is lowercased and searched for the selected text. For
					// example, selecting "love" keeps "Lovely Heart", because "lovely heart"
					// contains "love".
					if(ThemeListFragment.themeItems.get(i).name.toLowerCase().indexOf(selected) != -1) {
						selectedItems.add(ThemeListFragment.themeItems.get(i));
					}
				}

				// The callback may not be registered yet; in that case the filtered list is built
				// but not shown.
				if(ThemeListFragment.themeCallback != null)
					ThemeListFragment.themeCallback.updateItems(selectedItems);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}

}
