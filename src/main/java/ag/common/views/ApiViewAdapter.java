/*
 * RecyclerView adapter over an array of JObject items, with one JViewHolder class for the rows.
 * Item ids are the objects' getId(), and ids are stable, so a list can find a row with
 * findViewHolderForItemId(id). The listener hears FocusType.focus when a row gains the focus and
 * FocusType.click when it is pressed, with the row view and its object. The item whose id is
 * activeId is the active one: its row is marked activated and, when focusActive is set, takes the
 * focus the first time it is bound, so a dialog list opens on it.
 *
 * The type parameter is not used by the adapter itself. Plain lists name their data type
 * (ApiViewAdapter<Name>); subclasses name their own holder type and override
 * onBindViewHolder(T, int) and onCreateViewHolder with it.
 */
package ag.common.views;

import ag.common.models.JObject;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public class ApiViewAdapter<T> extends RecyclerView.Adapter<JViewHolder> {
    private final static String TAG = ApiViewAdapter.class.getSimpleName();

    /**
     * The adapter whose row had the focus last. Screens set it when they restore a selection and
     * clear it when the list goes away (e.g. when playback starts).
     */
    public static ApiViewAdapter<?> activeAdapter = null;

    /**
     * Called with the row view, its object and what happened to it.
     */
    public interface OnItemListener {
        void onItem(View view, JObject data, FocusType type);
    }

    protected JObject[] mData;
    protected final OnItemListener listener;
    protected final Class<? extends JViewHolder> holderClass;
    protected long activeId;
    protected final boolean focusActive;
    /**
     * Set once the active row has been given the focus, so later binds (scrolling, data updates)
     * don't pull the focus back to it.
     */
    private boolean activeFocused = false;
    /**
     * Object of the row that had the focus or was pressed last.
     */
    private JObject current = null;

    public ApiViewAdapter(JObject[] data, OnItemListener listener, Class<? extends JViewHolder> holderClass, long activeId, boolean focusActive) {
        this.mData = data == null ? new JObject[0] : data;
        this.listener = listener;
        this.holderClass = holderClass;
        this.activeId = activeId;
        this.focusActive = focusActive;
        setHasStableIds(true);
    }

    /**
     * Replaces the items; the listener and the holder class stay.
     */
    public void setDataSet(JObject[] data) {
        mData = data == null ? new JObject[0] : data;
        notifyDataSetChanged();
    }

    public JObject[] getDataSet() {
        return mData;
    }

    public JObject get(int position) {
        if (mData == null || position < 0 || position >= mData.length) return null;
        return mData[position];
    }

    /**
     * Object of the row that had the focus or was pressed last, or the active item while no row has
     * had the focus yet.
     */
    public JObject data() {
        if (current != null) return current;
        long pos = getPositionId(activeId);
        return pos < 0 ? null : mData[(int) pos];
    }

    public long getActiveId() {
        return activeId;
    }

    public void setActiveId(long activeId) {
        this.activeId = activeId;
        notifyDataSetChanged();
    }

    /**
     * Position of the item with this id, or -1 when there is none.
     */
    public long getPositionId(long id) {
        if (mData == null) return -1;
        for (int i = 0; i < mData.length; i++) {
            if (mData[i] != null && mData[i].getId() == id) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.length;
    }

    @Override
    public long getItemId(int position) {
        JObject item = get(position);
        return item == null ? RecyclerView.NO_ID : item.getId();
    }

    @NonNull
    @Override
    public JViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        JViewHolder holder = createHolder(parent);
        if (holder != null) return holder;
        // No usable constructor: a plain text row keeps the list working.
        Log.i(TAG, "no holder constructor in " + (holderClass == null ? "null" : holderClass.getName()));
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new JViewHolder(view, this) {
            @Override
            public void setData(JObject data) {
                super.setData(data);
                if (itemView instanceof TextView) ((TextView) itemView).setText(String.valueOf(data));
            }
        };
    }

    /**
     * Builds a holderClass row through its (ViewGroup, ApiViewAdapter) constructor, or through its
     * (View, ApiViewAdapter) constructor with the layout named by its static LAYOUT field.
     */
    private JViewHolder createHolder(ViewGroup parent) {
        if (holderClass == null) return null;
        try {
            Constructor<?> withView = null;
            for (Constructor<?> c : holderClass.getDeclaredConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length != 2 || !types[1].isInstance(this)) continue;
                if (types[0].isAssignableFrom(ViewGroup.class) && !types[0].isAssignableFrom(View.class)) {
                    c.setAccessible(true);
                    return (JViewHolder) c.newInstance(parent, this);
                }
                if (types[0] == View.class) withView = c;
            }
            if (withView != null) {
                int layout = layoutOf(holderClass);
                if (layout != 0) {
                    withView.setAccessible(true);
                    View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                    return (JViewHolder) withView.newInstance(view, this);
                }
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int layoutOf(Class<?> cls) {
        try {
            Field field = cls.getDeclaredField("LAYOUT");
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field.getInt(null);
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            Log.i(TAG, "no LAYOUT in " + cls.getName());
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(@NonNull JViewHolder holder, int position) {
        bind(holder, position);
    }

    @SuppressWarnings("unchecked")
    private void bind(JViewHolder holder, int position) {
        onBindViewHolder((T) holder, position);
    }

    /**
     * Binds one row; subclasses that name their holder type override this one. The default puts
     * the object into the holder, marks the active row and focuses it once when focusActive is
     * set.
     */
    public void onBindViewHolder(T holder, int position) {
        if (!(holder instanceof JViewHolder)) return;
        JViewHolder h = (JViewHolder) holder;
        JObject item = get(position);
        h.setData(item);
        h.itemView.setTag(h);
        boolean active = item != null && item.getId() == activeId;
        h.itemView.setActivated(active);
        if (active && focusActive && !activeFocused) {
            activeFocused = true;
            h.itemView.post(() -> {
                if (h.itemView.isAttachedToWindow()) h.itemView.requestFocus();
            });
        }
    }

    /**
     * A row gained the focus (called by JViewHolder).
     */
    public void onItemFocus(JViewHolder holder) {
        current = holder.data();
        activeAdapter = this;
        if (listener != null && holder.data() != null)
            listener.onItem(holder.itemView, holder.data(), FocusType.focus);
    }

    /**
     * A row was pressed (called by JViewHolder).
     */
    public void onItemClick(JViewHolder holder) {
        current = holder.data();
        activeAdapter = this;
        Log.i(TAG, "click: " + (holder.data() == null ? "null" : holder.data().getId()));
        if (listener != null && holder.data() != null)
            listener.onItem(holder.itemView, holder.data(), FocusType.click);
    }
}
