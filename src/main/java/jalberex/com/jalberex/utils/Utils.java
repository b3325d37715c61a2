/*
 * Static helpers shared by the screens: reading a video id from a link, counting conversions,
 * refreshing the stored related videos, checking connectivity and tagging downloaded MP3s.
 * increaseConvertions and loadRelateds work as a pair through the preference file: the first
 * stores the id that the second reads.
 */
package jalberex.com.jalberex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.orm.SugarRecord;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.models.YouTubeVideo;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final Pattern VIDEO_ID = Pattern.compile("^(?:https?://)?(?:www\\.|m\\.)?(?:youtu\\.be/|youtube\\.com/watch\\?(?:.*&)?v=)?([A-Za-z0-9_-]{11})(?:[?&#].*)?$");

    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * The id in a youtu.be/ID or youtube.com/watch?v=ID link, or a bare id; null for anything else.
     */
    public static String getYouTubeVideoId(String text) {
        Matcher matcher = VIDEO_ID.matcher(text.trim());
        // For "youtu.be/Ab3dE5gH7jK?t=10", group 1 is "Ab3dE5gH7jK".
        return matcher.matches() ? matcher.group(1) : null;
    }

    public static void increaseConvertions(Context context, String videoId) {
        SharedPreferences preferences = context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so a loadRelateds call right after
        // this one reads the new id.
        preferences.edit()
                .putInt("CONVERTIONS", preferences.getInt("CONVERTIONS", 0) + 1)
                .putString("LAST_CONVERTION_VIDEO_ID", videoId)
                .apply();
    }

    /**
     * Replaces the stored related videos with those of the last converted video.
     */
    public static void loadRelateds(Context context) {
        // Empty when nothing has been converted yet.
        String videoId = context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getString("LAST_CONVERTION_VIDEO_ID", "");
        API.sendConvertRequest(context, null, API.CONVERTER_URL + "related?videoId=" + videoId, Request.Method.GET, new ServerResponseListener() {
            @Override
            public void responseListener(String response) {
                // The old rows are deleted only once an answer arrives; on error they stay as they
                // were.
                YouTubeVideo.deleteAll(YouTubeVideo.class);
                SugarRecord.saveInTx(Arrays.asList(new Gson().fromJson(response, YouTubeVideo[].class)));
            }

            @Override
            public void errorListener(int errorCode) {
                Log.d("relateds", "" + errorCode);
            }
        });
    }

    public static boolean isInternetAvailable(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sets the ID3 album of a downloaded MP3 to the app's name. Other and missing files are left
     * alone.
     */
    public static void changeAlbumID3Tag(Context context, Download download) {
        String path = download.getFilepath();
        // The extension check ignores case, so ".MP3" passes too.
        if (path == null || !path.toLowerCase().endsWith(".mp3") || !isFileExists(path)) {
            return;
        }
        String album = context.getString(R.string.app_name);
        try {
            Mp3File mp3File = new Mp3File(path);
            // A file without an ID3v2 tag gets a new version 2.4 tag.
            ID3v2 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : new ID3v24Tag();
            // A file that already has the album is not rewritten.
            if (!album.equals(tag.getAlbum())) {
                tag.setAlbum(album);
                mp3File.setId3v2Tag(tag);
                // Writing to a sibling file and then renaming it over the path avoids saving over
                // the file Mp3File was read from.
                File tagged = new File(path + ".tagged");
                mp3File.save(tagged.getPath());
                tagged.renameTo(new File(path));
            }
        } catch (Exception e) {
            // Any failure is only logged; the caller gets no error.
            Log.d("id3", path, e);
        }
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }
}
