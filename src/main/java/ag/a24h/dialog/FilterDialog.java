/*
 * Shows one filter's sub-filters as a vertical grid beside its title and icon. The caller must set
 * the filter and the start position before show(), because onCreate runs on the first show and
 * reads both. It fills a grid fragment owned by the host activity. Focus and click in the grid are
 * posted as bus actions carrying the item's index, and the returning "filter_focus" event toggles
 * the scrims. Left closes the dialog, while right, centre, enter and a background tap post
 * "click_focus_right".
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.filters.MenuFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class FilterDialog extends EventDialog {
    private static final String TAG = "FilterDialog";
    /**
     * Set in show(); the left key cancels only once more than a second has passed since then.
     */
    protected long showStart = 0;

    private Filter filter;
    private int position;
    private MenuFragment verticalGridSupportFragment;
    private String filterType;

    public FilterDialog(EventsHandler activity) {
       super(activity);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter);

        Log.i(TAG, "create");

        filterType = getActivity().getActivity().getIntent().getStringExtra("filter_type");

        ImageView icon=findViewById(R.id.icon);

        if (getWindow()!=null) {
            // A fixed 1280×720 design size, scaled through GlobalVar.scaleVal instead of filling
            // the screen.
            getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            getWindow().getAttributes().windowAnimations = R.style.MenuDialogTheme;
            getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        if (this.filter!=null) {
            ((TextView) findViewById(R.id.menuTitle)).setText(this.filter.name);
            String url = PropertyWrapper.staticDomain();

            // The icon comes from the parent filter when there is one: filter 42 under parent 7
            // loads "<staticDomain>api/icon/filter/7-w.png".
            Filter parent = Filter.parent(this.filter.getId());
            if (parent == null) parent = filter;
            url += "api/icon/filter/" + parent.getId() + "-w.png";

            Picasso.get().load(url).into(icon);
        }
        // The grid fragment sits in the host activity's layout, not in this dialog, so the handler
        // must be a FragmentActivity.
        MenuFragment fragment=(MenuFragment) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.gridList);
        verticalGridSupportFragment =fragment;
        if (fragment !=null) {
            // Replaces the adapter data with this filter's children; with no filter set, the grid
            // keeps what it had.
            if (filter!=null) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(filter.filters);
            verticalGridSupportFragment.setSelectedPosition(position);

            // getPosition compares by reference, so the index is the item's place in
            // filter.filters, or -1 for any other object.
            verticalGridSupportFragment.setOnItemViewSelectedListener ((itemViewHolder, item, rowViewHolder, row) -> GlobalVar.GlobalVars().action("filter_focus",getPosition(item), (Filter) item));
            verticalGridSupportFragment.setOnItemViewClickedListener ((itemViewHolder, item, rowViewHolder, row) -> GlobalVar.GlobalVars().action("click_focus",getPosition(item), (Filter) item)                 );
        }
        findViewById(R.id.bg).setOnClickListener(view -> GlobalVar.GlobalVars().action("click_focus_right",0));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isAction=false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (getOwnerActivity() instanceof EventsActivity && ((EventsActivity)getOwnerActivity()).getIsBlocked()) return true;
                // While the grid is still scrolling, the same key is re-dispatched after 5 ms,
                // again and again until the scroll is idle. It is consumed now so it is not
                // handled twice.
                if (verticalGridSupportFragment.getVerticalGridView() != null && verticalGridSupportFragment.getVerticalGridView().getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    new Handler().postDelayed(() -> dispatchKeyEvent(event), 5);
                    return true;
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // A left press that arrives within the first second after show is consumed
                        // but does not close the dialog.
                        if (System.currentTimeMillis() - showStart >  1000) {
                            cancel();
                        }
                        isAction = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        GlobalVar.GlobalVars().action("click_focus_right",0);
                        isAction = true;
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        GlobalVar.GlobalVars().action("click_focus_right",0);
                        isAction = true;
                       break;
	        }
                break;
        }
        // Other keys and all non-down actions fall through to the base dispatch, which still
        // checks the blocked state.
        return isAction || super.dispatchKeyEvent(event);
    }

    private int getPosition(Object item) {
        int position = 0;
        for(Filter filter: this.filter.filters) {
            if (filter== item) return position;
            position ++;
        }
        return -1;
    }

    @Override
    public void dismiss() {
        // Reported before the base dismiss removes the frame, and only when a filter was set.
        if (filter!=null) Metrics.back("browser_filter_" + filterType, filter.id);
        super.dismiss();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void show() {
        showStart = System.currentTimeMillis();
        Metrics.event("filter_dialog", 0);
        super.show();
        // Reads filter.id after showing, so setFilter must have been called beforehand.
        Metrics.page("filter_menu_" + filterType, filter.id);

    }

    @Override
    protected void onEvent(String event, final long value, Intent data) {
        super.onEvent(event, value, data);

        if (filter !=null) switch (event) {
            case "filter_focus":
                // Scrims appear only for more than 12 items. With 20 filters, index 3 hides the
                // top one and shows the bottom one (3 < 14); index 16 shows the top one (16 > 5)
                // and hides the bottom one.
                if (filter.filters.length > 12) {
                    findViewById(R.id.scrim_up).setVisibility(value > 5 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.scrim_down).setVisibility(value < filter.filters.length - 6 ? View.VISIBLE : View.GONE);
                }
                else {
                    findViewById(R.id.scrim_up).setVisibility(View.GONE);
                    findViewById(R.id.scrim_down).setVisibility(View.GONE);
                }

                break;
        }

    }

}
