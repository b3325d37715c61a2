/*
 * Checks Utils on its own: the video id taken from pasted text, durations formatted from seconds
 * through YouTubeVideo, and the album tag written into mp3 files only.
 */
package jalberex.com.jalberex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;
import com.mpatric.mp3agic.Mp3File;

import jalberex.com.jalberex.TestSupport;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.models.YouTubeVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void videoIdsComeFromTheThreeLinkFormsOnly() {
        // Short links, watch links with v among other parameters, and a bare 11-character id are
        // accepted.
        assertEquals("Ab3dE5gH7jK", Utils.getYouTubeVideoId("https://youtu.be/Ab3dE5gH7jK"));
        assertEquals("Ab3dE5gH7jK", Utils.getYouTubeVideoId("https://www.youtube.com/watch?feature=share&v=Ab3dE5gH7jK&t=5"));
        // Spaces around a bare id are trimmed; plain words and a watch link on another host give
        // null.
        assertEquals("Ab3dE5gH7jK", Utils.getYouTubeVideoId(" Ab3dE5gH7jK "));
        assertNull(Utils.getYouTubeVideoId("jazz piano"));
        assertNull(Utils.getYouTubeVideoId("https://example.com/watch?v=Ab3dE5gH7jK"));
    }

    @Test
    public void durationsAreFormattedFromSeconds() {
        String[] durations = new String[4];
        int i = 0;
        for (int seconds : new int[]{253, 62, 3723, 0}) {
            // Gson fills only the duration field. 253 s gives 4:13, 62 gives 1:02 with padded
            // seconds, 3723 = 3600 + 120 + 3 gives 1:02:03, and 0 gives an empty string.
            durations[i++] = new Gson().fromJson("{\"duration\":" + seconds + "}", YouTubeVideo.class).getFormatedDuration();
        }
        assertArrayEquals(new String[]{"4:13", "1:02", "1:02:03", ""}, durations);
    }

    @Test
    public void theAlbumOfAnMp3BecomesTheAppsNameAndOtherFilesStayAsTheyAre() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] frames = TestSupport.mp3Frames();
        File mp3 = new File(context.getCacheDir(), "song.mp3");
        File mp4 = new File(context.getCacheDir(), "video.mp4");
        Files.write(mp3.toPath(), frames);
        Files.write(mp4.toPath(), frames);

        // Both files hold identical bytes, so the mp3 being tagged and the mp4 staying
        // byte-identical must come from the records, not the file contents.
        Utils.changeAlbumID3Tag(context, new Download(1, "song", mp3.getPath()));
        Utils.changeAlbumID3Tag(context, new Download(2, "video", mp4.getPath()));

        assertEquals("Jalberex", new Mp3File(mp3.getPath()).getId3v2Tag().getAlbum());
        assertArrayEquals(frames, Files.readAllBytes(mp4.toPath()));
    }
}
