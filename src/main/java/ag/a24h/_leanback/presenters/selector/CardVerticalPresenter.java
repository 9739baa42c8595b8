/*
 * Chooses card presenters for vertical lists by item class through a ClassPresenterSelector,
 * unwrapping DataObjectAdapter.DataView items first. A single shared instance is created on the
 * first getPresenter() call.
 */
package ag.a24h._leanback.presenters.selector;

import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.models.IconMenuFocus;
import ag.a24h._leanback.presenters.cards.ContentMainPresenter;
import ag.a24h._leanback.presenters.cards.DataObjectPresenter;
import ag.a24h._leanback.presenters.cards.IconMenuFocusPresenter;
import ag.a24h._leanback.presenters.cards.IconMenuPresenter;
import ag.a24h._leanback.presenters.cards.NamePresenter;
import ag.a24h._leanback.presenters.cards.PeoplePresenter;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.Name;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class CardVerticalPresenter extends PresenterSelector {
    protected static CardVerticalPresenter rowPresenter;
    protected final ClassPresenterSelector classPresenterSelector;


    public CardVerticalPresenter(){
        classPresenterSelector = new ClassPresenterSelector();
        // DataObjectPresenter is the fallback for DataObject subclasses without a closer entry,
        // because lookup walks up the superclasses.
        classPresenterSelector.addClassPresenter(DataObject.class , new DataObjectPresenter());
        classPresenterSelector.addClassPresenter(Content.class , new ContentMainPresenter());


        classPresenterSelector.addClassPresenter(IconMenuFocus.class , new IconMenuFocusPresenter());
        classPresenterSelector.addClassPresenter(IconMenu.class , new IconMenuPresenter());
        classPresenterSelector.addClassPresenter(Name.class , new NamePresenter() );
        classPresenterSelector.addClassPresenter(People.class , new PeoplePresenter() );
    }

    /**
     * Lazily creates the shared selector, so the presenter instances are built once and reused.
     */
    public static CardVerticalPresenter getPresenter() {
        if(rowPresenter == null) rowPresenter = new CardVerticalPresenter();
        return rowPresenter;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // The recursion handles a DataView that wraps another DataView.
        if( item instanceof DataObjectAdapter.DataView){
            return getPresenter( ((DataObjectAdapter.DataView)item).object);
        }
        return classPresenterSelector.getPresenter(item);
    }

}
