package images.tovideo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.r;
import android.support.v7.app.c;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;

import images.tovideo.album.AlbumFragment;

import top.app.moviemaker.weddingvideomaker.R;

/**
 * Shows the drafts through an AlbumFragment placed in R.id.framefragment.
 */
public class DraftActivity extends c
{
    ImageButton backButton;
    View.OnClickListener backListener;
    d_2 imageLoader;
    ImageButton nextButton;
    TextView titleView;
    
    public DraftActivity() {
        this.backListener = new DraftBackClickListener();
    }
    
    private void initImageLoader() {
        // Same loader configuration that DisplayAlbumActivity builds.
        final e_2 config = new e_2.a_2(this.getApplicationContext()).a(new com.b.a.a.b.a.c()).a(new c_2.a_2().b(true).c(true).a(Bitmap.Config.RGB_565).a(new com.b.a.b.c.b_2(400)).a()).a();
        (this.imageLoader = d_2.a()).a(config);
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_draft);
        // Must run before the fragment is built, because AlbumFragment takes the loader in its
        // constructor.
        this.initImageLoader();
        final AlbumFragment albumFragment = new AlbumFragment(this, this.imageLoader);
        final r transaction = this.getSupportFragmentManager().a();
        transaction.a(R.id.framefragment, albumFragment);
        transaction.c();
        (this.titleView = (TextView)this.findViewById(R.id.toolbar_title)).setText("My Drafts");
        final Toolbar.b_2 layoutParams = (Toolbar.b_2)this.titleView.getLayoutParams();
        layoutParams.a = 17;
        this.titleView.setLayoutParams(layoutParams);
        (this.backButton = (ImageButton)this.findViewById(R.id.ivBtnBack)).setOnClickListener(this.backListener);
        (this.nextButton = (ImageButton)this.findViewById(R.id.ivBtnNextforsave)).setVisibility(8);
    }
    
    /**
     * The toolbar back button does the same as the system back key.
     */
    class DraftBackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view) {
            DraftActivity.this.onBackPressed();
        }
    }
}
