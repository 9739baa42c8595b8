/*
 * Shows one content as a card on the home stack and lets the user play it, browse its seasons and
 * episodes, open similar items and toggle it as a favourite. open() pushes the card; onViewCreated
 * then posts setupButtons and hands the card to ContentLoader, whose results come in through the
 * setters before show() fills the buttons column. The column holds one of three lists at a time,
 * tracked by listLevel, and the similar grid is a child fragment present only while
 * similarFragment is set. back() unwinds these before the card itself closes. The static
 * allowHideCard is shared by all cards: open() sets it and close() resets it.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.fragments.content.ContentLoader;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.activities.home.StackManager;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h.Managers.ParentControl;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h._leanback.dialog.DeeplinkExitDialog;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Content card: the info of one content (include_content_preview in content_view), a column of
 * buttons (ButtonsScrollList: play, seasons, similar) and, on demand, the similar grid
 * (SimilarFragment). ContentLoader fills it (similar, metadata, full content, episodes) and then
 * calls show() and focusButtons(). The card is pushed on the home stack by open(); Back closes it
 * ("hide_content"), or steps back from the seasons / episodes lists first.
 */
public class ContentFragment extends Base24hFragment implements StackItem {
    private final static String TAG = ContentFragment.class.getSimpleName();

    /**
     * True while the card was opened by a deep link: "exit" of DeeplinkExitDialog then leaves the
     * application instead of only closing the dialog.
     */
    public static boolean allowHideCard = false;

    /** State of the card: 0 loading, 1 shown. */
    protected int state = 0;

    /**
     * Starts as the object passed to open(); setContent swaps in the full copy, and
     * metadata.content is kept pointing at whichever one is current.
     */
    protected Content content;
    protected Content.Metadata metadata;
    /**
     * These arrays are never null: each setter turns null into an empty array, so the length
     * checks below need no null test.
     */
    protected Content[] similar = new Content[0];
    protected Content[] seasons = new Content[0];
    protected Content[] episodes = new Content[0];

    /**
     * Exposed through getShowMore(); nothing in this class changes it from true.
     */
    protected boolean showMore = true;
    /**
     * Set by open() for "open_episode" and exposed through getShowSeason().
     */
    protected boolean showSeason = false;
    /**
     * Set for a "show_similar" start; show() clears it when it opens the grid, so a later show()
     * does not open it again.
     */
    protected boolean showSimilar = false;
    /** Which list the buttons column shows: 0 main buttons, 1 seasons, 2 episodes. */
    protected int listLevel = 0;
    /**
     * Makes close() pop the stack and broadcast "hide_content" only once, and stops onEvent from
     * acting on a card that is already closing.
     */
    protected boolean closed = false;

    protected ButtonsScrollList buttonsList;
    protected SimilarFragment similarFragment;
    protected ContentLoader contentLoader;
    /**
     * The last IconMenu selected in the column; a cancelled PIN and hideSimilar return focus to
     * it, and Right opens the grid only while it is the similar button.
     */
    protected IconMenu currentMenu;
    /** The favourite record of the content (contents/<id>/favorite); null when it is none. */
    protected Favorite favorite;

    /**
     * Pushes a card for content on the home stack; false when there is no home stack.
     */
    public static boolean open(Content content, boolean deeplink, boolean seasons, boolean similar) {
        StackManager stackManager = BaseActivity.getStackManager();
        // Returns false before allowHideCard is touched, so a failed open leaves the flag of the
        // current card as it was.
        if (content == null || stackManager == null) return false;
        // This flag is shared by all cards: the newest open() decides its value and close() resets
        // it to false.
        allowHideCard = deeplink;
        ContentFragment fragment = new ContentFragment();
        fragment.setStartContent(content);
        fragment.showSeason = seasons;
        fragment.showSimilar = similar;
        Log.i(TAG, "open: " + content.getId());
        stackManager.addFragment(fragment);
        return true;
    }

    /**
     * Turns the page-wide "open" events of a content into a card (MainActivity hands them on).
     */
    public static boolean open(String event, Content content) {
        // An unknown event pushes nothing and returns false. For example, "show_similar" leads to
        // open(content, false, false, true), so the grid opens as soon as show() runs.
        switch (event) {
            case "start_object":
            case "open":
            case "show_more":
                return open(content, false, false, false);
            case "open_deeplink":
                return open(content, true, false, false);
            case "open_episode":
                return open(content, false, true, false);
            case "show_similar":
                return open(content, false, false, true);
        }
        return false;
    }

    /**
     * The content to load; ContentLoader later replaces it with the full object (setContent).
     */
    public void setStartContent(Content content) {
        this.content = content;
    }

    // <editor-fold desc="view">

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_content, container, false);
        init();
        // ContentLoader slides the card in once the metadata arrive.
        mMainView.setAlpha(0f);
        // The card starts invisible and 200 scaled units to the right; show() sets alpha back to 1
        // and translation back to 0.
        mMainView.setTranslationX(GlobalVar.scaleVal(200));

        // commitAllowingStateLoss only schedules the child transaction, so the list's grid and
        // adapter may not exist yet when this method returns.
        buttonsList = new ButtonsScrollList();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.buttons, buttonsList)
                .commitAllowingStateLoss();
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child list is created by then; its listeners are set before anything is shown.
        new Handler().post(() -> {
            // The posted task can run after the fragment is detached; without an activity, nothing
            // is set up or loaded.
            if (getActivity() == null) return;
            setupButtons();
            contentLoader = ContentLoader.getInstance();
            contentLoader.load(this);
        });
    }

    @Override
    public void onDetach() {
        // Cancels the loader started in onViewCreated; the field is null if that posted task never
        // ran.
        if (contentLoader != null)
            contentLoader.cancel();
        super.onDetach();
    }

    protected void setupButtons() {
        if (buttonsList == null) return;
        // Clicks unwrap DataView first. Menu buttons and season rows are IconMenus, while episode
        // cards are Contents and start playback directly.
        buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView)
                item = ((DataObjectAdapter.DataView) item).object;
            if (item instanceof IconMenu)
                clickMenu((IconMenu) item);
            else if (item instanceof Content)
                play((Content) item);
        });
        // currentMenu follows every selection, but the focus metric is sent only when the selected
        // view has focus, so selection changes made while the list is unfocused are not counted.
        buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView)
                item = ((DataObjectAdapter.DataView) item).object;
            if (item instanceof IconMenu) {
                currentMenu = (IconMenu) item;
                if (itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused())
                    Metrics.event("focus_" + currentMenu.metrics(), content == null ? 0 : content.getId());
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="ContentLoader">

    public Content getContent() {
        return content;
    }

    public String metrics() {
        return "content";
    }

    public boolean getShowMore() {
        return showMore;
    }

    public boolean getShowSeason() {
        return showSeason;
    }

    public void setSimilar(Content[] similar) {
        this.similar = similar == null ? new Content[0] : similar;
    }

    public void setContentMetadata(Content.Metadata metadata) {
        // A null metadata leaves the play button out of mainMenu() and makes play() return without
        // doing anything.
        this.metadata = metadata;
        if (metadata != null)
            metadata.content = content;
    }

    /**
     * The full object from the server; the background follows it.
     */
    public void setContent(Content content) {
        // A null result keeps the start content, so the card still shows what open() received.
        if (content == null) return;
        this.content = content;
        if (metadata != null)
            metadata.content = content;
        showBackground();
    }

    public void setSeasons(Content[] seasons) {
        this.seasons = seasons == null ? new Content[0] : seasons;
    }

    public void setEpisodes(Content[] episodes) {
        this.episodes = episodes == null ? new Content[0] : episodes;
    }

    public ButtonsScrollList getButtonsList() {
        return buttonsList;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Fills the buttons column; with a "show_similar" start the similar grid opens at once.
     */
    public void show() {
        // The loader may call this after the view is gone; in that case nothing happens.
        if (mMainView == null) return;
        mMainView.setAlpha(1f);
        mMainView.setTranslationX(0);
        showMenu();
        updateFavorite();
        // BaseActivity shows its Back hint on "show_back" 1 and hides the home focus frame on
        // "focus_show" 0 while the card is up.
        action("show_back", 1L);
        action("focus_show", 0L);
        // The flag is cleared before the grid is opened, so only the first show() with similar
        // items opens it.
        if (showSimilar && similar.length > 0) {
            showSimilar = false;
            new Handler().postDelayed(this::showSimilar, 200);
        }
    }

    public void focusButtons(IconMenu menu) {
        // Does nothing until the child list has its adapter.
        if (buttonsList == null || buttonsList.getAdapter() == null) return;
        int pos = 0;
        if (menu != null) {
            // The button is looked up by its id; an id that the current list does not hold (a
            // negative position) falls back to row 0.
            pos = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(menu.getId());
            if (pos < 0) pos = 0;
        }
        buttonsList.setSelectedPosition(pos);
        if (buttonsList.getVerticalGridView() != null)
            buttonsList.getVerticalGridView().requestFocus();
    }

    // </editor-fold>

    // <editor-fold desc="menu">

    protected DataObject[] mainMenu() {
        // Buttons are added in the order play, seasons or episodes, similar, favourite, and each
        // one only when its data exists; with no metadata, no lists and a null content, the list
        // is empty.
        List<DataObject> list = new ArrayList<>();
        if (metadata != null) {
            // The label becomes continue when there is history: getHistorySecond() 0 gives play,
            // and 600 gives continue.
            String name = content != null && content.getHistorySecond() > 0
                    ? getString(R.string.h2_content_continue) : getString(R.string.h2_content_play);
            list.add(new IconMenu(IconMenu.MenuType.library.index(), name, 0));
        }
        // The label reads seasons only when there are two or more seasons; one season or episodes
        // alone read as episodes, the same split that showSeasons() uses.
        if (seasons.length > 0 || episodes.length > 0)
            list.add(new IconMenu(IconMenu.MenuType.seasons.index(),
                    getString(seasons.length > 1 ? R.string.h2_content_seasons : R.string.h2_content_episodes), 0));
        if (similar.length > 0)
            list.add(new IconMenu(IconMenu.MenuType.same.index(), getString(R.string.h2_content_similar), 0));
        if (content != null)
            list.add(new IconMenu(IconMenu.MenuType.fav.index(),
                    getString(favorite == null ? R.string.h2_content_fav_add : R.string.h2_content_fav_remove), 0));
        return list.toArray(new DataObject[0]);
    }

    protected void setList(DataObject[] items, int level) {
        // listLevel is set even when the adapter is missing, so back() still sees the requested
        // level.
        listLevel = level;
        if (buttonsList == null || buttonsList.getAdapter() == null) return;
        // the menus bind their IconMenu items as they are, the episode cards (ContentMainPresenter) read DataViews
        if (level == 2)
            ((DataObjectAdapter) buttonsList.getAdapter()).setDataIndex(items);
        else
            ((DataObjectAdapter) buttonsList.getAdapter()).setData(items);
        buttonsList.setSelectedPosition(0);
    }

    protected void showMenu() {
        setList(mainMenu(), 0);
    }

    protected void showSeasons() {
        // With two or more seasons, the seasons list shows at level 1; otherwise all episodes show
        // at level 2, and the seasons step is skipped.
        if (seasons.length > 1) {
            List<DataObject> list = new ArrayList<>();
            for (Content season : seasons) {
                // A season without a name gets a label built from its number.
                String name = season.name != null ? season.name : getString(R.string.h2_content_season, season.season);
                // Each id is the season menu type times 1000 plus the row, so the third row gets
                // type*1000+2. The season Content rides in menu.content, which clickMenu checks
                // before it looks at the type.
                list.add(new IconMenu(IconMenu.MenuType.season.index() * 1000L + list.size(), name, season));
            }
            setList(list.toArray(new DataObject[0]), 1);
        } else {
            setList(episodes, 2);
        }
        focusButtons(null);
    }

    /**
     * Episodes of one season: the ones whose parent is the season, else the ones with its number.
     */
    protected void showEpisodes(Content season) {
        List<DataObject> list = new ArrayList<>();
        for (Content episode : episodes) {
            // First match: episodes whose parent_id equals the season's string id.
            if (season.getStringId() != null && season.getStringId().equals(episode.parent_id))
                list.add(episode);
        }
        // Falls back to matching by season number, only when no episode named the season as its
        // parent.
        if (list.isEmpty())
            for (Content episode : episodes)
                if (episode.season == season.season) list.add(episode);
        // The last fallback is the season's own contents; when that is null too, the list shows
        // empty.
        if (list.isEmpty() && season.contents != null)
            for (Content episode : season.contents) list.add(episode);
        setList(list.toArray(new DataObject[0]), 2);
        focusButtons(null);
    }

    protected void clickMenu(IconMenu menu) {
        Metrics.event("click_" + menu.metrics(), content == null ? 0 : content.getId());
        // Season rows are sent to showEpisodes before the menu type is switched on.
        if (menu.content instanceof Content) {
            showEpisodes((Content) menu.content);
            return;
        }
        switch (IconMenu.MenuType.getValue(menu.getId())) {
            case library:
            // Both library and schedule play the card's own content.
            case schedule:
                play(content);
                break;
            case seasons:
                showSeasons();
                break;
            case same:
                showSimilar();
                break;
            case fav:
                toggleFavorite();
                break;
            default:
                break;
        }
    }

    // </editor-fold>

    // <editor-fold desc="actions">

    protected void play(Content item) {
        // Nothing can start without metadata. An episode without a parent gets this card's content
        // as its parent.
        if (metadata == null || item == null) return;
        if (item != content && item.getParent() == null) item.setParent(content);
        // Cancelling the PIN returns focus to the last selected button.
        play(metadata, item, false, () -> focusButtons(currentMenu));
    }

    /**
     * "play" without a card: the content plays from its metadata (at its resume or history position).
     */
    public static void playContent(Content item) {
        // No card is involved here, so a cancelled PIN has nothing to restore (cancel is null),
        // and a load error only shows a message.
        item.metadata(new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata value) {
                play(value, item, false, null);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Plays the item (the content or one episode) through the metadata; an 18+ item asks for the
     * parental PIN first, once.
     */
    protected static void play(Content.Metadata metadata, Content item, boolean afterPin, Runnable cancel) {
        // The start position is item.resume when it is positive, else the history second: resume 0
        // with history 600 starts at 600.
        metadata.startPlayBack(item.resume > 0 ? item.resume : item.getHistorySecond(), startType -> {
            Log.i(TAG, "startPlayBack: " + startType);
            // The PIN is asked once: after a PIN, afterPin is true, so a second age answer goes to
            // the no-access message instead of another prompt.
            if (startType == StartType.age && !afterPin) {
                ParentControl.parentControlCheck(new ParentControlCallback() {
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        // The retry passes afterPin as true and keeps the same cancel action.
                        play(metadata, item, true, cancel);
                    }

                    @Override
                    public void cancel() {
                        if (cancel != null) cancel.run();
                    }
                });
            } else if (startType == StartType.access || startType == StartType.error || startType == StartType.age) {
                GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.h2_content_no_access)), 4L);
            }
        }, item, true);
    }

    /**
     * Asks the server whether the content is a favourite and renames the button after the answer.
     */
    protected void updateFavorite() {
        if (content == null) return;
        content.isFavorite(new Favorite.LoaderOne() {
            @Override
            public void onLoad(Favorite data) {
                favorite = data;
                showFavorite();
            }

            @Override
            public void onError(int code, Message message) {
                // A failed lookup counts as not a favourite, so the button then offers to add it.
                favorite = null;
                showFavorite();
            }
        });
    }

    protected void showFavorite() {
        // Only the main list holds the favourite button; at levels 1 and 2 the refresh is skipped,
        // and showMenu() rebuilds the list later through mainMenu().
        if (getActivity() == null || listLevel != 0 || buttonsList == null || buttonsList.getAdapter() == null) return;
        DataObjectAdapter adapter = (DataObjectAdapter) buttonsList.getAdapter();
        int selected = buttonsList.getVerticalGridView() == null ? 0 : buttonsList.getVerticalGridView().getSelectedPosition();
        adapter.setData(mainMenu());
        // The selection is kept across the rebuild and clamped to the new size: selected 3 in a
        // list that now has 3 items gives 2.
        buttonsList.setSelectedPosition(Math.max(0, Math.min(selected, adapter.size() - 1)));
    }

    /**
     * Adds the content to the favourites (Users.favorites) or removes its record
     * (Users.favoritesDelete); either way the button then follows the server's answer.
     */
    protected void toggleFavorite() {
        Content.LoaderOne after = new Content.LoaderOne() {
            @Override
            public void onLoad(Content result) {
                updateFavorite();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
                updateFavorite();
            }
        };
        // The direction follows the last known record: null adds, anything else deletes by its id.
        // Both ways then read the state back through updateFavorite().
        if (favorite == null)
            Users.favorites(content, after);
        else
            Users.favoritesDelete(favorite.id, after);
    }

    protected void showSimilar() {
        // Nothing opens when there are no similar items or the activity is gone.
        if (similar.length == 0 || getActivity() == null) return;
        Metrics.page("similar", content == null ? 0 : content.getId());
        similarFragment = new SimilarFragment();
        similarFragment.setContents(similar);
        View similarView = mMainView.findViewById(R.id.similar_content);
        if (similarView != null) similarView.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.similar_content, similarFragment)
                .commitAllowingStateLoss();
        new Handler().postDelayed(() -> {
            // show() runs only if the child has its view by then; a grid removed within the 200 ms
            // is skipped, because hideSimilar nulls the field.
            if (similarFragment != null && similarFragment.getView() != null)
                similarFragment.show();
        }, 200);
    }

    protected void hideSimilar() {
        if (similarFragment == null) return;
        Fragment fragment = similarFragment;
        // The field is cleared before removal, so focus() and dispatchKeyEvent stop routing to the
        // grid at once.
        similarFragment = null;
        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        View similarView = mMainView.findViewById(R.id.similar_content);
        if (similarView != null) similarView.setVisibility(View.GONE);
        if (content != null) Metrics.back(metrics(), content.getId());
        focusButtons(currentMenu);
    }

    /**
     * Removes the card from the home stack and tells the page below ("hide_content").
     */
    public void close() {
        if (closed) return;
        closed = true;
        if (contentLoader != null)
            contentLoader.cancel();
        allowHideCard = false;
        StackManager stackManager = BaseActivity.getStackManager();
        // Pops only while this card is on top, because removeTopFragment would otherwise drop a
        // different page; the broadcast below is sent either way.
        if (stackManager != null && stackManager.getCurrentFragment() == this) {
            stackManager.removeTopFragment();
            // With only the main page left, BaseActivity hides the Back hint.
            if (stackManager.getCount() <= 1) action("show_back", 0L);
        }
        // This card ignores its own broadcast, since closed is already true; other cards close on
        // it only when they are on top.
        GlobalVar.GlobalVars().action("hide_content", 0L);
    }

    /**
     * Back: similar grid → seasons → main buttons → close.
     */
    protected boolean back() {
        if (similarFragment != null) {
            similarFragment.hide();
            hideSimilar();
            return true;
        }
        // From episodes with several seasons, Back returns to the seasons list. With one season
        // the episodes were shown directly at level 2, so Back goes to the main buttons.
        if (listLevel == 2 && seasons.length > 1) {
            showSeasons();
            return true;
        }
        if (listLevel > 0) {
            showMenu();
            focusButtons(null);
            return true;
        }
        // Requires a BaseActivity host; otherwise a deep-linked card simply closes.
        if (allowHideCard && getActivity() instanceof BaseActivity) {
            // A card that a deep link opened asks whether to leave the application or go home.
            new DeeplinkExitDialog((BaseActivity) getActivity()).show();
            return true;
        }
        close();
        return true;
    }

    // </editor-fold>

    // <editor-fold desc="Common, StackItem">

    @Override
    public boolean focus() {
        // The open grid takes focus first, then the buttons grid, then the card's root view.
        if (similarFragment != null) return similarFragment.focus();
        if (buttonsList != null && buttonsList.getVerticalGridView() != null)
            return buttonsList.getVerticalGridView().requestFocus();
        return mMainView != null && mMainView.requestFocus();
    }

    @Override
    public void restoreFocus() {
        // When the card becomes current again, the content page is reported to Metrics once more,
        // unless Metrics already has it as current.
        if (content != null && !Metrics.isCurrent(metrics(), content.getId()))
            Metrics.back(metrics(), content.getId());
        focus();
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every Back press is consumed, because back() always returns true.
            if (GlobalVar.isBack(event))
                return back();
            // Left goes to the similar grid first; if the grid does not use it, the key falls
            // through and returns false.
            if (similarFragment != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    && similarFragment.dispatchKeyEvent(event))
                return true;
            // Right on the similar button opens the grid, only while the grid is closed and there
            // are items to show.
            if (similarFragment == null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && similar.length > 0
                    && currentMenu != null && IconMenu.MenuType.same.Compare((int) currentMenu.getId())) {
                showSimilar();
                return true;
            }
        }
        return false;
    }

    protected boolean isTop() {
        // With no home stack, every card counts as the top one.
        return BaseActivity.getStackManager() == null || BaseActivity.getStackManager().getCurrentFragment() == this;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            case "coll_back":
            // These events close the card whether or not it is on top.
            case "hide_content_system":
                close();
                break;
            case "hide_content":
                // Sent by others (a failed deep link): this card closes too.
                if (!closed && isTop()) close();
                break;
            case "hide_similar":
                if (similarFragment != null) hideSimilar();
                break;
            case "show_more":
            case "open":
            case "open_deeplink":
            case "open_episode":
                if (isTop() && !closed) {
                    // A similar card replaces this one, so Back leads to the page below.
                    Serializable obj = intent.getSerializableExtra("obj");
                    // The same content opening again keeps this card as it is.
                    if (obj instanceof Content && content != null && ((Content) obj).getId() == content.getId())
                        break;
                    // close() resets allowHideCard; open() then sets it again for "open_deeplink".
                    close();
                    if (obj instanceof Content)
                        open(event, (Content) obj);
                }
                break;
        }
    }

    protected void showBackground() {
        if (mMainView == null || content == null || getActivity() == null) return;
        View view = mMainView.findViewById(R.id.background);
        if (view instanceof ImageView) {
            // The background image is requested at 1920x1080 scaled to the screen; a null or empty
            // URL leaves the view as it is.
            String url = content.getBackground(GlobalVar.scaleVal(1920), GlobalVar.scaleVal(1080));
            if (url != null && !url.isEmpty())
                Glide.with(this).load(url).into((ImageView) view);
        }
    }
    // </editor-fold>
}
