/*
 * Shows a list of choices built from the deeplink_exit string array: the item with id 0 leaves the
 * app, or only closes the dialog when ContentFragment.allowHideCard is false, and id 1 hides the
 * system content and closes. Opening it indexes the metrics page deeplink_exit, and focus and
 * click events are logged per choice.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class DeeplinkExitDialog extends SelectDialog{

    private static final String TAG = DeeplinkExitDialog.class.getSimpleName();
    public DeeplinkExitDialog ( EventsHandler eventReceiver ) {
        super(eventReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        viewId = R.layout.dialog_deeplink_exit;
        super.onCreate(savedInstanceState);

        Metrics.pageIndex("deeplink_exit");

        Log.i( TAG, "DeeplinkExitDialog");
    }

    @Override
    protected void focus(DataObject item) {
        super.focus(item);
        if(item instanceof Name) {
            Name obj = (Name) item;
            switch (  (int)obj.getId()) {
                case 0:
                    Metrics.event("focus_exit");
                    break;
                case 1:
                    Metrics.event("focus_home");
                break;
            }
        }
    }

    @Override
    protected void select(Name obj) {
        super.select(obj);
        switch ((int) obj.getId()) {
            case 0:
                Metrics.event("click_exit");
                if(ContentFragment.allowHideCard)
                    a24hApplication.getSelf().exit();
                else
                    cancel();
                break;
            case 1:
                Metrics.event("click_home");
                GlobalVar.GlobalVars().action("hide_content_system", 0 );
                // The dismiss waits 10 ms after the hide_content_system action is sent through the
                // global vars.
                new Handler().postDelayed(this::dismiss, 10);
            break;
        }
    }

    // Fills the list from the deeplink_exit array, substituting the app name (at most four items)
    @Override
    protected void initData() {
        String[] replay = getContext().getResources().getStringArray(R.array.deeplink_exit);
        values.clear();

        int i = 0;
        for (String item: replay) {
            // Each {name} in an entry is replaced with the app_name string.
            item = item.replace("{name}", WinTools.getString(R.string.app_name) );
            // The id is the list size before the add, so ids match positions: the first entry gets
            // 0 (exit) and the second 1 (home); a third or fourth entry has no case in focus or
            // select.
            values.add( new Name(values.size(), item));
            i++;
            if (i > 3 ) break;
        }

        if( valueList != null) {
            DataObjectAdapter data = (DataObjectAdapter) valueList.getAdapter();
            data.setData(values.toArray(new Name[0]));
        }
    }
}
