package ag.a24h.v4.holders;

import ag.a24h.api.models.Filter;
import ag.a24h.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * One filter (genre, year...) of the horizontal filter list of the VOD screen: its title on a
 * background that lights up with focus.
 */
public class FilterHolder extends SelectHolder {

    public FilterHolder(ViewGroup parent, ApiViewAdapter<?> adapter) {
        super(parent, adapter);
    }

    public FilterHolder(View itemView, ApiViewAdapter<?> adapter) {
        super(itemView, adapter);
    }

    @Override
    public void setData(JObject data) {
        super.setData(data);
        if (title != null && data instanceof Filter) {
            Filter filter = (Filter) data;
            title.setText(filter.title != null ? filter.title : filter.name);
        }
    }
}
