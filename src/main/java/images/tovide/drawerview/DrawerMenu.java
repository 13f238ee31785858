/*
 * Loads a list of apps to promote and routes clicks on menu rows. loadApps checks the network
 * through AppUtils and then runs LoadAppsTask. Its onPreExecute records the package name in
 * AppName.PACKAGE_NAME. The background step loads entries through AppNameLoader and keeps those
 * not installed on the device. onPostExecute shows the container and passes that list to the
 * adapter when at least one entry remains. A click goes first to the attached MenuHeaderListener,
 * then by view id to a store page, share chooser, drafts screen or developer page.
 */
package images.tovide.drawerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import images.tovideo.activity.DraftActivity;
import images.tovideo.apps.AppName;
import images.tovideo.apps.AppNameLoader;
import images.tovideo.utils.AppUtils;

import java.util.ArrayList;

import top.app.moviemaker.weddingvideomaker.R;

public class DrawerMenu extends AppCompatActivity implements View.OnClickListener {

	public interface MenuHeaderListener {
		void onGlobalMenuHeaderClick(View v);
	}

	/**
	 * Static, so every constructor call overwrites it, and all instances use the context passed
	 * most recently.
	 */
	private static Context context;

	ArrayList<GlobalMenuAdapter.MenuItem> apps;

	private GlobalMenuAdapter adapter;
	private MenuHeaderListener listener;
	LinearLayout container;

	public DrawerMenu(Context context) {
		this.context = context;
	}

	/**
	 * Any exception from the package lookup, including the not-found case, counts as not
	 * installed.
	 */
	private boolean isInstalled(String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void prepare() {
	}

	/**
	 * The activity must implement MenuHeaderListener, or this cast throws ClassCastException.
	 */
	public void attach(BaseActivity activity) {
		this.listener = (MenuHeaderListener) activity;
	}

	public void loadApps() {

		prepare();

		// With no network no task starts, and apps keeps its earlier value, which is null before
		// the first load.
		if (AppUtils.isNetworkAvailable(context)) {

			new LoadAppsTask().execute();
		}
	}

	@Override
	public void onClick(View v) {

		// Clicks are ignored entirely until attach has set a listener.
		if (listener != null) {
			listener.onGlobalMenuHeaderClick(v);

			switch (v.getId()) {

				case R.id.llrateus:

					// BaseActivity passes itself as the context, so the activity starts without a
					// new-task flag.
					context.startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ "top.app.moviemaker.weddingvideomaker")));
					break;

				case R.id.llgetthemes:

					break;

				case R.id.lltellafriend:
					// Any exception while building or starting the chooser is caught, so on
					// failure the click does nothing.
					try {
						Intent share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");

						share.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"Video Maker App");
						share.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"Create your Video Story By - "
										+ "https://play.google.com/store/apps/details?id="
										+ "top.app.moviemaker.weddingvideomaker");

						context.startActivity(Intent.createChooser(share, "Share Application"));
					} catch (Exception e) {
					}
					break;
				case R.id.lldraft:

					Intent draftIntent = new Intent(context, DraftActivity.class);
					context.startActivity(draftIntent);
					break;
				case R.id.llmorebydeveloper:
					Intent morebydeveloper = new Intent(Intent.ACTION_VIEW, Uri.parse
							("https://play.google.com/store/apps/developer?id=Example+Developer"));

					context.startActivity(morebydeveloper);
					break;
			}

		}
	}

	public class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			try {
				AppName.PACKAGE_NAME = context.getPackageName();
			} catch (Exception e) {
				AppName.PACKAGE_NAME = "android.support.v4";
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchApps(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showApps(result);
		}

		// Collects the listed apps that are not installed yet
		public Boolean fetchApps(Void... voids) {

			AppNameLoader nameLoader = new AppNameLoader();
			AppName.APP_ENTRIES = nameLoader.loadNames();
			// The list is reset before the null check, so a failed load leaves it empty and
			// returns false.
			apps = new ArrayList<GlobalMenuAdapter.MenuItem>();

			if (AppName.APP_ENTRIES == null)
				return false;

			else {
				// Each entry is split on commas into package then label, so "a.b,Editor" gives
				// MenuItem("Editor", "a.b", i); index keeps the entry's position, so with entries
				// 0 to 2 and entry 1 installed, the items have indices 0 and 2.
				for (int i = 0; i < AppName.APP_ENTRIES.length; i++) {
					String entry = AppName.APP_ENTRIES[i];
					String[] parts = entry.split(",");

					if (!isInstalled(parts[0]))
						apps.add(new GlobalMenuAdapter.MenuItem(parts[1],
								parts[0], i));
				}
			}

			return true;
		}

		@SuppressLint("WrongConstant")
		protected void showApps(Boolean result) {
			// The container is shown only after a successful load with at least one uninstalled
			// app; otherwise its visibility does not change.
			if (result && apps.size() > 0) {
				container.setVisibility(View.VISIBLE);
				adapter.setItems(apps);
			}
		}
	}

}
