/*
 * Base of the D-pad lists HorizontalList and VerticalList: a RecyclerView with the state their key
 * handling shares. lastTime is the moment the last key was handled (used to drop keys that come
 * too fast), dispatchKeyEvent marks a key still being handled (while it is set, VerticalList
 * swallows further keys), and listDelegate is asked when a key would leave the list at one of its
 * ends. selectItem focuses the row of an item id, scrolling to it first when it is not laid out.
 */
package ag.a24h.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecycler extends RecyclerView {
    private final static String TAG = CustomRecycler.class.getSimpleName();

    /**
     * Receives the keys that leave the list; each method returns true when it took the key.
     */
    public interface ListDelegate {
        default boolean onLeft() { return false; }

        default boolean onRight() { return false; }

        default boolean onUp() { return false; }

        default boolean onDown() { return false; }
    }

    protected ListDelegate listDelegate = null;
    /** Time in ms of the last key the list handled itself. */
    protected long lastTime = 0;
    /** True while a key press is still being handled (scrolling toward the next row). */
    protected boolean dispatchKeyEvent = false;

    public CustomRecycler(Context context) {
        super(context);
    }

    public CustomRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListDelegate(ListDelegate listDelegate) {
        this.listDelegate = listDelegate;
    }

    public ListDelegate getListDelegate() {
        return listDelegate;
    }

    /**
     * Position of the item with this id in the adapter, or -1.
     */
    public int getPositionForItemId(long id) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null) return -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == id) return i;
        }
        return -1;
    }

    /**
     * Gives the focus to the row of the item with this id. A row that is not laid out yet is
     * scrolled to and focused once the layout has run.
     */
    public void selectItem(long id) {
        ViewHolder holder = findViewHolderForItemId(id);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        int position = getPositionForItemId(id);
        Log.i(TAG, "selectItem: " + id + " position: " + position);
        if (position < 0) return;
        scrollToPosition(position);
        new Handler().postDelayed(() -> {
            ViewHolder h = findViewHolderForItemId(id);
            if (h != null) h.itemView.requestFocus();
        }, 10);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        dispatchKeyEvent = false;
        super.setAdapter(adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A key still marked as in progress must not block the list when it comes back.
        dispatchKeyEvent = false;
        super.onDetachedFromWindow();
    }
}
