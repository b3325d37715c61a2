/*
 * Spinner adapter for format names that styles one shared item layout differently for the closed
 * spinner and for each drop-down row, and can move a chosen format to the front.
 */
package jalberex.com.jalberex.adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jalberex.com.jalberex.R;

public class FormatAdapter extends ArrayAdapter {
    public FormatAdapter(Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * Appends to any formats already held, without clearing them first.
     */
    public void setFormats(String[] formats) {
        super.addAll(formats);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner always shows a down arrow on the rounded button background.
        View v = super.getView(position, convertView, parent);
        TextView textView = (TextView) v.findViewById(R.id.format_text);
        View layout = (View) textView.getParent();
        ImageView image = (ImageView) layout.findViewById(R.id.format_arrow);
        image.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
        image.setVisibility(View.VISIBLE);


        layout.setBackgroundResource(R.drawable.button_main_rounded);

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse getView and its layout, then restyle it: the first row gets an up
        // arrow, and the last and middle rows hide theirs; with a single item, only the first-row
        // style applies.
        View v = super.getView(position, convertView, parent);
        TextView textView = (TextView) v.findViewById(R.id.format_text);
        View layout = (View) textView.getParent();
        ImageView image = (ImageView) layout.findViewById(R.id.format_arrow);

        if (position == 0) {
            image.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
            image.setVisibility(View.VISIBLE);

            layout.setBackgroundResource(R.drawable.button_first_spinner_element);
        } else if (position == this.getCount() - 1) {
            image.setVisibility(View.INVISIBLE);

            layout.setBackgroundResource(R.drawable.button_last_spinner_element);
        } else {
            image.setVisibility(View.INVISIBLE);

            layout.setBackgroundResource(R.drawable.button_main);
        }

        return v;
    }

    public void bringToTop(int position) {
        // Index 0 is already first, and indexes out of range are ignored; moving is a remove then
        // an insert at 0, so [a, b, c] with 2 becomes [c, a, b].
        if (position > 0 && position < getCount()) {
            Object formatName = getItem(position);
            remove(formatName);
            insert(formatName, 0);
        }

    }
}
