/*
 * Keeps the rows in a plain ArrayList and reports each edit to the adapter's observers with the
 * exact inserted, removed or changed range. Reads go straight to the list, and get returns null
 * outside the range instead of throwing.
 */
package ag.common.data;

import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The project's leanback array adapter (rows of a browse or list fragment): a list of items with
 * change notifications for every edit.
 */
public class ArrayObjectAdapter extends ObjectAdapter {
    private final static String TAG = ArrayObjectAdapter.class.getSimpleName();

    private final List<Object> mItems = new ArrayList<>();

    public ArrayObjectAdapter() {
        super();
    }

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public ArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    /**
     * The item at the position, or null when the position is out of range.
     */
    @Override
    public Object get(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public int indexOf(Object item) {
        return mItems.indexOf(item);
    }

    public void add(Object item) {
        add(mItems.size(), item);
    }

    public void add(int index, Object item) {
        mItems.add(index, item);
        notifyItemRangeInserted(index, 1);
    }

    public void addAll(int index, Collection<?> items) {
        int count = items.size();
        // An empty collection returns before notifying, so observers never get a zero-length
        // insert.
        if (count == 0) return;
        mItems.addAll(index, items);
        notifyItemRangeInserted(index, count);
    }

    public boolean remove(Object item) {
        // indexOf compares with equals, so only the first equal item is removed.
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mItems.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
        return index >= 0;
    }

    public int removeItems(int position, int count) {
        // Clamps count to the items left from position: with 5 items, removeItems(3, 10) removes 2
        // and notifies (3, 2), while a position at the end or a count of zero returns 0.
        int itemsToRemove = Math.min(count, mItems.size() - position);
        if (itemsToRemove <= 0) return 0;
        for (int i = 0; i < itemsToRemove; i++)
            mItems.remove(position);
        notifyItemRangeRemoved(position, itemsToRemove);
        return itemsToRemove;
    }

    public void replace(int position, Object item) {
        // Unlike get, set throws for a position outside 0..size-1.
        mItems.set(position, item);
        notifyItemRangeChanged(position, 1);
    }

    public void notifyArrayItemRangeChanged(int positionStart, int itemCount) {
        notifyItemRangeChanged(positionStart, itemCount);
    }

    public void clear() {
        int itemCount = mItems.size();
        if (itemCount == 0) return;
        mItems.clear();
        notifyItemRangeRemoved(0, itemCount);
    }

    /**
     * The view is read-only but live, so later edits show through it.
     */
    public List<Object> unmodifiableList() {
        return Collections.unmodifiableList(mItems);
    }

    @Override
    public boolean isImmediateNotifySupported() {
        // Every edit above notifies as it happens, which is what this tells leanback.
        return true;
    }
}
