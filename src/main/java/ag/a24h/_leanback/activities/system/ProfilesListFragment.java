/*
 * Shows the account's profiles as one horizontal, centred row of cards and turns focus and clicks
 * on those cards into bus actions. Data given through setData before onCreateView is kept in
 * pending and applied once the adapter exists, so the owner may fill the list at any time.
 * setSelectedPosition and focusProfile act on the row's own HorizontalGridView.
 * ProfilesRowPresenter captures that grid when the row view holder is built, and until then both
 * methods fall back to the outer grid.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.presenters.HeaderPresenter;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h.api.Profiles;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * The horizontal list of profiles on the profile screen (fragment_profiles, profile_list_fragment):
 * one row of ProfilesPresenter cards. Focusing a card raises "profiles_focus", a click
 * "profiles_select"; ProfilesFragment handles both.
 */
public class ProfilesListFragment extends AtvFragment {
    private final static String TAG = ProfilesListFragment.class.getSimpleName();

    protected DataObjectAdapter dataObjectAdapter;
    protected ProfilesRowPresenter rowPresenter;
    /** Data given before the view existed. */
    protected DataObject[] pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // init runs after super has built the root, so a FrameBaseLayout root can pass its focus
        // requests to this fragment.
        init();

        rowPresenter = new ProfilesRowPresenter();
        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        classPresenterSelector.addClassPresenter(ListRow.class, rowPresenter);
        ArrayObjectAdapter list = new ArrayObjectAdapter(classPresenterSelector);
        dataObjectAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
        // There is a single row with an empty header, and every card lives in dataObjectAdapter,
        // so positions given to setSelectedPosition index this row.
        list.add(new ListRow(new HeaderItem(0, ""), dataObjectAdapter));
        setAdapter(list);

        // Click and selection both report the profile id and the Profiles object, and items that
        // are not profiles are ignored.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Profiles profile = profile(item);
            if (profile != null)
                action("profiles_select", profile.getId(), profile);
        });
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Profiles profile = profile(item);
            if (profile != null)
                action("profiles_focus", profile.getId(), profile);
        });

        // Applies data that arrived before the view, then drops it so it is not set twice.
        if (pending != null) {
            dataObjectAdapter.setData(pending);
            pending = null;
        }
        return root;
    }

    /**
     * Cards may hold a DataObjectAdapter.DataView wrapper, so its object is unwrapped before the
     * type check; anything other than Profiles gives null.
     */
    private static Profiles profile(Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        return item instanceof Profiles ? (Profiles) item : null;
    }

    public void setData(DataObject[] objects) {
        // A null array is logged as zero items and is still passed on to the adapter or kept as
        // pending.
        Log.i(TAG, "setData: " + (objects == null ? 0 : objects.length));
        if (dataObjectAdapter != null)
            dataObjectAdapter.setData(objects);
        else
            pending = objects;
    }

    /**
     * Selects the card at position in the row (not a row of the list).
     */
    @Override
    public void setSelectedPosition(int position) {
        // The row grid exists only after the presenter has initialised the row's view holder.
        HorizontalGridView gridView = rowPresenter == null ? null : rowPresenter.getGridView();
        if (gridView != null) {
            gridView.setSelectedPosition(position);
        } else {
            super.setSelectedPosition(0);
        }
    }

    /**
     * Gives the focus back to the selected profile card.
     */
    public void focusProfile() {
        HorizontalGridView gridView = rowPresenter == null ? null : rowPresenter.getGridView();
        if (gridView != null) {
            gridView.requestFocus();
        } else if (getVerticalGridView() != null) {
            getVerticalGridView().requestFocus();
        } else {
            // Neither grid exists yet, so the call is posted again every 50 ms until one of them
            // does.
            new Handler().postDelayed(this::focusProfile, 50);
        }
    }

    @Override
    public boolean focus() {
        focusProfile();
        // Always reports success, since the focus may only be taken on a later retry.
        return true;
    }

    /**
     * Row of profile cards without zoom, shadow or dimming, centred on the screen.
     */
    public static class ProfilesRowPresenter extends ListRowPresenter {
        protected HorizontalGridView horizontalGridView;

        public ProfilesRowPresenter() {
            // A zoom factor of 0 and no focus dimmer, so the focused card keeps its size and
            // brightness.
            super(0, false);
            setShadowEnabled(false);
            setSelectEffectEnabled(false);
            setHeaderPresenter(new HeaderPresenter());
        }

        public HorizontalGridView getGridView() {
            return horizontalGridView;
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
            super.initializeRowViewHolder(vh);
            horizontalGridView = ((ViewHolder) vh).getGridView();
            horizontalGridView.setHorizontalSpacing(GlobalVar.scaleVal(24));
            // NO_EDGE with a 50 percent offset keeps the selected card at the horizontal centre,
            // also at the first and last card.
            horizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_NO_EDGE);
            horizontalGridView.setWindowAlignmentOffsetPercent(50f);
            horizontalGridView.setWindowAlignmentOffset(0);
        }
    }
}
