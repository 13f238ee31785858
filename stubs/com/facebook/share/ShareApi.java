package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LocalGraph;
import com.facebook.share.model.ShareVideoContent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Facebook SDK's ShareApi: "posts" a local video by copying it, on a worker
 * thread, into the posts folder of the stand-in Graph (LocalGraph), with its description beside it
 * as a .txt file. The callback hears on the main looper: onSuccess with the copy's id as post id,
 * or onError when the video can't be read or copied.
 */
public final class ShareApi {

    private ShareApi() {
    }

    public static void share(final ShareVideoContent shareContent,
            final FacebookCallback<Sharer.Result> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Sharer.Result result = new Sharer.Result(post(shareContent));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new FacebookException("Video upload failed: " + e));
                        }
                    });
                }
            }
        }).start();
    }

    private static String post(ShareVideoContent shareContent) throws IOException {
        File video = new File(shareContent.getVideo().getLocalUrl().getPath());
        File posts = new File(LocalGraph.getDirectory(), LocalGraph.POSTS);
        if (!posts.isDirectory() && !posts.mkdirs()) {
            throw new IOException("Cannot create " + posts);
        }
        File copy = new File(posts, System.currentTimeMillis() + "_" + video.getName());
        InputStream in = new FileInputStream(video);
        try {
            copy(in, copy);
        } finally {
            in.close();
        }
        String description = shareContent.getContentDescription();
        if (description != null && description.length() > 0) {
            copy(new ByteArrayInputStream(description.getBytes("UTF-8")),
                    new File(copy.getPath() + ".txt"));
        }
        return LocalGraph.idOf(LocalGraph.POSTS + "/" + copy.getName());
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
