/*
 * Shows one image per theme. A tap shows the edit menu, hides the sub menu, clears the selected
 * items kept in the AdHelper singleton, records the theme there as the selection, notifies the
 * optional callback and opens a progress dialog that cannot be dismissed by the user. A Handler
 * then checks every 100 ms whether ImageCreatorService.isFinished is set. Once it is set, the
 * check closes the dialog, clears the flag and starts the service with the selected theme as the
 * "selected_theme" extra.
 */
package images.tovideo.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import images.tovideo.ImageCreatorService;
import images.tovideo.ads.AdHelper;
import images.tovideo.theme.ThemeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import top.app.moviemaker.weddingvideomaker.R;
import top.app.moviemaker.weddingvideomaker.VideoMakerActivity;

public class EffectAdapter extends RecyclerView.Adapter {
	List<ThemeType> items;
	Context context;
	LayoutInflater inflater;
	EffectCallback callback;
	ProgressDialog progressDialog;
	/**
	 * Singleton shared with the rest of the app; the theme stored here on a tap is read back by
	 * ServiceWaitRunnable.
	 */
	private AdHelper themeManager = AdHelper.getInstance();

	/**
	 * The no-argument Handler uses the Looper of the thread that builds the adapter, so the polls
	 * run on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * A single runnable instance is reused; each tap posts it again, and each run either finishes
	 * or reposts itself.
	 */
	Runnable pollRunnable = new ServiceWaitRunnable();
	private ArrayList<String> themeNames;

	public EffectAdapter(Context context, List<ThemeType> items, EffectCallback callback) {
		this.callback = callback;
		this.items = items;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.themeNames = themeManager.getThemeNames();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createEffectHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, final int position) {
		EffectViewHolder viewHolder = (EffectViewHolder) holder;
		bindEffect(viewHolder, position);
	}

	public void bindEffect(EffectViewHolder viewHolder, final int position) {
		// The image comes from the theme's drawable id, and the content description is the theme's
		// name().
		viewHolder.effectImage.setImageDrawable(context.getResources().getDrawable(items.get(position).getDrawableId()));
		viewHolder.effectImage.setContentDescription(items.get(position).name());
		viewHolder.effectImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoMakerActivity.editMenu.setVisibility(View.VISIBLE);
				VideoMakerActivity.subMenu.setVisibility(View.GONE);
				themeManager.selectedItems.clear();

				themeManager.selectedTheme = items.get(position);
				// Stores the theme's toString() form; the runnable later reads that String back
				// through getSelectedTheme().
				themeManager.setSelectedTheme(themeManager.selectedTheme.toString());
				if (callback != null)
					callback.onEffectSelected();

				// A new dialog is created on each tap and replaces the field. The runnable
				// dismisses whichever dialog the field holds when the service becomes free.
				progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("Please wait...");
				progressDialog.show();
				handler.postDelayed(pollRunnable, 100);
			}
		});
	}

	public EffectViewHolder createEffectHolder(ViewGroup parent, int viewType) {
		return new EffectViewHolder(inflater.inflate(R.layout.cardview_effect, parent, false));
	}

	// Polls every 100 ms until the image service is ready, then starts it with the chosen theme.
	class ServiceWaitRunnable implements Runnable {
		@Override
		public void run() {
			// The dialog and the service start only when both conditions hold. Otherwise the check
			// is reposted 100 ms later.
			if (ImageCreatorService.isFinished && progressDialog != null) {
				progressDialog.dismiss();
				Intent intent = new Intent(context, ImageCreatorService.class);
				intent.putExtra("selected_theme", themeManager.getSelectedTheme());
				// The flag is cleared before the service starts, so polls from later taps keep
				// waiting until the service sets it again.
				ImageCreatorService.isFinished = false;
				context.startService(intent);
			} else {
				handler.postDelayed(pollRunnable, 100);
			}
		}
	}

	public class EffectViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
		private ImageView effectImage;

		public EffectViewHolder(View itemView) {
			super(itemView);
			// The image view is looked up once per holder and reused on every rebind.
			effectImage = (ImageView) itemView.findViewById(R.id.image_effect);
		}
	}

	/**
	 * Callback Interface for Actions in the effect Adapter
	 */
	public interface EffectCallback extends Serializable {
		public void onEffectSelected();
	}
}
