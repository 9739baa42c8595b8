/*
 * Picks the card presenter for each item of the sources dialog rows by the item's class, and binds
 * the source cards. getPresenter(Object) unwraps DataView items and hands the inner object to a
 * ClassPresenterSelector filled once in the constructor. SourcePresenter fills the shared
 * presenter_content_playback layout from a Library or a CatchUp and clears its focus listener on
 * unbind.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.R;
import ag.a24h._leanback.playback.epg.presenters.ContentEpisodeSourcePresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Cards of the rows of the sources dialog (PlaySourceFragment): episodes, libraries that hold the
 * item, catch-ups of a programme, and the WidthEmpty spacers at both ends of a row. DataView
 * wrappers are unwrapped first.
 */
public class CardSelector extends PresenterSelector {
    private static final String TAG = CardSelector.class.getSimpleName();

    /**
     * Shared instance, built on the first getPresenter() call and returned by every later call.
     */
    protected static CardSelector presenter;
    protected final ClassPresenterSelector classPresenterSelector;

    public CardSelector() {
        classPresenterSelector = new ClassPresenterSelector();
        classPresenterSelector.addClassPresenter(Content.class, new ContentEpisodeSourcePresenter());
        classPresenterSelector.addClassPresenter(Library.class, new SourcePresenter());
        classPresenterSelector.addClassPresenter(CatchUp.class, new SourcePresenter());
        classPresenterSelector.addClassPresenter(WidthEmpty.class, new WidthEmptyPresenter());
        // ClassPresenterSelector walks up the superclass chain when a class has no presenter of
        // its own, so an item of any other DataObject subclass lands here and SourcePresenter
        // shows it with empty texts.
        classPresenterSelector.addClassPresenter(DataObject.class, new SourcePresenter());
    }

    public static CardSelector getPresenter() {
        if (presenter == null) presenter = new CardSelector();
        return presenter;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Calls itself on the wrapped object, so nested DataViews are unwrapped too and the
        // innermost object's class picks the presenter.
        if (item instanceof DataObjectAdapter.DataView) {
            return getPresenter(((DataObjectAdapter.DataView) item).object);
        }
        return classPresenterSelector.getPresenter(item);
    }

    @Override
    public Presenter[] getPresenters() {
        return classPresenterSelector.getPresenters();
    }

    /**
     * A source card (presenter_content_playback): for a library its cover and title, for a
     * catch-up the channel logo, the programme and its air time.
     */
    static class SourcePresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.presenter_content_playback, parent, false);
            view.setFocusable(true);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // The adapter passes the item as stored, so a DataView is unwrapped here again.
            Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
            View view = viewHolder.view;
            ImageView imageView = view.findViewById(R.id.image);
            TextView nameView = view.findViewById(R.id.name);
            TextView descriptionView = view.findViewById(R.id.description);
            int w = GlobalVar.scaleVal(272);
            int h = GlobalVar.scaleVal(154);

            // Views are recycled, so the last card's picture is cleared first; a catch-up whose
            // channel is unknown then shows no image instead of a stale one.
            imageView.setImageDrawable(null);
            if (object instanceof Library) {
                Library library = (Library) object;
                nameView.setText(library.title);
                descriptionView.setText(library.description == null ? "" : library.description);
                library.image(imageView, w, h);
            } else if (object instanceof CatchUp) {
                CatchUp catchUp = (CatchUp) object;
                ChannelList channel = ChannelList.get(catchUp.channel_id);
                nameView.setText(channel == null ? "" : channel.name);
                // Empty when start_at is 0. Otherwise the day label comes from start_at times
                // 1000, and the clock time from start_at minus TimeFunc.gmt(), also times 1000.
                // The 1000L keeps the product in long arithmetic, e.g. start_at 1,700,000,000
                // gives 1,700,000,000,000 for the day formatter.
                String time = catchUp.start_at == 0 ? "" :
                        TimeFunc.dayFormatHumanEPG().format(catchUp.start_at * 1000L) + ", "
                                + TimeFunc.dataShort().format((catchUp.start_at - TimeFunc.gmt()) * 1000L);
                descriptionView.setText(time);
                if (channel != null) channel.image(imageView, w, h);
            } else {
                nameView.setText("");
                descriptionView.setText("");
            }
            // The border starts unfocused and the listener swaps it on focus changes; it is set on
            // each bind because the holder is reused.
            imageView.setBackground(view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
            view.setOnFocusChangeListener((v, hasFocus) ->
                    imageView.setBackground(v.getContext().getResources().getDrawable(hasFocus ? R.drawable.home_border_focus : R.drawable.home_border_normal)));
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            // Leaves an unbound view without a listener until it is bound again.
            viewHolder.view.setOnFocusChangeListener(null);
        }
    }
}
