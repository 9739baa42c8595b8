package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.system.HeightEmpty;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * The HeightEmpty spacer after the last line of a vertical grid: an empty, unfocusable view as
 * tall as the spacer's height (pixels), so the last line can scroll up to the focus position.
 */
public class HeightEmptyPresenter extends Presenter {
    private static final String TAG = HeightEmptyPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_width_empty, parent, false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        View view = viewHolder.view;
        view.setFocusable(false);
        if (!(item instanceof HeightEmpty)) return;
        int height = Math.max(((HeightEmpty) item).getHeight(), 0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.height = height;
        view.setLayoutParams(params);
        View content = view.findViewById(R.id.content);
        if (content != null)
            content.getLayoutParams().height = height;
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
