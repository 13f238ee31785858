/*
 * A list adapter that shows promoted apps, each row with a label and an icon loaded from a URL
 * built from the package name. Tapping a row opens the app's store page, while a ClickCountTask
 * reports the tap to a SOAP web service on a background thread. setItems replaces the whole
 * backing list and notifies observers; DrawerMenu.showApps feeds the adapter through it. Rows are
 * reused through a ViewHolder stored in each row's tag.
 */
package images.tovide.drawerview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import images.tovideo.view.CustomTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import top.app.moviemaker.weddingvideomaker.R;

public class GlobalMenuAdapter extends ArrayAdapter {

	private static Context context;
	private LayoutInflater inflater;
	ImageLoader imageLoader;

	/**
	 * setItems copies elements into this list, so later changes to the caller's list do not change
	 * the rows.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();

	public MenuItem getMenuItem(int position) {
		return items.get(position);
	}

	public void setItems(ArrayList<MenuItem> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	/**
	 * The id is the row position, so it changes when setItems reorders the items.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * index is the position in the loaded entry list, not the row position.
	 */
	public static class MenuItem {
		public String label;
		public String packageName;
		public int index;

		private MenuItem() {
		}

		public MenuItem(String label,
				String packageName, int index) {
			this.label = label;
			this.packageName = packageName;
			this.index = index;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View row;

		// Only a new row is inflated and searched for its child views; a reused row takes its
		// holder from the tag, so no findViewById runs on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			row = inflater.inflate(R.layout.item_global_menu, parent, false);

			holder.group = (LinearLayout) row.findViewById(R.id.llGroup);
			holder.icon = (ImageView) row.findViewById(R.id.ivIcon);
			holder.label = (CustomTextView) row.findViewById(R.id.tvLabel);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			row = convertView;
		}

		final MenuItem item = getMenuItem(position);

		holder.label.setText(item.label);

		 // The icon URL is a fixed path plus the package name plus ".png", so package "a.b" loads
		 // "a.b.png" from that path.
		 imageLoader.displayImage("http://www.appcatalog.example/applist/appicons/listsmallicon/"+item.packageName+".png",
		 holder.icon);

		// The listener is replaced on every bind, so a reused row opens the package of its current
		// position through the captured final item.
		holder.group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=" + item.packageName));
				// The report runs on its own and is not awaited; the store page opens whether or
				// not it succeeds.
				new ClickCountTask(item.packageName).execute();

				context.startActivity(marketIntent);
			}
		});

		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private class ViewHolder {
		LinearLayout group;
		ImageView icon;
		CustomTextView label;
	}

	protected GlobalMenuAdapter() {
		super(null, 0);
	}

	// Reports a click on the given package to the web service
	class ClickCountTask extends AsyncTask<Void, Void, String> {

		String packageName;
		/**
		 * A policy that permits all operations; doInBackground applies it to the worker thread
		 * before the network call.
		 */
		final StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		public ClickCountTask(String packageName) {
			this.packageName = packageName;
		}

		@Override
		protected String doInBackground(Void... params) {

			StrictMode.setThreadPolicy(threadPolicy);

			// The SOAPAction passed to call is this namespace, a slash, then this method name.
			SoapObject request = new SoapObject("ns_songlist",
					"clickcount_bypackagename");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			PropertyInfo propertyInfo = new PropertyInfo();
			propertyInfo.setName("packagename");
			propertyInfo.setValue(packageName);
			request.addProperty(propertyInfo);
			envelope.setOutputSoapObject(request);
			// The ksoap2 dotNet flag shapes the envelope for .NET (ASMX) services such as the
			// endpoint below.
			envelope.dotNet = true;

			// The timeout is 3 * 60 * 1000 = 180000 ms, three minutes; network and parse errors
			// are ignored and null is always returned, so the result cannot show whether the
			// report arrived.
			try {
				new HttpTransportSE(
						"http://www.appcatalog.example/vm/ws_songlist.asmx",
						3 * 60 * 1000).call("ns_songlist/clickcount_bypackagename", envelope);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}

			return null;
		}
	}

}
