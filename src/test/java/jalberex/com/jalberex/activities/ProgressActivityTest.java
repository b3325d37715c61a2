/*
 * Drives ProgressActivity under Robolectric with a DownloadManager shadow whose new downloads
 * start pending. Tests seed downloads through download(), which enqueues a request, forces its
 * status and byte counts, and saves a Download record under the same id. row() and swipe() then
 * read and drag the rows of the RecyclerView. The tests cover a conversion followed to 100% and
 * downloaded once even across a recreate, list order and percent text, opening a finished file,
 * and swipe removal with its ask-once dialog and album tagging.
 */
package jalberex.com.jalberex.activities;

import static jalberex.com.jalberex.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.TestSupport;
import jalberex.com.jalberex.models.Download;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProgressActivityTest.SizedDownloadManager.class)
public class ProgressActivityTest {
    /**
     * Robolectric's DownloadManager as the real one answers: a new download is pending, and the
     * sizes read as ints too.
     */
    @Implements(DownloadManager.class)
    public static class SizedDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            // Robolectric assigns the id first, then the status is forced to pending; download()
            // overwrites this status for the rows it seeds.
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            Cursor result = super.query(query);
            String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_URI};
            // The rebuilt cursor has only these five columns, so getColumnIndex for any other
            // column returns -1 on it.
            MatrixCursor cursor = new MatrixCursor(columns);
            while (result.moveToNext()) {
                // Status, bytes so far, total size and URI are copied from Robolectric's row, and
                // reason is always 0. MatrixCursor returns any Number through intValue, so the
                // long sizes can be read with getInt as well as getLong.
                cursor.addRow(new Object[]{result.getInt(result.getColumnIndex(columns[0])), result.getLong(result.getColumnIndex(columns[1])), result.getLong(result.getColumnIndex(columns[2])), 0, result.getString(result.getColumnIndex(columns[4]))});
            }
            return cursor;
        }
    }

    DownloadManager downloadManager;

    @Before
    public void start() throws Exception {
        TestSupport.startConverter();
        // Set before each test so that download() and the assertions use the same shadowed service
        // as the activity.
        downloadManager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** A download in DownloadManager with the given state, and its record. */
    long download(String title, int status, long bytesSoFar, long totalSize) {
        // The enqueue id is what links this DownloadManager entry to the Download record saved
        // below.
        long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("https://api.converter.example/files/" + title)));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        // These setters overwrite the pending status from enqueue; for example 30 of 100 bytes
        // with STATUS_PAUSED is listed as 30%.
        request.setStatus(status);
        request.setBytesSoFar(bytesSoFar);
        request.setTotalSize(totalSize);
        // The record's path is the title inside the cache dir, so a test can write that file
        // beforehand, as the last test does for done.mp3 and running.mp3.
        new Download(id, title, new File(RuntimeEnvironment.getApplication().getCacheDir(), title).getPath()).save();
        return id;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, which makes
     * this throw; callers wait for the holder first when the list has just changed.
     */
    static TextView row(RecyclerView list, int position, int id) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static void swipe(RecyclerView list, int position) throws Exception {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The gesture runs along the vertical middle of the row, so every event lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Moves go in 10 px steps, each timed x ms after the down, ending at the list width; a
        // list narrower than 10 px gets no move events at all.
        for (int x = 10; x <= list.getWidth(); x += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event comes 10 ms after the last possible move, so event times keep increasing.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + list.getWidth() + 10, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
    }

    @Test
    public void pollsTheConversionToTheEndThenDownloadsItOnce() throws Exception {
        ConvertFormActivity form = Robolectric.buildActivity(ConvertFormActivity.class).setup().get();
        Intent intent = ConvertFormActivityTest.convertedIntent(form, "https://youtu.be/Ab3dE5gH7jK");
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class, intent).setup();
        // The title is asserted right after setup, before any polling, so it must come from the
        // intent.
        assertEquals("Morning Jazz Piano for Work", ((TextView) controller.get().findViewById(R.id.progress_title)).getText());

        // The record is expected only once polling has finished, which is why the percent can be
        // asserted as 100% straight after.
        waitFor(() -> Download.count(Download.class) == 1);
        assertEquals("100%", ((TextView) controller.get().findViewById(R.id.progress_percent)).getText());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        Download download = Download.first(Download.class);
        assertEquals("Morning Jazz Piano for Work", download.getTitle());
        // The file goes in the Download folder, named after the conversion title with an .mp3
        // extension.
        assertTrue(download.getFilepath().endsWith("/Download/Morning Jazz Piano for Work.mp3"));
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.downloads_list)).getAdapter().getItemCount());

        // recreate destroys and rebuilds the activity with the same intent; the checks below
        // expect no second request and no second record, so a finished conversion is not
        // downloaded again.
        controller.recreate();
        waitFor(() -> "100%".equals(((TextView) controller.get().findViewById(R.id.progress_percent)).getText().toString()));
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals(1, Download.count(Download.class));
    }

    @Test
    public void listsDownloadsNewestFirstAndOpensFinishedOnes() throws Exception {
        // Seeded oldest to newest; the list is expected newest first, so the order is running,
        // failed, done, paused.
        download("paused.mp3", DownloadManager.STATUS_PAUSED, 30, 100);
        download("done.mp3", DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        download("failed.mp4", DownloadManager.STATUS_FAILED, 0, 100);
        download("running.mp3", DownloadManager.STATUS_RUNNING, 1000000, 4000050);
        ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.downloads_list);

        assertEquals("running.mp3", row(list, 0, R.id.title).getText());
        // 1000000 of 4000050 bytes is 24.9997%, shown as 25%, so the percent is rounded;
        // truncation would give 24%.
        assertEquals("25%", row(list, 0, R.id.progress_percent).getText());
        assertEquals("Failed", row(list, 1, R.id.progress_percent).getText());
        assertEquals("100%", row(list, 2, R.id.progress_percent).getText());
        assertEquals("30%", row(list, 3, R.id.progress_percent).getText());

        // A click on the running download gives the not-loaded toast instead of opening it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(activity.getString(R.string.file_not_loaded), ShadowToast.getTextOfLatestToast());
        // Position 2 is done.mp3, which succeeded, so a click opens it with an audio/mpeg view
        // intent.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
    }

    @Test
    public void aSwipeAsksThenRemovesTheDownloadAndRemembersTheAnswer() throws Exception {
        // second is newer, so it is at row 0 and is the one swiped.
        download("first.mp3", DownloadManager.STATUS_RUNNING, 50, 100);
        long second = download("second.mp3", DownloadManager.STATUS_RUNNING, 50, 100);
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(ProgressActivity.class).setup().get().findViewById(R.id.downloads_list);

        swipe(list, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.never_ask_again_checkbox)).setChecked(true);
        // The test expects this button to remove both the record and second's DownloadManager
        // entry.
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, Download.count(Download.class));
        assertFalse(downloadManager.query(new DownloadManager.Query().setFilterById(second)).moveToNext());

        // The list refreshes after the removal, so the test waits until row 0, now first.mp3, is
        // laid out again.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        swipe(list, 0);
        waitFor(() -> Download.count(Download.class) == 0);
        // The same dialog is still the latest, so the remembered answer removed first.mp3 without
        // asking again.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aReusedRowShowsOnlyItsNewDownloadAndAnUnfinishedFileStaysAsItIs() throws Exception {
        // The remembered answer is stored before the activity starts, so the swipe below removes
        // without a dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("jalberex_preferences", Context.MODE_PRIVATE).edit().putString("NEVER_ASK_AGAIN_ABOUT_KEEP", "yes").commit();
        // gone keeps its record but loses its DownloadManager entry, so its row has no state to
        // show.
        downloadManager.remove(download("gone.mp3", DownloadManager.STATUS_SUCCESSFUL, 100, 100));
        download("done.mp3", DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        download("running.mp3", DownloadManager.STATUS_RUNNING, 50, 100);
        File done = new File(RuntimeEnvironment.getApplication().getCacheDir(), "done.mp3");
        File partial = new File(RuntimeEnvironment.getApplication().getCacheDir(), "running.mp3");
        Files.write(done.toPath(), TestSupport.mp3Frames());
        Files.write(partial.toPath(), TestSupport.mp3Frames());
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(ProgressActivity.class).setup().get().findViewById(R.id.downloads_list);

        // running.mp3 is newest, so row 0 is the unfinished download being removed.
        swipe(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        // Advances the main looper clock by two seconds, so tasks posted up to then run before the
        // rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("100%", row(list, 0, R.id.progress_percent).getText());
        // gone's row shows empty text rather than a percent left over from the download the reused
        // view showed before.
        assertEquals("", row(list, 1, R.id.progress_percent).getText().toString());
        // The unfinished file keeps its exact bytes, while the finished done.mp3 gets the album
        // tag.
        assertArrayEquals(TestSupport.mp3Frames(), Files.readAllBytes(partial.toPath()));
        assertEquals("Jalberex", new Mp3File(done.getPath()).getId3v2Tag().getAlbum());
    }
}
