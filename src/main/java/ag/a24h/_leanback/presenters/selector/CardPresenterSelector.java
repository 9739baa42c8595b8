/*
 * Picks the card presenter for each item shown in a row by matching the item's class against a
 * fixed table of ClassPresenterSelector entries. Items wrapped in DataObjectAdapter.DataView are
 * unwrapped first, so presenters always receive the inner model object. One instance is created on
 * demand and shared, so each registered presenter is reused for every card of its class.
 */
package ag.a24h._leanback.presenters.selector;

import ag.a24h._leanback.activities.fragments.settings.presenter.AvatarPresenter;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.epg.presenters.ContentPlaybackPresenter;
import ag.a24h._leanback.playback.epg.presenters.ScheduleContentPresenter;
import ag.a24h._leanback.presenters.cards.BrandedButtonPresenter;
import ag.a24h._leanback.presenters.cards.CategoryListPresenter;
import ag.a24h._leanback.presenters.cards.ChannelListPresenter;
import ag.a24h._leanback.presenters.cards.CollectionVerticalPresenter;
import ag.a24h._leanback.presenters.cards.ContentHorizontalPresenter;
import ag.a24h._leanback.presenters.cards.ContentVerticalPresenter;
import ag.a24h._leanback.presenters.cards.DataObjectPresenter;
import ag.a24h._leanback.presenters.cards.HeightEmptyPresenter;
import ag.a24h._leanback.presenters.cards.HistoryPresenter;
import ag.a24h._leanback.presenters.cards.IconMenuPresenter;
import ag.a24h._leanback.presenters.cards.ProfilesPresenter;
import ag.a24h._leanback.presenters.cards.PromoWidePresenter;
import ag.a24h._leanback.presenters.cards.PromotionBackGroundPresenter;
import ag.a24h._leanback.presenters.cards.PromotionPresenter;
import ag.a24h._leanback.presenters.cards.PurchasesPresenter;
import ag.a24h._leanback.presenters.cards.QuickPacketsPresenter;
import ag.a24h._leanback.presenters.cards.WidthEmptyPresenter;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.Avatar;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class CardPresenterSelector extends PresenterSelector {
    private static final String TAG = "ag.a24h._leanback.presenters.selector.CardPresenterSelector";

    /**
     * Shared instance, created on the first call to the static getPresenter().
     */
    protected static CardPresenterSelector rowPresenter;
    /**
     * ClassPresenterSelector looks up the item's class and then its superclasses, so the closest
     * registered ancestor decides the presenter.
     */
    protected final ClassPresenterSelector classPresenterSelector;


    public CardPresenterSelector(){
        classPresenterSelector = new ClassPresenterSelector();

        // Registered as the general fallback: any DataObject subclass without a closer
        // registration is drawn by DataObjectPresenter.
        classPresenterSelector.addClassPresenter(DataObject.class , new DataObjectPresenter());
        // The nested RowSetsDetail.Row promotion and content types each get their own card
        // presenter, separate from the plain Promotion and Content entries.
        classPresenterSelector.addClassPresenter(RowSetsDetail.Row.PromotionCollectionVertical.class , new CollectionVerticalPresenter());
        classPresenterSelector.addClassPresenter(RowSetsDetail.Row.ContentVertical.class , new ContentVerticalPresenter());
        classPresenterSelector.addClassPresenter(RowSetsDetail.Row.ContentHorizontal.class , new ContentHorizontalPresenter());
        classPresenterSelector.addClassPresenter(Promotion.class , new PromotionPresenter());
        classPresenterSelector.addClassPresenter(RowSetsDetail.Row.PromotionBackground.class , new PromotionBackGroundPresenter());
        classPresenterSelector.addClassPresenter(RowSetsDetail.Row.PromotionBrandedButton.class , new BrandedButtonPresenter());
        classPresenterSelector.addClassPresenter(RowSetsDetail.Row.PromotionPromoWide.class , new PromoWidePresenter());

        classPresenterSelector.addClassPresenter(ChannelList.class , new ChannelListPresenter());
        classPresenterSelector.addClassPresenter(CategoryList.class , new CategoryListPresenter());

        classPresenterSelector.addClassPresenter(IconMenu.class , new IconMenuPresenter());
        classPresenterSelector.addClassPresenter(ScheduleContent.class , new ScheduleContentPresenter());
        classPresenterSelector.addClassPresenter(Profiles.class , new ProfilesPresenter());
        // Content is mapped to the playback presenter here, whereas CardVerticalPresenter maps the
        // same class to ContentMainPresenter, so the chosen selector decides how a content card
        // looks.
        classPresenterSelector.addClassPresenter(Content.class , new ContentPlaybackPresenter());

        // The spacer entries draw WidthEmpty and HeightEmpty items, such as the trailing spacer
        // PromoWideRow appends after its promotions.
        classPresenterSelector.addClassPresenter(WidthEmpty.class , new WidthEmptyPresenter());
        classPresenterSelector.addClassPresenter(HeightEmpty.class , new HeightEmptyPresenter());

        classPresenterSelector.addClassPresenter(Avatar.class , new AvatarPresenter());
        classPresenterSelector.addClassPresenter(History.class , new HistoryPresenter());
        classPresenterSelector.addClassPresenter(Purchase.class , new PurchasesPresenter());
        classPresenterSelector.addClassPresenter(QuickPackets.class , new QuickPacketsPresenter());


    }

    /**
     * Static accessor for the shared instance; not to be confused with the instance method
     * getPresenter(Object), which resolves a single item.
     */
    public static CardPresenterSelector getPresenter() {
        if(rowPresenter == null) rowPresenter = new CardPresenterSelector();
        return rowPresenter;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Recursion unwraps nested DataView wrappers until a model object is reached.
        if( item instanceof DataObjectAdapter.DataView){
            return getPresenter( ((DataObjectAdapter.DataView)item).object);
        }
        return classPresenterSelector.getPresenter(item);

    }
}
