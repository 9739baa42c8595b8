/*
 * Shows the videos of one filter and lets the user switch among its sibling filters. onCreate
 * places a MenuFragment for the videos and loads the filter from the intent id. load works out
 * which filter's children make up the menu (filter) and which one is shown (current). show
 * requests that filter's videos and drops answers that arrive after current has changed. Left or
 * Menu opens FilterDialog at the current filter's position, and the bus events it raises through
 * call switch the catalogue or close the dialog.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.FilterDialog;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Catalogue of one filter (extras "filter_id", optional "filter_sub_id", "filter_type" "video" or
 * "program"; layout activity_browser_filter): the videos of the chosen filter (MenuFragment in
 * mainView, filters/<id>/videos), its title in select_genre. Left (or Menu) opens FilterDialog with
 * the sibling filters; the catalogue follows the filter focused there ("filter_focus", "click_focus")
 * and Right / OK closes it ("click_focus_right"). A video opens ActivityManager.singleActivity or
 * multiActivity.
 */
public class BrowserFilterActivity extends EventsActivity {
    private final static String TAG = BrowserFilterActivity.class.getSimpleName();

    /** The filter whose children the menu lists. */
    protected Filter filter;
    /** The filter whose videos are shown. */
    protected Filter current;
    protected MenuFragment menuFragment;
    protected FilterDialog filterDialog;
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
        // Hidden until a video load comes back empty or fails.
        emptyText.setVisibility(View.GONE);

        menuFragment = new MenuFragment();
        // commitNow runs the transaction at once, so the fragment is attached before its listener
        // is set and before the first load is answered.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainView, menuFragment)
                .commitNow();
        menuFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Video) open((Video) item);
        });

        // 0 when the intent carries no "filter_id".
        long id = getIntent().getLongExtra("filter_id", 0);
        Metrics.page("filter_" + getIntent().getStringExtra("filter_type"), id);
        load(id);
    }

    protected void load(long id) {
        loading.setVisibility(View.VISIBLE);
        Filter.load(id, new Filter.LoaderOn() {
            @Override
            public void onLoad(Filter loaded) {
                // A filter without children is shown among its siblings when its parent is known.
                Filter parent = Filter.parent(loaded.getId());
                // For example, loaded filter 7 with no children and parent 3: the menu lists the
                // children of 3, and the loop below picks 7 as current.
                filter = loaded.filters.length == 0 && parent != null ? parent : loaded;
                current = loaded;
                long sub = getIntent().getLongExtra("filter_sub_id", 0);
                // Later matches overwrite earlier ones; when filter is loaded itself, only a child
                // matching "filter_sub_id" can replace current.
                for (Filter child : filter.filters)
                    if (child.getId() == sub || (filter != loaded && child.getId() == loaded.getId())) current = child;
                // The loading indicator stays up until the video request answers.
                show(current);
            }

            @Override
            public void onError(int code, Message message) {
                loading.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    /**
     * Shows the videos of the filter.
     */
    protected void show(Filter shown) {
        current = shown;
        selectGenre.setText(shown.title != null ? shown.title : shown.name);
        loading.setVisibility(View.VISIBLE);
        Video.list(shown.getId(), new Video.LoaderList() {
            @Override
            public void onLoad(Video[] videos) {
                // Drops a stale answer: if focus moves from filter A to B before A's videos
                // arrive, A's list is ignored.
                if (shown != current) return;
                loading.setVisibility(View.GONE);
                ((DataObjectAdapter) menuFragment.getAdapter()).setData(videos);
                emptyText.setVisibility(videos.length == 0 ? View.VISIBLE : View.GONE);
                // The grid takes the focus after every successful load, including an empty one.
                if (menuFragment.getVerticalGridView() != null) menuFragment.getVerticalGridView().requestFocus();
            }

            @Override
            public void onError(int code, Message message) {
                if (shown != current) return;
                loading.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    public Filter getCurrent() {
        return current;
    }

    protected void openMenu() {
        // A filter with no children has no menu, so Left does nothing.
        if (filter == null || filter.filters.length == 0) return;
        // One dialog for the screen: its grid fragment is inflated into this activity once.
        if (filterDialog == null) filterDialog = new FilterDialog(this);
        filterDialog.setFilter(filter);
        // Defaults to the first entry when current is not among the children; otherwise the index
        // of the matching child is used.
        int position = 0;
        for (int i = 0; i < filter.filters.length; i++)
            if (filter.filters[i].getId() == current.getId()) position = i;
        filterDialog.setPosition(position);
        filterDialog.show();
        // The keys go to the menu's list (the dialog's grid fragment is this activity's).
        androidx.fragment.app.Fragment grid = getSupportFragmentManager().findFragmentById(R.id.gridList);
        if (grid instanceof MenuFragment && ((MenuFragment) grid).getVerticalGridView() != null)
            ((MenuFragment) grid).getVerticalGridView().requestFocus();
    }

    protected void open(Video video) {
        Metrics.event("click_video", video.getId());
        // Zero or one episode opens singleActivity; more open multiActivity.
        Intent intent = new Intent(this, video.episodes.length <= 1 ? ActivityManager.singleActivity : ActivityManager.multiActivity);
        intent.putExtra("video", video);
        intent.putExtra("episode_id", 0L);
        startActivityForResult(intent, 1000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only while the dialog is not showing; otherwise these keys go on to the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (filterDialog == null || !filterDialog.isShowing())) {
            openMenu();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void call(String event, long value, JObject obj) {
        // The base events (settings, packets, memory, locale) are handled first.
        super.call(event, value, obj);
        switch (event) {
            case "filter_focus":
                // The catalogue follows the filter the menu's focus is on.
                if (obj instanceof Filter && obj.getId() != current.getId()) show((Filter) obj);
                break;
            case "click_focus":
                if (obj instanceof Filter && obj.getId() != current.getId()) {
                    Metrics.event("click_filter", obj.getId());
                    show((Filter) obj);
                }
                // Closes the dialog on any click, even when the clicked filter is the one already
                // shown.
                if (filterDialog != null) filterDialog.dismiss();
                break;
            case "click_focus_right":
                if (filterDialog != null) filterDialog.dismiss();
                break;
        }
    }
}
