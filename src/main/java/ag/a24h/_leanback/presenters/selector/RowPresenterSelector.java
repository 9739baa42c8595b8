/*
 * Chooses the list-row presenter from the row's simple class name, passing fixed card dimensions
 * to CommonListRowPresenter, and caches each result by class name plus row id, so every row gets
 * its own presenter instance that is reused on later calls.
 */
package ag.a24h._leanback.presenters.selector;

import ag.a24h._leanback.presenters.CommonListRowPresenter;
import ag.a24h._leanback.rows.BaseRow;

import android.util.Log;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

public class RowPresenterSelector extends PresenterSelector {
    private static final String TAG = "RowPresenterSelector";

    protected static RowPresenterSelector rowPresenterSelector;
    // Presenters cached per row class name and row id
    private static final HashMap<String, Presenter> presenters = new HashMap<>();

    public static RowPresenterSelector getRowPresenter() {
        if( rowPresenterSelector == null) rowPresenterSelector = new RowPresenterSelector();
        return rowPresenterSelector;
    }


    @Override
    public Presenter getPresenter(Object item) {
        Presenter presenter = null;
        // A null item skips the lookup and yields null.
        if( item != null) {
            String name = item.getClass().getSimpleName();
            // The key joins the simple name and the row id, for example "PromoWideRow" with id 5
            // gives "PromoWideRow5"; the cast requires every item to be a ListRow.
            Presenter p = presenters.get(name+((ListRow) item).getId());
            if( p != null) return p;
            Log.i(TAG, "getPresenter:" + name);
            // Matching is by exact simple name, so a subclass not listed here leaves presenter
            // null; that null is stored as well, and the next lookup misses the cache and runs the
            // switch again.
            switch (name){
                case "HistoryRow":
                case "ContentHorizontalRow":
                case "ContentSearchHorizontalRow":
                case "BrandedButtonRow":
                    presenter = new CommonListRowPresenter(214, 122,true, (BaseRow) item);
                    break;
                case "CategoryListRow":
                case "ChannelSearchRow":
                case "ChannelRow":

                    presenter = new CommonListRowPresenter(152, 86,true, (BaseRow) item);
                    break;

                case "CollectionVerticalRow":

                    presenter = new CommonListRowPresenter(312, 588, true, (BaseRow) item);
                    break;

                // The only case that passes no row object to the presenter.
                case "ListRow":

                    presenter = new CommonListRowPresenter(312, 86);
                    break;

                case "BaseRow":

                    presenter = new CommonListRowPresenter(312, 86, (BaseRow) item);
                    break;
                case "ButtonRow":

                    presenter = new CommonListRowPresenter(164, 122, true, (BaseRow) item);
                    break;

                case "ContentSearchVerticalRow":
                case "ContentVerticalRow":

                    presenter = new CommonListRowPresenter(152, 212,true, (BaseRow) item);
                    break;

                case "PromoWideRow":

                    // 816 is the same unscaled width PromoWideRow sets for its cards.
                    presenter = new CommonListRowPresenter(816, 282, true, (BaseRow) item);
                    break;


                case "PromoBackgroundRow":

                    presenter = new CommonListRowPresenter(10, 530, ( BaseRow) item);
                    break;
            }

            presenters.put(name+((ListRow) item).getId(), presenter);
        }

        return presenter;
    }

}
