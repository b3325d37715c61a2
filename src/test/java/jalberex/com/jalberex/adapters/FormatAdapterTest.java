/*
 * Checks that FormatAdapter's bringToTop reorders formats and that dropdown rows are styled by
 * position: a first row with a visible up arrow, a middle row and a last row. style() turns a row
 * into comparable text built from Robolectric's drawable resource ids.
 */
package jalberex.com.jalberex.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import jalberex.com.jalberex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatAdapterTest {
    static FormatAdapter adapter(String... formats) {
        FormatAdapter adapter = new FormatAdapter(RuntimeEnvironment.getApplication(), R.layout.format_adapter_header_item, R.id.format_text);
        adapter.setFormats(formats);
        return adapter;
    }

    /** "background arrow-visibility [arrow]" of a dropdown row. */
    static String style(FormatAdapter adapter, int position) {
        // The row is built with no view to reuse, in a fresh FrameLayout parent; the arrow
        // drawable id is appended only when the arrow is visible.
        View row = adapter.getDropDownView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        View arrow = row.findViewById(R.id.format_arrow);
        String style = shadowOf(row.getBackground()).getCreatedFromResId() + " " + arrow.getVisibility();
        return arrow.getVisibility() == View.VISIBLE ? style + " " + shadowOf(((android.widget.ImageView) arrow).getDrawable()).getCreatedFromResId() : style;
    }

    @Test
    public void bringToTopMovesAFormatFirstAndRowsAreStyledByPlace() {
        FormatAdapter adapter = adapter("MP3", "MP4", "MP4 HD");
        // Index 2 moves MP4 HD first, giving MP4 HD, MP3, MP4; the test expects index 0 and the
        // out-of-range index 3 to leave that order unchanged.
        adapter.bringToTop(2);
        adapter.bringToTop(0);
        adapter.bringToTop(3);
        assertEquals("MP4 HD", adapter.getItem(0));
        assertEquals("MP3", adapter.getItem(1));
        assertEquals("MP4", adapter.getItem(2));

        String first = R.drawable.button_first_spinner_element + " " + View.VISIBLE + " " + R.drawable.ic_keyboard_arrow_up_white_24dp;
        assertEquals(first, style(adapter, 0));
        assertEquals(R.drawable.button_main + " " + View.INVISIBLE, style(adapter, 1));
        assertEquals(R.drawable.button_last_spinner_element + " " + View.INVISIBLE, style(adapter, 2));
        // With a single format the only row is styled as first, not last.
        assertEquals(first, style(adapter("MP3"), 0));
    }
}
