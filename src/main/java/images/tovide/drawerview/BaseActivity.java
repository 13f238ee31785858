/*
 * Gives subclasses a toolbar button that opens a popup menu dialog and, unless disabled, builds a
 * DrawerMenu and starts loading its app list. Subclasses call setContentView with a layout that
 * holds the maintoolbar and drawerbutton views. The override looks them up and wires the button to
 * showMenuDialog. It then runs initDrawer before loadDrawer, because loadDrawer uses the
 * DrawerMenu that initDrawer creates. The dialog's rows open the drafts screen, a store page or a
 * developer page, start a share chooser, or dismiss the dialog.
 */
package images.tovide.drawerview;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import images.tovideo.activity.DraftActivity;

import top.app.moviemaker.weddingvideomaker.R;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Stays null until initDrawer runs, so loadDrawer can only be called after initDrawer.
	 */
	DrawerMenu drawerMenu;
	protected DrawerLayout drawerLayout;
	Toolbar toolbar;
	/**
	 * Holds the dialog that showMenuDialog built most recently; the dismiss row's listener reads
	 * this field at click time, so it closes that dialog.
	 */
	AlertDialog dialog;
	AlertDialog.Builder dialogBuilder;

	ImageView drawerButton;

	/**
	 * Inflates the layout with no parent, shows it as an AlertDialog, then looks up each row by
	 * id; the layout must contain every id used here, or findViewById returns null and
	 * setOnClickListener throws.
	 */
	private void showMenuDialog(int dialogLayout) {
		dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		View dialogView = inflater.inflate(dialogLayout, null);
		dialogBuilder.setView(dialogView);
		dialog = dialogBuilder.create();
		// The animation and transparent background are set before show() so they already apply on
		// the first display.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		dialog.show();
		// The size and position are applied after show(); copyFrom keeps the other window
		// attributes, then the window becomes 900 by 1108 pixels, offset 70 pixels from the
		// top-left corner that the gravity selects.
		WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
		attributes.copyFrom(dialog.getWindow().getAttributes());
		attributes.width = 900;
		attributes.height = 1108;
		attributes.x = 70; // x position
		attributes.y = 70; // y position
		dialog.getWindow().setAttributes(attributes);

		LinearLayout lldraft = (LinearLayout) dialogView.findViewById(R.id.lldraft);
		lldraft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), DraftActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout llgetthemes = (LinearLayout) dialogView.findViewById(R.id.llgetthemes);

		LinearLayout llrateus = (LinearLayout) dialogView
				.findViewById(R.id.llrateus);
		llrateus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The application context is not an activity, so Android needs
				// FLAG_ACTIVITY_NEW_TASK to start an activity from it.
				getApplicationContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=top.app.moviemaker.weddingvideomaker"))
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});

		LinearLayout llmorebydeveloper = (LinearLayout)dialogView.findViewById(R.id.llmorebydeveloper);
		llmorebydeveloper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent moreApps = new Intent(Intent.ACTION_VIEW, Uri.parse
						("https://play.google.com/store/apps/developer?id="));

				getApplicationContext().startActivity(moreApps.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		LinearLayout llclose = (LinearLayout) dialogView
				.findViewById(R.id.lltellafriendd);
		// Tapping this row only dismisses the dialog held in the dialog field.
		llclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout lltellafriend = (LinearLayout) dialogView
				.findViewById(R.id.lltellafriend);
		lltellafriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");

				share.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Video Maker App");
				share.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"Create your Video Story By - https://play.google.com/store/apps/details?id=top.app.moviemaker.weddingvideomaker");
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The chooser is started from the application context, so it needs its own new-task flag
				getApplicationContext().startActivity(Intent.createChooser(share, "Share Application")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});

	}

	private void initDrawer() {
		drawerMenu = new DrawerMenu(this);
		drawerMenu.attach(this);
	}

	/**
	 * Subclasses can override this to return false; setContentView then creates no DrawerMenu and
	 * loads nothing.
	 */
	protected boolean isDrawerEnabled() {
		return true;
	}

	protected void loadDrawer() {
		drawerMenu.loadApps();
	}

	@Override
	public void setContentView(int layoutResID) {
		// The superclass inflates the layout first, so the findViewById calls below can find its
		// views; a missing drawerbutton makes setOnClickListener throw.
		super.setContentView(layoutResID);

		toolbar = (Toolbar) findViewById(R.id.maintoolbar);
		drawerButton = (ImageView) findViewById(R.id.drawerbutton);

		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuDialog(R.layout.dialog_postive_layouttttt);
			}
		});

		// The order matters: loadDrawer dereferences the drawerMenu field that initDrawer assigns.
		if (isDrawerEnabled()) {
			initDrawer();
			loadDrawer();
		}
	}
}
