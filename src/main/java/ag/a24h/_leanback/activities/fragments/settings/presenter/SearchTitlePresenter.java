package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.common.data.DataObjectAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Title line above search results (item class "SearchTopTitle"). It is a caption, not a control:
 * it cannot take focus.
 */
public class SearchTitlePresenter extends Presenter {
    private static final String TAG = SearchTitlePresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.presenter_search_title, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        if (o instanceof DataObjectAdapter.DataView)
            o = ((DataObjectAdapter.DataView) o).object;
        View view = viewHolder.view;
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        // the title model is a Name; anything else shows its text form
        String text = o instanceof Name ? ((Name) o).getName() : (o == null ? "" : o.toString());
        ((TextView) view.findViewById(R.id.title)).setText(text == null ? "" : text);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
