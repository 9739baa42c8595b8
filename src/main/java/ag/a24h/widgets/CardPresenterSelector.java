/*
 * Chooses the Leanback presenter for each row item from the simple class name of the item, or of
 * the object wrapped inside a DataObjectAdapter.DataView. Presenters are created on first use and
 * kept in one static map shared by every selector instance, so later items with the same class
 * name reuse the same presenter. Any unmatched name falls back to NameViewPresenter, so no item is
 * left without a presenter.
 */
package ag.a24h.widgets;

import ag.a24h._leanback.activities.fragments.settings.presenter.AvatarPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.InfoPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.PayFormsPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.PaySystemsPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.ProfileActionPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.ProfilePresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.ProfileSelectPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.PurchasesBigPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.RestrictionPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SearchTitlePresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsDoubleMenuPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsMenuPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsSelectPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsSelectSingleLinePresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsSelectSmallPresenter;
import ag.a24h._leanback.activities.fragments.settings.presenter.SettingsTypeMenuPresenter;
import ag.a24h._leanback.dialog.presenter.RowSetsIconPresenter;
import ag.a24h._leanback.dialog.presenter.RowSetsPresenter;
import ag.a24h._leanback.presenters.cards.ButtonPresenter;
import ag.a24h._leanback.presenters.cards.NameViewPresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgChannelPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.a24h.widgets.presenter.SchedulePresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

public class CardPresenterSelector extends PresenterSelector {
    private static final String TAG = "CardPresenterSelector";
    /**
     * Static, so the cache is shared by all selectors for the life of the process and keyed by the
     * simple class name alone; classes with the same simple name in different packages get the
     * same presenter.
     */
    private static final HashMap<String, Presenter> presenters = new HashMap<>();

    @Override
    public Presenter getPresenter(Object object) {
        // A null item has no presenter; null is returned after logging.
        if (object == null) {
            Log.i(TAG, "getPresenter:null");
            return null;
        }
        String className = object.getClass().getSimpleName();

        // A DataView is unwrapped before the cache lookup, so that the choice depends on the
        // class of the object it holds.
        if ("DataView".equals(className))
            className = ((DataObjectAdapter.DataView) object).object.getClass().getSimpleName();
        Presenter result = presenters.get(className);
        if (result == null) {
            switch (className) {
                // Several names share a presenter type, but each name is cached separately, so
                // "Packet" and "Purchase" each get their own PurchasesBigPresenter instance.
                case "Packet":
                case "Subscription":
                case "Purchase":
                    result = new PurchasesBigPresenter();
                    break;
                case "SearchTopTitle":
                    result = new SearchTitlePresenter();
                    break;
                case "Button":
                    result = new ButtonPresenter();
                    break;
                case "SettingsMenu":
                    result = new SettingsMenuPresenter();
                    break;
                case "SettingsDoubleMenu":
                    result = new SettingsDoubleMenuPresenter();
                    break;
                case "SettingsSelectSingleLineMenu":
                    result = new SettingsSelectSingleLinePresenter();
                    break;
                case "SettingsSelectSmallMenu":
                    result = new SettingsSelectSmallPresenter();
                    break;
                case "SettingsSelectMenu":
                    result = new SettingsSelectPresenter();
                    break;
                case "SettingsTypeMenu":
                    result = new SettingsTypeMenuPresenter();
                    break;
                case "RowSets":
                    result = new RowSetsPresenter();
                    break;
                case "RowSetsIcon":
                    result = new RowSetsIconPresenter();
                    break;
                case "Profiles":
                    result = new ProfilePresenter();
                    break;
                case "Info":
                    result = new InfoPresenter();
                    break;
                case "Avatar":
                    result = new AvatarPresenter();
                    break;
                case "ProfileAction":
                    result = new ProfileActionPresenter();
                    break;
                case "ProfileSelect":
                    result = new ProfileSelectPresenter();
                    break;
                // Simple settings values are all drawn as a plain name row.
                case "Name":
                case "PlayerType":
                case "StreamType":
                case "AutoPlayback":
                case "PreviewType":
                case "DisplayFormat":
                case "AutoStart":
                case "OnlyTV":
                case "VideoDebugInfo":
                case "Track":
                case "AgeTime":
                case "TimeOut":
                    result = new NameViewPresenter();
                    break;
                case "PaySystems":
                    result = new PaySystemsPresenter();
                    break;
                case "WidthEmpty":
                    result = new WidthEmptyPresenter();
                    break;
                case "RestrictionMenu":
                    result = new RestrictionPresenter();
                    break;
                case "PayForms":
                    result = new PayFormsPresenter();
                    break;
                case "Categorie":
                    result = new EpgCategoriesPresenter();
                    break;
                case "DayArchive":
                    result = new EpgDayPresenter();
                    break;
                case "Channel":
                    result = new EpgChannelPresenter();
                    break;
                case "Schedule":
                    result = new SchedulePresenter();
                    break;
                // Unknown classes get the plain name presenter, the same as the settings values
                // above.
                default:
                    result = new NameViewPresenter();
                    break;
            }
            // Stored under the unwrapped name, so an item inside a DataView shares its cache entry
            // with a bare item of the same class.
            presenters.put(className,result);
        }
        return result;
    }

}
