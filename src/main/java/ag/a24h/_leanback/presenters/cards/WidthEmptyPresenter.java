/*
 * Sizes WidthEmpty spacers in horizontal rows. The view is made unfocusable when it is created and
 * again on each bind. Its width, and that of a content child when one exists, is set to the
 * spacer's width.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

/**
 * The WidthEmpty spacer at the end of a horizontal row: an empty, unfocusable view as wide as the
 * spacer's width (pixels), so the last card can scroll to the focus position.
 */
public class WidthEmptyPresenter extends Presenter {
    private static final String TAG = WidthEmptyPresenter.class.getSimpleName();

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
        // Focus is switched off before the type check, so even an item that is not a WidthEmpty
        // leaves an unfocusable view.
        view.setFocusable(false);
        if (!(item instanceof WidthEmpty)) return;
        // Negative widths are clamped to zero, so -40 gives a zero-wide view and 120 gives a
        // 120-pixel one.
        int width = Math.max(((WidthEmpty) item).getWidth(), 0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params yet gets new ones that fill the parent's height.
        if (params == null)
            params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = width;
        view.setLayoutParams(params);
        View content = view.findViewById(R.id.content);
        // The child's params are edited in place, without a separate setLayoutParams call on the
        // child.
        if (content != null)
            content.getLayoutParams().width = width;
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
