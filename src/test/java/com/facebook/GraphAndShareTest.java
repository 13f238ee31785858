/*
 * Tests with Robolectric that Facebook SDK Graph requests and ShareApi are answered from a
 * facebook-graph folder in external storage. Each subfolder is an album of its image files, a
 * posts folder holds shared videos, and LocalGraph.idOf maps such names to ids. get and share turn
 * the SDK's asynchronous callbacks into return values by idling the main looper.
 */
package com.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphAndShareTest {

    private File graph;
    private final GraphResponse[] answer = new GraphResponse[1];

    @Before
    public void logIn() {
        // The folder is only located here; each test creates the files it needs.
        graph = new File(Environment.getExternalStorageDirectory(), "facebook-graph");
        // No Activity is passed; the requests below use whatever current access token this leaves
        // once the looper is idled.
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("user_photos"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void logOut() {
        LoginManager.getInstance().logOut();
    }

    @Test
    public void albumsAndPhotosComeFromTheFolder() throws Exception {
        File beach = new File(graph, "Beach");
        write(new File(beach, "b.png"), "png");
        write(new File(beach, "a.jpg"), "jpg");
        // A text file sits beside the images so the test can expect it to be left out of the
        // photos.
        write(new File(beach, "notes.txt"), "not a photo");
        assertTrue(new File(graph, "Empty").mkdirs());
        // posts holds a video and is expected not to count as an album, which gives two albums.
        write(new File(graph, "posts/1_v.mp4"), "video");

        JSONArray albums = get("/me/albums", null).getJSONObject().getJSONArray("data");
        assertEquals(2, albums.length());
        assertEquals("Beach", albums.getJSONObject(0).getString("name"));
        assertEquals("Empty", albums.getJSONObject(1).getString("name"));

        String albumId = albums.getJSONObject(0).getString("id");
        JSONArray photos = get("/" + albumId + "/photos", "source,picture,created_time")
                .getJSONObject().getJSONArray("data");
        assertEquals(2, photos.length());
        JSONObject first = photos.getJSONObject(0);
        // a.jpg is expected first although it was written second, and its source is the file's own
        // URI.
        assertEquals(Uri.fromFile(new File(beach, "a.jpg")).toString(), first.getString("source"));
        assertEquals(first.getString("source"), first.getString("picture"));
        // created_time must look like an ISO timestamp in UTC: a date, then T, the time and +0000.
        assertTrue(first.getString("created_time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000"));
        assertEquals(0, get("/" + albums.getJSONObject(1).getString("id") + "/photos", "source")
                .getJSONObject().getJSONArray("data").length());
        assertEquals(2, get("/me/photos/uploaded", "source").getJSONObject().getJSONArray("data").length());
    }

    @Test
    public void unknownPathGivesAnError() {
        GraphResponse response = get("/me/friends", null);
        assertNotNull(response.getError());
        assertNull(response.getJSONObject());
        // An id made for a folder that does not exist must still give an error.
        assertNotNull(get("/" + LocalGraph.idOf("Nowhere") + "/photos", null).getError());
    }

    @Test
    public void shareCopiesTheVideoAndAnswersItsId() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
        write(video, "frames");
        Object result = share(video);
        File[] posts = new File(graph, LocalGraph.POSTS).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, posts.length);
        assertArrayEquals("frames".getBytes(), java.nio.file.Files.readAllBytes(posts[0].toPath()));
        // The post id is expected to be the id of the copy's path under posts.
        assertEquals(LocalGraph.idOf("posts/" + posts[0].getName()), ((Sharer.Result) result).getPostId());

        // A missing file must end in onError rather than onSuccess.
        assertTrue(share(new File(video.getParentFile(), "missing.mp4")) instanceof FacebookException);
    }

    private GraphResponse get(String path, String fields) {
        Bundle parameters = new Bundle();
        // A null fields value is put into the Bundle as it is.
        parameters.putString("fields", fields);
        new GraphRequest(AccessToken.getCurrentAccessToken(), path, parameters, HttpMethod.GET,
                response -> answer[0] = response).executeAsync();
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    private static Object share(File video) throws InterruptedException {
        final Object[] outcome = new Object[1];
        ShareVideoContent content = new ShareVideoContent.Builder().setContentDescription("text")
                .setVideo(new ShareVideo.Builder().setLocalUrl(Uri.fromFile(video)).build()).build();
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) { outcome[0] = result; }
            public void onCancel() { }
            public void onError(FacebookException error) { outcome[0] = error; }
        });
        // Polls up to 200 times at 10 ms, about two seconds in all, idling the looper each time.
        // If neither callback came, null is returned, as it also is after onCancel.
        for (int i = 0; i < 200 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    private static void write(File file, String text) throws IOException {
        // Creates any folders that don't exist yet, such as the album folder for its first file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }
}
