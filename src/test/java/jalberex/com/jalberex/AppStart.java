package jalberex.com.jalberex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jalberex.com.jalberex.activities.ConvertFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): boots the app in its host from the launcher activity, with the converter
 * stand-in running, and prints the texts the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startConverter();
        print(Robolectric.buildActivity(ConvertFormActivity.class).setup().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            System.out.println(textView.getClass().getSimpleName() + ": " + (textView.getText().length() > 0 ? textView.getText() : "(" + textView.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
