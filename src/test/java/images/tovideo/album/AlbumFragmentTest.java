package images.tovideo.album;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import images.tovideo.activity.DraftActivity;
import top.app.moviemaker.weddingvideomaker.R;

import static images.tovideo.PhotoTestSupport.photo;
import static images.tovideo.PhotoTestSupport.reset;
import static images.tovideo.PhotoTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    @Test
    public void draftsLeaveOutThePreviewFolderAndGoWithTheirFolder() throws Exception {
        String app = reset().getString(R.string.app_folder_name);
        File draft = photo(app + "/Old", "frame_00001.jpg", 40, 40, Color.RED).getParentFile();
        photo(app + "/QyzxcTmp", "frame_00001.jpg", 40, 40, Color.BLUE);
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos);
        assertEquals(1, list.getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.ivBtnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(draft.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
