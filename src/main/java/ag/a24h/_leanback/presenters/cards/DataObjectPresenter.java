package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * Fallback for any DataObject without a presenter of its own: an empty slot that keeps its place
 * in the row but cannot take focus.
 */
public class DataObjectPresenter extends Presenter {
    private static final String TAG = DataObjectPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_width_empty, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Log.i(TAG, "bind: " + (item == null ? "null" : item.getClass().getSimpleName()));
        viewHolder.view.setFocusable(false);
        viewHolder.view.setFocusableInTouchMode(false);
        viewHolder.view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
