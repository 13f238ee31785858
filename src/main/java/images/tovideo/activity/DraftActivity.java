/*
 * Shows the user's drafts by placing an AlbumFragment in R.id.framefragment under a toolbar titled
 * "My Drafts". onCreate configures the shared ImageLoader first, because the fragment is built
 * with it. It then centers the title, wires back and hides the next button. The toolbar back
 * button calls onBackPressed, so it behaves exactly like system back.
 */
package images.tovideo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import images.tovideo.album.AlbumFragment;

import top.app.moviemaker.weddingvideomaker.R;

public class DraftActivity extends AppCompatActivity
{
    ImageButton backButton;
    View.OnClickListener backListener;
    ImageLoader imageLoader;
    ImageButton nextButton;
    TextView titleView;
    
    public DraftActivity() {
        // Created at construction and attached to the back button in onCreate.
        this.backListener = new DraftBackClickListener();
    }
    
    private void initImageLoader() {
        // Same setup as DisplayAlbumActivity: weak memory cache, memory and disk caching, RGB_565
        // bitmaps and a 400 ms fade-in.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build()).build();
        (this.imageLoader = ImageLoader.getInstance()).init(config);
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_draft);
        // Must come before the fragment is constructed, which takes imageLoader as an argument.
        this.initImageLoader();
        final AlbumFragment albumFragment = new AlbumFragment(this, this.imageLoader);
        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.framefragment, albumFragment);
        // commit schedules the add, so the fragment attaches after this call returns rather than
        // during it.
        transaction.commit();
        (this.titleView = (TextView)this.findViewById(R.id.toolbar_title)).setText("My Drafts");
        // The cast requires the title's parent to be a Toolbar; any other parent throws
        // ClassCastException.
        final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams)this.titleView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        this.titleView.setLayoutParams(layoutParams);
        (this.backButton = (ImageButton)this.findViewById(R.id.ivBtnBack)).setOnClickListener(this.backListener);
        (this.nextButton = (ImageButton)this.findViewById(R.id.ivBtnNextforsave)).setVisibility(View.GONE);
    }
    
    class DraftBackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            DraftActivity.this.onBackPressed();
        }
    }
}
