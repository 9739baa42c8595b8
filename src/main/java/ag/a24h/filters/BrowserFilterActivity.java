package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Catalogue filtered by one filter (extras "filter_id", optional "filter_sub_id", "filter_type"
 * "video" or "program"; layout activity_browser_filter): the sub-filters of the filter in a list
 * (MenuFragment in mainView); the chosen one is shown in select_genre and raised as
 * "filter_select".
 */
public class BrowserFilterActivity extends EventsActivity {
    private final static String TAG = BrowserFilterActivity.class.getSimpleName();

    protected Filter filter;
    protected MenuFragment menuFragment;
    protected TextView selectGenre;
    protected View loading;
    protected View emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_filter);
        selectGenre = findViewById(R.id.select_genre);
        loading = findViewById(R.id.pbGridLoading);
        emptyText = findViewById(R.id.emptyText);
        if (emptyText instanceof TextView) ((TextView) emptyText).setText(R.string.h2_filter_empty);
        emptyText.setVisibility(View.GONE);

        menuFragment = new MenuFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainView, menuFragment)
                .commitNow();
        menuFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Filter) select((Filter) item);
        });

        long id = getIntent().getLongExtra("filter_id", 0);
        Metrics.page("filter_" + getIntent().getStringExtra("filter_type"), id);
        load(id);
    }

    protected void load(long id) {
        loading.setVisibility(View.VISIBLE);
        Filter.load(id, new Filter.LoaderOn() {
            @Override
            public void onLoad(Filter loaded) {
                loading.setVisibility(View.GONE);
                filter = loaded;
                show();
            }

            @Override
            public void onError(int code, Message message) {
                loading.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    protected void show() {
        selectGenre.setText(filter.title != null ? filter.title : filter.name);
        ((DataObjectAdapter) menuFragment.getAdapter()).setData(filter.filters);
        emptyText.setVisibility(filter.filters.length == 0 ? View.VISIBLE : View.GONE);
        long sub = getIntent().getLongExtra("filter_sub_id", 0);
        for (int i = 0; i < filter.filters.length; i++)
            if (filter.filters[i].getId() == sub) menuFragment.setSelectedPosition(i);
        if (menuFragment.getVerticalGridView() != null) menuFragment.getVerticalGridView().requestFocus();
    }

    protected void select(Filter child) {
        selectGenre.setText(child.title != null ? child.title : child.name);
        Metrics.event("click_filter", child.getId());
        action("filter_select", child.getId(), child);
    }
}
