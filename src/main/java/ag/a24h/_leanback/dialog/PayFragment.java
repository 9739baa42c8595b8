/*
 * Holds one leanback list row of purchase cards for the pay dialog. onCreateView builds a single
 * ListRow around a DataObjectAdapter and styles it through PayListRowPresenter; setData later
 * replaces the cards. Clicking a Purchase or QuickPackets card raises a pay event carrying the
 * item, which the dialog's event handling receives.
 */
package ag.a24h._leanback.dialog;

import ag.a24h._leanback.activities.system.ProfilesListFragment;
import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.presenters.HeaderPresenter;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h.api.Profiles;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.v3.Purchase;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class PayFragment extends AtvFragment {
    protected static final String TAG = ProfilesListFragment.class.getName();

    /**
     * Created in onCreateView, so setData calls made before the view exists are ignored.
     */
    protected DataObjectAdapter dataObjectAdapter;
    protected View root;

    public void setData(DataObject[] objects){
        if( dataObjectAdapter!=null )
            dataObjectAdapter.setData( objects );
    }
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        root = super.onCreateView(inflater, container, savedInstanceState);

        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        // Only ListRow items get a presenter, and the fragment adds exactly one row.
        classPresenterSelector.addClassPresenter(ListRow.class, new PayListRowPresenter());
        ArrayObjectAdapter list = new ArrayObjectAdapter(classPresenterSelector);
        dataObjectAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
        HeaderItem header = new HeaderItem(0, "");

        list.add(new ListRow(header, dataObjectAdapter));

        setAdapter(list);

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if ( item!=null ) {
                if( item instanceof Purchase) {
                    Purchase o = (Purchase) item;
                    // The event name is built from the purchase's own action, e.g. an action "x"
                    // gives "pay_x", with the purchase id as index.
                    action("pay_" + o.getAction(), o.getId(), o);
                }

                if( item instanceof QuickPackets) {
                    QuickPackets o = (QuickPackets) item;
                    // Quick packets always use the fixed "pay_quick_packets" event.
                    action("pay_quick_packets", o.getId(), o);
                }

            }
        });

        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item != null && item instanceof Profiles) {
                Profiles item_profile = (Profiles) item;
                action("profiles_focus", item_profile.getId(), item_profile);
            }
        });
        return root;
    }

    /**
     * Logs the code of each key press and leaves all handling to the parent class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean used = false;
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + ev.getKeyCode());
        }
        return used || super.dispatchKeyEvent(ev);
    }

    /**
     * Row presenter for the single pay row: no shadow, no select effect and a custom header
     * presenter.
     */
    public static class PayListRowPresenter extends ListRowPresenter {
        protected ViewHolder rowViewHolder;
        public PayListRowPresenter(){
            // A zoom factor of 0 keeps focused cards at their normal size, and false turns off
            // dimming of unfocused rows.
            super(0,false);
            setShadowEnabled(false);
            setSelectEffectEnabled(false);

            setHeaderPresenter(new HeaderPresenter());
        }
        protected HorizontalGridView horizontalGridView;

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
            // Shadow is switched off again here before the parent creates the row views.
            setShadowEnabled(false);
            super.initializeRowViewHolder(vh);
            rowViewHolder = ((ViewHolder) vh);
            horizontalGridView = rowViewHolder.getGridView();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowViewHolder.getGridView().getLayoutParams();
            rowViewHolder.getGridView().setLayoutParams(params);

            // Cards are spaced by a scaled 8 units with no vertical gap.
            horizontalGridView.setHorizontalSpacing(GlobalVar.scaleVal(8));
            horizontalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));

            // Focus alignment uses a fixed scaled 294-unit offset with 0 percent, so the focused
            // card's position depends on that offset alone, applied at the high edge.
            horizontalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(294));
            horizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_HIGH_EDGE);
            horizontalGridView.setWindowAlignmentOffsetPercent(0);
        }

    }

}
