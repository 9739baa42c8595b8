/*
 * One-row horizontal list of cards (the avatar picker). It is a fragment that holds a leanback
 * HorizontalGridView fed by a DataObjectAdapter, whose presenters come from CardPresenterSelector
 * by the items' class. Moving the focus reports the item through the OnItemViewSelectedListener,
 * and pressing a card reports it through the listener set with setOnItemViewClickedListenerCustom;
 * both get null row arguments, since there are no rows here.
 */
package ag.a24h.widgets;

import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

/*
 * Горизонтальный список карточек на базе
 * androidx.leanback.widget.HorizontalGridView
 */

public class HorizontalGrid extends Fragment {
    private static final String TAG = "HorizontalGrid";

    private final DataObjectAdapter dataAdapter = new DataObjectAdapter(new CardPresenterSelector());
    private HorizontalGridView gridView;
    private OnItemViewSelectedListener selectedListener;
    private OnItemViewClickedListener clickedListener;

    public DataObjectAdapter getDataAdapter() {
        return dataAdapter;
    }

    /**
     * Null until the fragment has created its view.
     */
    public HorizontalGridView getGridView() {
        return gridView;
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnItemViewClickedListenerCustom(OnItemViewClickedListener listener) {
        clickedListener = listener;
    }

    public void setSelectedPosition(int position) {
        if (gridView != null && gridView.getAdapter() != null && position >= 0 && position < dataAdapter.size())
            gridView.setSelectedPosition(position);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        gridView = new HorizontalGridView(inflater.getContext());
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setNumRows(1);
        gridView.setHorizontalSpacing(GlobalVar.scaleVal(10));
        gridView.setClipToPadding(false);
        gridView.setItemAnimator(null);

        ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(dataAdapter);
        bridgeAdapter.setAdapterListener(new ItemBridgeAdapter.AdapterListener() {
            @Override
            public void onBind(ItemBridgeAdapter.ViewHolder viewHolder) {
                // A press reports the card that was bound last into this view.
                viewHolder.itemView.setOnClickListener(v -> {
                    if (clickedListener != null)
                        clickedListener.onItemClicked(viewHolder.getViewHolder(), viewHolder.getItem(), null, null);
                });
            }

            @Override
            public void onUnbind(ItemBridgeAdapter.ViewHolder viewHolder) {
                viewHolder.itemView.setOnClickListener(null);
            }
        });
        gridView.setAdapter(bridgeAdapter);

        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(@NonNull RecyclerView parent, @Nullable RecyclerView.ViewHolder child, int position, int subposition) {
                if (!(child instanceof ItemBridgeAdapter.ViewHolder)) return;
                ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder) child;
                Log.i(TAG, "selected: " + position);
                if (holder.getItem() instanceof DataObject)
                    dataAdapter.setCurrent((DataObject) holder.getItem());
                if (selectedListener != null)
                    selectedListener.onItemSelected(holder.getViewHolder(), holder.getItem(), null, null);
            }
        });
        return gridView;
    }

    @Override
    public void onDestroyView() {
        if (gridView != null) gridView.setAdapter(null);
        gridView = null;
        super.onDestroyView();
    }
}
