/*
 * Follows related videos from loading to converting in one long scenario on ProgressActivity:
 * after a conversion is counted and the relateds are stored, the list shows them with an ad row. A
 * related row converts in the format picked in its spinner and logs an analytics event. Without a
 * network it only shows a toast, and a reply that arrives after the activity is destroyed starts
 * nothing.
 */
package jalberex.com.jalberex.fragments;

import static jalberex.com.jalberex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.TestSupport;
import jalberex.com.jalberex.activities.ProgressActivity;
import jalberex.com.jalberex.models.YouTubeVideo;
import jalberex.com.jalberex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RelatedsFragmentTest {
    @Test
    public void afterAConversionRelatedVideosShowWithAnAdAndConvertInTheRowsFormat() throws Exception {
        TestSupport.startConverter();
        Application app = RuntimeEnvironment.getApplication();
        // A conversion of this video id is counted first; the test then expects loadRelateds to
        // store seven videos.
        Utils.increaseConvertions(app, "Ab3dE5gH7jK");
        Utils.loadRelateds(app);
        waitFor(() -> YouTubeVideo.count(YouTubeVideo.class) == 7);

        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class).setup();
        ProgressActivity activity = controller.get();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.related_list);
        // Eight children are expected, one more than the seven stored videos, with the ad at index
        // 1 and video rows after it.
        waitFor(() -> list.getChildCount() == 8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relateds_fragment_title).getVisibility());

        View ad = list.getChildAt(1);
        // The ad texts are filled in later, so the test waits for a non-empty title before
        // clicking.
        waitFor(() -> ((TextView) ad.findViewById(R.id.native_ad_title)).getText().length() > 0);
        ad.findViewById(R.id.native_ad_call_to_action).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        View row = list.getChildAt(2);
        Spinner formats = (Spinner) row.findViewById(R.id.related_format_spinner);
        // Position 2 is MP4 HD; the spinner is then expected to move it to position 0 while
        // keeping it selected.
        formats.setSelection(2);
        waitFor(() -> "MP4 HD".equals(formats.getSelectedItem()) && formats.getSelectedItemPosition() == 0);
        row.findViewById(R.id.related_convert_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, as it did at the ad click, so
        // the null check at the end sees only later starts.
        Intent progress = shadowOf(activity).getNextStartedActivity();
        assertEquals(((TextView) row.findViewById(R.id.related_title)).getText(), progress.getStringExtra("TITLE"));
        assertEquals("mp4 hd", progress.getStringExtra("FORMAT"));
        assertTrue(progress.getStringExtra("DOWNLOAD_LINK").endsWith(".mp4"));
        // The Tracker stub logs under the Analytics tag, and its hit map prints as key=value
        // pairs, so a category of Download shows up as this text.
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("category=Download"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the click only toasts; no request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row.findViewById(R.id.related_convert_button).performClick();
        assertEquals(activity.getString(R.string.bad_internet), ShadowToast.getTextOfLatestToast());

        // The answer comes after the screen is gone.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        row.findViewById(R.id.related_convert_button).performClick();
        controller.pause().stop().destroy();
        // The test lets two seconds of wall-clock time pass for the reply, then expects no
        // activity started by the destroyed screen.
        long answered = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
