package ag.a24h._leanback.common;

import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.presenters.selector.GridPresentSelector;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.app.VerticalGridSupportFragment;

/**
 * Grid of home cards with a fixed number of columns. The presenter and the DataObjectAdapter
 * exist from construction, so the owner can bind a row to the adapter before the view is made.
 */
public class AtvGridFragment extends VerticalGridSupportFragment {
    private final static String TAG = AtvGridFragment.class.getSimpleName();
    private final static String COLUMNS = "columns";

    private GridPresentSelector gridPresenter;
    private DataObjectAdapter adapter;

    public AtvGridFragment() {
        this(1);
    }

    public AtvGridFragment(int columns) {
        Bundle args = new Bundle();
        args.putInt(COLUMNS, columns);
        setArguments(args);
        setup(columns);
    }

    private void setup(int columns) {
        gridPresenter = new GridPresentSelector();
        gridPresenter.setNumberOfColumns(columns);
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
        setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment gets its column count back from the arguments.
        if (getArguments() != null && gridPresenter.getNumberOfColumns() != getArguments().getInt(COLUMNS, 1))
            setup(getArguments().getInt(COLUMNS, 1));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar over the grid.
        if (getTitleViewAdapter() != null)
            getTitleViewAdapter().updateComponentsVisibility(0);
        Log.i(TAG, "columns: " + gridPresenter.getNumberOfColumns());
    }

    public GridPresentSelector getGridPresenter() {
        return gridPresenter;
    }

    @Override
    public DataObjectAdapter getAdapter() {
        return adapter;
    }
}
