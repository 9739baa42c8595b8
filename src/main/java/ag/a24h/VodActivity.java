/*
 * Shows the child filters of a parent video filter, whose id comes from the "filter" extra, over
 * the parent's image. The children appear in a horizontal list. Clicking one records it and opens
 * BrowserFilterActivity with filter_type "video". When the activity resumes, focus goes back to
 * the last clicked filter, retrying while its row is not bound or cannot take focus.
 */
package ag.a24h;

import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v4.holders.FilterHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class VodActivity extends EventsActivity {
    private static final String TAG = VodActivity.class.getSimpleName();

    private ApiViewAdapter mFilterAdapter;

    private ListHorizontal mFilterView;
    /**
     * An unknown filter id makes onCreate return after setting the layout, so no image or list is
     * set up.
     */
    private Filter parent = null;
    private Filter selectFilter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_vod_filter);

        long f = getIntent().getLongExtra("filter", 0);
        Metrics.page("video_main", f);

        parent = Filter.get(f);
        if(parent==null)return;

        String img = parent.image;
        // The width and height query parameters are 1280 and 720 passed through
        // GlobalVar.scaleVal.
        img = img + "?w="+ GlobalVar.scaleVal( 1280)+"&h="+GlobalVar.scaleVal(720);
        Log.i(TAG, "parent.image:"+img);
        Picasso.get().load(img).into(((ImageView) findViewById(R.id.mainImage)));

        mFilterView = (ListHorizontal) findViewById(R.id.filterList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mFilterView.setLayoutManager(layoutManager);
        selectFilter = null;
        // The first child filter, if any, starts as the active item.
        mFilterAdapter = new ApiViewAdapter<>(parent.filters, (view, object, type) -> {
            if(type== FocusType.click){
                Log.i(TAG, "selectFilter:"+object.getId());
                selectFilter = (Filter) object;
                start(selectFilter);
            }
        }, FilterHolder.class, parent.filters.length > 0 ? parent.filters[0].getId() : 0, true);
        mFilterView.setAdapter(mFilterAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        final Handler handler = new Handler();
        handler.postDelayed(() -> restoreSelect(0), 100);
    }

    /**
     * Retries every 100 ms while count is at most 10, which gives up to 11 attempts, about 1.1 s.
     * Nothing happens before the first click, because selectFilter is still null.
     */
    private void restoreSelect(int count){
        if(selectFilter!=null){
            if(count>10) return;
            Log.i(TAG, "restoreSelect:"+selectFilter.getId());
            // The filter adapter is set as ApiViewAdapter.activeAdapter before focus is requested.
            ApiViewAdapter.activeAdapter = mFilterAdapter;
            JViewHolder hld = (JViewHolder) mFilterView.findViewHolderForItemId(selectFilter.getId());
            // A retry happens when the holder is not bound, or when requestFocus fails and the
            // view is not already focused.
            if(hld==null || ( !hld.itemView.requestFocus() && !hld.itemView.isFocused() )){
                final Handler handler = new Handler();
                handler.postDelayed(() -> restoreSelect(count+1), 100);
            }
        }
    }

    private void start(Filter filter){
        Intent intent = new Intent(this, BrowserFilterActivity.class);
        intent.putExtra("filter_id", parent.getId());
        intent.putExtra("filter_id", filter.getId());
        intent.putExtra("filter_type","video");
        // Started with request code 0.
        startActivityForResult(intent, 0);
    }
}
