/*
 * Button that setLoading switches between its label and a loading text.
 */
package jalberex.com.jalberex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import jalberex.com.jalberex.R;

/**
 * A button that, while its request runs, is disabled and says so.
 */
public class ButtonWithLoading extends Button {
    private CharSequence text;

    public ButtonWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The isEnabled checks act only on a change: a second setLoading(true) keeps the saved label
     * instead of saving the loading text.
     */
    public void setLoading(boolean loading) {
        if (loading && isEnabled()) {
            text = getText();
            setText(R.string.loading);
        } else if (!loading && !isEnabled()) {
            setText(text);
        }
        setEnabled(!loading);
    }
}
