/*
 * Builds the channel browse screen in two chained loads: the channel list is loaded first, then
 * categories, and only the category callback fills the screen. It clears the inherited mAdapter
 * and baseRowList, adds one ChannelRow per non-empty category other than the all-channels one, and
 * ends with one CategoryListRow listing every non-empty category. The main loader is shown before
 * loading and hidden once categories arrive or fail. After the adapter is set, the first channel
 * of the first channel row is selected after a short delay.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.presenters.rows.CategoryListRow;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.util.Log;

import androidx.leanback.widget.HeaderItem;

import java.util.ArrayList;
import java.util.List;

public class ChannelsFragment extends MainV3Fragment {
	private static final String TAG = ChannelsFragment.class.getSimpleName();

    @Override
    protected void loadData(){
        action("show_main_loader", 0L);
        // The channel array passed to onLoad is not read here; this load only decides whether the
        // category load starts at all.
        ChannelList.load(false, new ChannelList.Loader() {
            @Override
            public void onLoad(ChannelList[] channelLists) {
                    CategoryList.load(new CategoryList.Loader() {
                        @Override
                        public void onLoad(CategoryList[] categoryLists) {

                            if( getActivity() == null) return; //Fragment detached

                            // Clearing both lists first means a repeated loadData replaces the
                            // rows instead of appending duplicates.
                            mAdapter.clear();
                            baseRowList.clear();

                            ChannelList selectCh = null;
                            int num = 0;
                            List<CategoryList> lst = new ArrayList<>();
                            // A category with no channels is left out everywhere. The all-channels
                            // category still goes into lst, so it appears in the categories row,
                            // but it gets no ChannelRow of its own.
                            for (CategoryList categoryList : categoryLists) {
                                ChannelList[] chanels = categoryList.getChannels();
                                if (chanels.length == 0)
                                    continue;
                                lst.add(categoryList);
                                if (categoryList.isAllChannels())
                                    continue;

                                // Only the first category that actually gets a row supplies the
                                // channel selected later.
                                if (selectCh == null) selectCh = chanels[0];

                                Log.i(TAG, "Category:" + categoryList.name);

                                HeaderItem header = new HeaderItem(categoryList.getId(), categoryList.name);

                                final DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());

                                final RowSetsDetail.Row.RowChannels item = new RowSetsDetail.Row.RowChannels();
                                item.setId(DataLongObject.toUnsignedString(categoryList.getId()));
                                item.contentType = "channel";
                                item.channels = chanels;
                                Log.i(TAG, "categoryList: " + item.getId());
                                // num is the row's index among channel rows and grows only for
                                // rows actually added; only these rows are tracked in baseRowList.
                                BaseRow baseRow = new ChannelRow(header, adapter, item, num);
                                mAdapter.add(baseRow);
                                baseRow.setData(chanels);
                                baseRowList.add(baseRow);
                                num++;
                            }

                            // The categories row always comes last, with header id 0. If three
                            // channel rows were added, it gets index 3 and the log below reports a
                            // total of 4.
                            final HeaderItem header = new HeaderItem(0L, getString(R.string.categories));
                            final DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());

                            final RowSetsDetail.Row item = new RowSetsDetail.Row();
                            item.setId(DataLongObject.toUnsignedString(0L));
                            item.contentType = "category";
                            BaseRow baseRow = new CategoryListRow(header, adapter, item, num);
                            baseRow.setData(lst.toArray(new CategoryList[0]));
                            mAdapter.add(baseRow);

                            // The adapter is attached only after every row is in it.
                            setAdapter(mAdapter);

                            action("hide_main_loader", 0L);
                            Log.i(TAG, "total: " + (num + 1));

                            if (selectCh != null) {
                                final ChannelList channel = selectCh;
                                // The selection is posted with a 100 ms delay on the callback
                                // thread's looper, so it runs after this callback has returned and
                                // the adapter is set.
                                new Handler().postDelayed(() -> action("select_object",channel.getId(), channel), 100);
                            }
                        }

                        @Override
                        public void onError(int cod, Message msg) {
                            action("hide_main_loader", 0L);
                            GlobalVar.GlobalVars().error(msg, 4L);
                        }
                    });
            }

            @Override
            public void onError(int cod, Message msg) {
                action("hide_main_loader", 0L);
                GlobalVar.GlobalVars().error(msg, 4L);
            }
        });
    }
}
