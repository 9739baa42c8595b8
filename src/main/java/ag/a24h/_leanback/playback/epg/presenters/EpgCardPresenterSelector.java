package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Presenters of the EPG schedule list: one programme row (SchedulePresenter) per ScheduleContent.
 * DataView wrappers are unwrapped first, so the wrapped object decides.
 */
public class EpgCardPresenterSelector extends PresenterSelector {
    private static final String TAG = EpgCardPresenterSelector.class.getSimpleName();

    /**
     * One shared instance, created on first use.
     */
    protected static EpgCardPresenterSelector presenter;
    protected final ClassPresenterSelector classPresenterSelector;
    protected final SchedulePresenter schedulePresenter = new SchedulePresenter();

    public EpgCardPresenterSelector() {
        classPresenterSelector = new ClassPresenterSelector();
        classPresenterSelector.addClassPresenter(ScheduleContent.class, schedulePresenter);
        // Anything else in the list (there should be nothing) still gets a row.
        classPresenterSelector.addClassPresenter(DataObject.class, schedulePresenter);
    }

    public static EpgCardPresenterSelector getPresenter() {
        if (presenter == null) presenter = new EpgCardPresenterSelector();
        return presenter;
    }

    @Override
    public Presenter getPresenter(Object item) {
        if (item instanceof DataObjectAdapter.DataView) {
            return getPresenter(((DataObjectAdapter.DataView) item).object);
        }
        return classPresenterSelector.getPresenter(item);
    }

    @Override
    public Presenter[] getPresenters() {
        return new Presenter[]{schedulePresenter};
    }
}
