package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for Facebook's Graph API server (no SDK class): answers the paths the app asks for
 * (me, me/albums, {album-id}/photos, me/photos/uploaded) from a local folder, the system property
 * facebook.graph.dir (default: external storage/facebook-graph). Each subfolder is an album, each
 * image file in it a photo; an id is the URL-safe Base64 of the path relative to the folder;
 * picture and source are the file's file:// URI. The user's name is the system property
 * facebook.user.name (default: the OS user name). The subfolder "posts" holds what ShareApi posts.
 */
public final class LocalGraph {

    public static final String POSTS = "posts";
    private static final String IMAGE_NAME = "(?i).+\\.(jpe?g|png|gif|webp|bmp)";

    private LocalGraph() {
    }

    public static File getDirectory() {
        return new File(System.getProperty("facebook.graph.dir",
                new File(Environment.getExternalStorageDirectory(), "facebook-graph").getPath()));
    }

    public static String idOf(String relativePath) {
        return Base64.encodeToString(relativePath.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static GraphResponse answer(AccessToken accessToken, String graphPath, Bundle parameters) {
        String path = graphPath.replaceAll("^/+|/+$", "");
        String fields = parameters.getString("fields");
        // Only a missing token is refused here; the permissions the token holds are never checked,
        // whereas the Graph API refuses photo and album reads without the matching user
        // permission.
        if (accessToken == null) {
            return error("An active access token must be used to query /" + path);
        }
        try {
            if (path.equals("me")) {
                return new GraphResponse(pick(user(), fields == null ? "name" : fields), null);
            }
            List<File> albums = albums();
            JSONArray data = new JSONArray();
            if (path.equals("me/albums")) {
                for (File album : albums) {
                    JSONObject entry = new JSONObject().put("id", idOf(album.getName()))
                            .put("name", album.getName());
                    data.put(pick(entry, fields == null ? "name" : fields));
                }
            } else if (path.equals("me/photos/uploaded")) {
                for (File album : albums) {
                    addPhotos(album, fields, data);
                }
            } else {
                File album = null;
                for (File folder : albums) {
                    if (path.equals(idOf(folder.getName()) + "/photos")) {
                        album = folder;
                    }
                }
                if (album == null) {
                    return error("Unknown path components: /" + path);
                }
                addPhotos(album, fields, data);
            }
            // Every item goes into one data array with no paging object or limit, whereas the
            // Graph API splits edge results into pages.
            return new GraphResponse(new JSONObject().put("data", data), null);
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }

    private static JSONObject user() throws JSONException {
        String name = System.getProperty("facebook.user.name", System.getProperty("user.name", ""));
        if (name.isEmpty()) {
            name = "User";
        }
        return new JSONObject().put("id", idOf(name)).put("name", name);
    }

    /**
     * Keeps the id and the fields asked for that the object has, as the Graph does.
     */
    private static JSONObject pick(JSONObject all, String fields) throws JSONException {
        JSONObject picked = new JSONObject().put("id", all.get("id"));
        for (String field : fields.split(",")) {
            if (all.has(field.trim())) {
                picked.put(field.trim(), all.get(field.trim()));
            }
        }
        return picked;
    }

    private static List<File> albums() {
        List<File> albums = new ArrayList<File>();
        for (File folder : sorted(getDirectory())) {
            if (folder.isDirectory() && !folder.getName().equals(POSTS)) {
                albums.add(folder);
            }
        }
        return albums;
    }

    private static void addPhotos(File album, String fields, JSONArray data) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (File file : sorted(album)) {
            if (file.isFile() && file.getName().matches(IMAGE_NAME)) {
                String uri = Uri.fromFile(file).toString();
                JSONObject photo = new JSONObject()
                        .put("id", idOf(album.getName() + "/" + file.getName()))
                        .put("picture", uri).put("source", uri)
                        .put("created_time", format.format(new Date(file.lastModified())))
                        .put("from", user());
                data.put(pick(photo, fields == null ? "created_time" : fields));
            }
        }
    }

    private static List<File> sorted(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new ArrayList<File>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
