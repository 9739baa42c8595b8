package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Text row of a vertical button list (a Name). The focus frame of the list is drawn by its owner;
 * the row shows its name, in the select color when the Name is selected, and dims it without
 * focus.
 */
public class NamePresenter extends Presenter {
    private static final String TAG = NamePresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_name, parent, false);
        return new ViewHolder(view);
    }

    protected void focus(boolean hasFocus, View view, Name name) {
        TextView title = view.findViewById(R.id.title);
        if (title == null) return;
        title.setAlpha(hasFocus ? 1f : 0.7f);
        int color = name.isSelect() ? R.color.label_select : (hasFocus ? R.color.button_focus_text : R.color.focusing_label_focus);
        title.setTextColor(view.getResources().getColor(color));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        if (!(item instanceof Name)) return;
        Name name = (Name) item;
        View view = viewHolder.view;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.title)).setText(name.getName());
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view, name));
        focus(view.isFocused(), view, name);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
