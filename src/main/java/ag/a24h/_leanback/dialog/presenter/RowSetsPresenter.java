/*
 * Leanback presenter for row-set titles. It shows each title, brightens the focused one and
 * switches it to the focus typeface, and reports the focused row's string id to
 * RowSetsIconPresenter.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.system.CalligraphyManger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class RowSetsPresenter extends Presenter {

    private static final String TAG = RowSetsPresenter.class.getName();

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_row_sets, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Focus gives full opacity and the focus typeface, and losing focus gives 0.6 and the normal
     * face. Only gaining focus changes the selected id, so the last focused row stays selected.
     */
    private void focus(final boolean hasFocus, final View view){
        final TextView name = view.findViewById(R.id.name);
        name.setAlpha((hasFocus ? 1f : 0.6f));
        name.setTypeface(hasFocus ? CalligraphyManger.getFaceFocus() : CalligraphyManger.getFace());

        if(hasFocus) {
            RowSetsIconPresenter.setSelectID( (String)view.getTag());
        }

    }
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {

        final RowSets obj = (RowSets) item;
        final View view = viewHolder.view;
        // The tag carries the string id that focus reads back when it passes the id to
        // RowSetsIconPresenter.
        view.setTag(obj.getStringId());
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view));
        ((TextView)view.findViewById(R.id.name)).setText(obj.title);
        // Applies the current focus state right away, since a rebound view may already be focused.
        focus(viewHolder.view.isFocused(), viewHolder.view);
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
    }


}
