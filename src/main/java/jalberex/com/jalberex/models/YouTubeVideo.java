package jalberex.com.jalberex.models;

import com.orm.SugarRecord;

/**
 * A video the converter suggests, stored as a related video or shown as a search result. Gson
 * reads it from the converter's answers.
 */
public class YouTubeVideo extends SugarRecord {
    String videoId;
    String title;
    /**
     * In seconds; 0 when unknown.
     */
    int duration;
    String thumbnailUrl;

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; "" when the duration is unknown.
     */
    public String getFormatedDuration() {
        if (duration <= 0) {
            return "";
        }
        int hours = duration / 3600;
        int minutes = duration / 60 % 60;
        int seconds = duration % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
    }
}
