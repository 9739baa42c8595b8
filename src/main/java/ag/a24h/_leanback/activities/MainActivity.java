package ag.a24h._leanback.activities;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.RowSets;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.contents.Content;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.a24h.api.Message;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * The home screen (ActivityManager.getMainActivity()). Above the BaseActivity shell it holds the
 * player (preview and full screen) in main_view_container and opens the main page of the current
 * row set once it is created.
 */
public class MainActivity extends BaseActivity {
    private final static String TAG = MainActivity.class.getSimpleName();

    protected PlaybackManagerFragment playbackManagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("home");
        InitAppActivity.bFirstStart = false;
        if (findViewById(R.id.main_view_container) != null) {
            playbackManagerFragment = new PlaybackManagerFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_view_container, playbackManagerFragment, playbackManagerFragment.getClass().getName())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The pages are opened after the fragments of the layout are attached.
        new Handler().postDelayed(() -> {
            startMain();
            action("reload_data", 0);
            // A deep link that started the application runs here, over the home screen.
            if (getIntent() != null && getIntent().getData() != null)
                DeepLinkManger.run(getIntent(), this, null);
        }, 100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getData() != null)
            DeepLinkManger.run(intent, this, null);
    }

    /**
     * Opens the main page of the current row set (the first one when none is current).
     */
    public void startMain() {
        startMain(null, true);
    }

    /**
     * Opens the row set whose template is page ("search", "tvchannels", ...), or the current one
     * when page is null or not found; with focus set, the page gets the focus.
     */
    public void startMain(String page, boolean focus) {
        if (getRowSets().length == 0) {
            // The menu is not loaded yet: load it and open the page then.
            action("show_main_loader", 0);
            RowSets.load(new RowSets.Loader() {
                @Override
                public void onLoad(RowSets[] list) {
                    action("hide_main_loader", 0);
                    action("reload_data", 0);
                    if (list != null && list.length > 0)
                        startMain(page, focus);
                }

                @Override
                public void onError(int code, Message message) {
                    action("hide_main_loader", 0);
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });
            return;
        }
        RowSets rowSets = findRowSet(page);
        Log.i(TAG, "startMain page: " + page + " rowSets: " + (rowSets == null ? "none" : rowSets.getId()));
        menuActive = false;
        action("select_left", 0);
        action("hide_main_loader_all", 0);
        if (rowSets == null) return;
        if (Back != null) Back.setVisibility(android.view.View.GONE);
        RowSets.setCurrentRowSet(rowSets);
        stackManager.changePage(rowSets.getId(), rowSets);
        action("change_page", rowSets.getId());
        if (focus)
            new Handler().postDelayed(this::focusPage, 200);
    }

    protected RowSets findRowSet(String page) {
        RowSets[] all = getRowSets();
        if (page != null) {
            for (RowSets r : all)
                if (page.equals(r.template)) return r;
        }
        RowSets current = RowSets.getCurrentRowSet();
        if (current != null) return current;
        return all.length > 0 ? all[0] : null;
    }

    @Override
    public void call(String action, long id, JObject obj) {
        super.call(action, id, obj);
        switch (action) {
            case "start_main":
            case "showMain":
            case "start_home":
                startMain();
                break;
            case "restore_home":
                // Sent over the full-screen player: it shrinks to the preview, which brings the home back.
                action("hide_playback", 0);
                startMain();
                break;
            case "exit":
                WinTools.exitConfirm();
                break;
            case "start_object":
            case "open":
            case "show_more":
            case "open_deeplink":
            case "open_episode":
            case "show_similar":
                openObject(action, obj);
                break;
            case "play":
                playObject(obj);
                break;
        }
    }

    /**
     * A clicked card: a content opens its card over the top page (an open card replaces itself);
     * "open" of a promotion runs its destination. Channels go to the player, which takes
     * "start_object" itself.
     */
    protected void openObject(String action, JObject obj) {
        if (obj instanceof DataObjectAdapter.DataView)
            obj = ((DataObjectAdapter.DataView) obj).object;
        if (obj instanceof Content) {
            if (!(stackManager.getCurrentFragment() instanceof ContentFragment))
                ContentFragment.open(action, (Content) obj);
        } else if (obj instanceof Promotion && "open".equals(action) && ((Promotion) obj).destination != null) {
            ((Promotion) obj).destination.run(HomeAtvFragment.self);
        }
    }

    /**
     * "play": a content (or the content a promotion leads to) plays from its metadata.
     */
    protected void playObject(JObject obj) {
        if (obj instanceof DataObjectAdapter.DataView)
            obj = ((DataObjectAdapter.DataView) obj).object;
        if (obj instanceof Content) {
            ContentFragment.playContent((Content) obj);
        } else if (obj instanceof Promotion && ((Promotion) obj).destination != null
                && "content".equals(((Promotion) obj).destination.type)) {
            Content.one(((Promotion) obj).destination.getStringId(), new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    ContentFragment.playContent(content);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 4L);
                }
            });
        }
    }
}
