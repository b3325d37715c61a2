package jalberex.com.jalberex.interfaces;

/**
 * A row that hears when a swipe or drag picks it up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
