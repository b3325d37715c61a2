package jalberex.com.jalberex.interfaces;

/**
 * An adapter whose rows can be moved and swiped away.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
