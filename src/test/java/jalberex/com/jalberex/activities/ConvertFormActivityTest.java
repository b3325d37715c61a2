/*
 * Drives ConvertFormActivity under Robolectric against the converter server started before each
 * test. Answers arrive on other threads, so checks that follow a request go through waitFor, which
 * runs the main looper until the condition holds. The tests cover the start screen, converting a
 * link, the empty, offline and error cases, and a search with its ad slot and a row's own Convert
 * button.
 */
package jalberex.com.jalberex.activities;

import static jalberex.com.jalberex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.TestSupport;
import jalberex.com.jalberex.adapters.YouTubeVideoAdapter;
import jalberex.com.jalberex.fragments.RelatedsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConvertFormActivityTest {
    ConvertFormActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.startConverter();
        // setup() takes the activity through create, start and resume, so the listeners and the
        // fragment are in place.
        activity = Robolectric.buildActivity(ConvertFormActivity.class).setup().get();
    }

    /** Types the text in the link field and presses Convert. */
    static void convert(ConvertFormActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.link_edit_text)).setText(text);
        activity.findViewById(R.id.convert_button).performClick();
    }

    /** Converts the link through the form and returns the ProgressActivity intent it starts. */
    public static Intent convertedIntent(ConvertFormActivity activity, String link) throws Exception {
        convert(activity, link);
        // peek waits without consuming the start; get then takes it, so a later check sees only
        // newer starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsFormAndRelateds() {
        assertEquals("MP3", ((Spinner) activity.findViewById(R.id.format_spinner)).getSelectedItem());
        assertTrue(activity.findViewById(R.id.convert_button).isEnabled());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.relateds_fragment) instanceof RelatedsFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.relateds_fragment_title).getVisibility());

        activity.findViewById(R.id.downloads_button).performClick();
        Intent downloads = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), downloads.getComponent().getClassName());
        // No extras means ProgressActivity only lists downloads and does not poll.
        assertNull(downloads.getExtras());
    }

    @Test
    public void convertingALinkStartsProgressWithTheServersAnswer() throws Exception {
        // A watch?v= link matches the id pattern, so this converts rather than searches.
        Intent intent = convertedIntent(activity, "https://www.youtube.com/watch?v=Ab3dE5gH7jK");

        assertEquals(ProgressActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Morning Jazz Piano for Work", intent.getStringExtra("TITLE"));
        assertEquals("mp3", intent.getStringExtra("FORMAT"));
        assertNotNull(intent.getStringExtra("STATUS_LINK"));
        assertTrue(intent.getStringExtra("DOWNLOAD_LINK").endsWith(".mp3"));
        assertTrue(activity.findViewById(R.id.convert_button).isEnabled());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("category=Index"));
        // increaseConvertions stored the id that loadRelateds reads.
        assertEquals("Ab3dE5gH7jK", activity.getSharedPreferences("jalberex_preferences", Context.MODE_PRIVATE).getString("LAST_CONVERTION_VIDEO_ID", null));
    }

    @Test
    public void emptyFieldOfflineAndServerErrorSendNothingOrRecover() throws Exception {
        // Whitespace only is empty after trim, which gives a toast and no request.
        convert(activity, "  ");
        assertEquals(activity.getString(R.string.empty_link), ShadowToast.getTextOfLatestToast());

        // A video the converter does not know: its error answer makes the button usable again.
        convert(activity, "https://youtu.be/Zz0000000zz");
        waitFor(() -> activity.findViewById(R.id.convert_button).isEnabled());

        // With no active network, isInternetAvailable is false, so the result is a toast and no
        // started activity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        convert(activity, "https://youtu.be/Ab3dE5gH7jK");
        assertEquals(activity.getString(R.string.bad_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wordsShowMatchingVideosWithAdSlotsAndConvertOne() throws Exception {
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.search_results);
        convert(activity, "jazz piano rock");
        // Six rows means five matches plus one ad slot at index 5, at the end of the list.
        waitFor(() -> results.getAdapter().getItemCount() == 6);
        // Measuring and laying out the list creates the view holders that
        // findViewHolderForAdapterPosition needs.
        results.measure(0, 0);
        results.layout(0, 0, 480, 4000);

        RecyclerView.ViewHolder ad = results.findViewHolderForAdapterPosition(5);
        assertTrue(ad instanceof YouTubeVideoAdapter.AdvertiseHolder);
        // The ad row fills in later, so the test waits for its title.
        waitFor(() -> ((TextView) ad.itemView.findViewById(R.id.native_ad_title)).getText().length() > 0);

        // Index 2 is the third video, before the ad slot, so it maps to the same searchResults
        // index.
        View row = results.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Jazz Night Live at the River Club", ((TextView) row.findViewById(R.id.related_title)).getText());
        // The row's button reaches convert() through the adapter listener, with the row's own
        // video.
        row.findViewById(R.id.related_convert_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Jazz Night Live at the River Club", shadowOf(activity).getNextStartedActivity().getStringExtra("TITLE"));

        convert(activity, "opera");
        // No matches leave zero rows: the ad loop's 5 <= 0 test fails, so no slot is added.
        waitFor(() -> results.getAdapter().getItemCount() == 0);
    }
}
