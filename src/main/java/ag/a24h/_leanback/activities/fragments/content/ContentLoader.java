/*
 * Loads everything a content page needs through one DataLoader queue, then opens the page on the
 * ContentFragment. load stores the fragment, initError sets up the retry dialog, initTask queues
 * the similar list, metadata and full content tasks, and start runs the queue. Each task shows the
 * main loader, hands its result to the fragment and reports back through dataLoader. A full
 * content that has child contents adds an episode task at runtime. The shared content field is
 * replaced by the freshly loaded object, which the episode task then reads.
 */
package ag.a24h._leanback.activities.fragments.content;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ButtonsScrollList;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class ContentLoader {

    private static final String TAG = "ContentLoader";

    private Content content;
    private ContentFragment contentFragment;

    private DataLoader commonLoader;

    /**
     * Returns a new loader on every call, so each page gets its own queue and cancel state.
     */
    public static ContentLoader getInstance() {
        return new ContentLoader();
    }

    public void load(ContentFragment frg) {
        contentFragment = frg;
        // A new DataLoader per load, so tasks and restart errors from an earlier load are not
        // carried over.
        commonLoader = new DataLoader ();

        // Without content nothing is queued or started and no metrics page is set.
        if (contentFragment.getContent() != null) {
            content = contentFragment.getContent();
            Metrics.page(contentFragment.metrics(), content.getId());
            initError();
            initTask();

            start();
        }
    }

    protected void initError () {
        // Declining the error leaves the page through coll_back; the dialog's onCancel runs this
        // too.
        commonLoader.setErrorCancel(() -> {
            contentFragment.action("coll_back", 0);
        });

        commonLoader.setErrorAction(() -> {
            // The page in effect before the error is kept so either dialog button can return
            // metrics to it.
            String curPage = Metrics.getCurrentPage();
            Metrics.page("content_error_confirm", content.getId());
            ConfirmDialog dialog = BaseDialog.confirmError(
                    "",
                    WinTools.getContext().getString(R.string.error_content_title),
                    WinTools.getString(R.string.error_content_repeat),
                    WinTools.getString(R.string.error_connection_exit),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            // The retry button logs content_error_cancel only while metrics are
                            // still on the error page.
                            if (Metrics.getCurrentPage().equals("content_error_confirm"))
                                Metrics.event("content_error_cancel");
                            commonLoader.setBaseDialog(null);

                            Metrics.back(curPage);
                            // Restart runnables re-run the failed work; the list is cleared only
                            // after the loop so it is not changed while being iterated.
                            for (Runnable runnable: commonLoader.getRestartErrors()) {
                                runnable.run();
                            }
                            commonLoader.getRestartErrors().clear();
                        }

                        @Override
                        public void onCancel() {
                            if (Metrics.getCurrentPage().equals("content_error_confirm"))
                                Metrics.pageIndex(curPage);
                            commonLoader.getErrorCancel().run();
                        }
                    }
            );
            dialog.show();
            return dialog;
        });
    }

    protected void initTask () {
        View mMainView = contentFragment.getMainView();

        // список рекомендуемых передачи
        if (contentFragment.getShowMore() && WinTools.getContext().getResources().getBoolean(R.bool.similar)) {
            commonLoader.Add(new DataLoader.DataTask(){
                @Override
                protected void run() {
                    contentFragment.action("show_main_loader", 0);
                    dataClient = content.similar(new Content.Loader() {
                        @Override
                        public void onLoad(Content[] value) {
                            Log.i (TAG, "similar: " + value.length);
                            contentFragment.setSimilar(value);
                            if (dataLoader != null)
                                dataLoader.onLoad();
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }

                        @Override
                        public void onError(int code, Message mess) {
                            // A failed similar list is reported but still ends with onLoad, so it
                            // never stops the rest of the queue.
                            GlobalVar.GlobalVars().error (mess, 4);
                            if (dataLoader != null)
                                dataLoader.onLoad();
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }
                    });
                }
            }.setMessage(WinTools.getString(R.string.content_similar)));
        }

        // загружаем метадату
        commonLoader.Add(new DataLoader.DataTask(){
            @Override
            protected void run() {
                contentFragment.action("show_main_loader", 0);
                dataClient = content.metadata(new Content.Metadata.Loader() {

                    @Override
                    public void onLoad(Content.Metadata value) {
                        contentFragment.setContentMetadata(value);
                        // On metadata arrival the main view slides to x 0 and fades to full
                        // opacity over 500 ms.
                        mMainView.animate().translationX(0).alpha(1f).setDuration(500).start();

                        if (dataLoader != null)
                            dataLoader.onLoad();

                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }

                    @Override
                    public void onError(int code, Message mess) {

                        // After cancel nothing is reported or forwarded; only the loader overlay
                        // is hidden. A missing message is replaced by a metadata error that is
                        // shown here and forwarded; a supplied message is only forwarded.
                        if (!isCancel) {
                            if (mess == null) {
                                mess = new Message(new Message.Error("metadata error"));
                                GlobalVar.GlobalVars().error (mess, 4);
                            }
                            if (dataLoader != null) dataLoader.onError (code, mess);
                        }

                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }

                });

            }

        }.setMessage(WinTools.getString(R.string.content_metadata)));


        commonLoader.Add(new DataLoader.DataTask() {
            @Override
            protected void run() {

                contentFragment.action("show_main_loader", 0);

                dataClient = content.load(new Content.LoaderOne() {

                    @Override
                    public void onLoad(Content value) {

                        contentFragment.setContent(value);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);

                        // library_id is taken from the previous object before the field is
                        // replaced, so the new content and its episodes keep the same library.
                        value.library_id = content.library_id;
                        content = value;

                        if (content.contents != null && content.contents.length > 0) {
                            contentFragment.setSeasons(content.contents);

                            // The episode task is added while this task is still running, before
                            // onLoad below marks it finished, and reads the replaced content
                            // field.
                            commonLoader.addRuntime(new DataLoader.DataTask() {

                                @Override
                                protected void run() {
                                    contentFragment.action("show_main_loader", 0);

                                    dataClient = content.loadEpisodes(new Content.LoaderEpisodesContents() {
                                        @Override
                                        public void onLoad(Content[] items) {
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);

                                            for (Content item : items) {
                                                // Cancel stops the linking partway, but setEpisodes
                                                // still receives the whole array.
                                                if (isCancel) break;

                                                item.library_id = content.library_id;
                                                item.setParent(content);
                                            }

                                            contentFragment.setEpisodes(items);
                                            if (dataLoader != null)
                                                dataLoader.onLoad ();
                                        }

                                        @Override
                                        public void onError(int code, Message mess) {
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);

                                            if (dataLoader != null)
                                                dataLoader.onError (code, mess);
                                        }
                                    });
                                }
                            }.setMessage(WinTools.getString(R.string.content_episode)));
                        }

                        // The description is hidden before showContent fills content_view with the
                        // info list.
                        mMainView.findViewById(R.id.content_view).findViewById(R.id.description).setVisibility(View.GONE);
                        // показываем список инфо
                        content.showContent((LinearLayout) mMainView.findViewById(R.id.content_view), null);

                        dataLoader.onLoad ();

                    }

                    @Override
                    public void onError(int code, Message mess) {

                        GlobalVar.GlobalVars().action("hide_main_loader", 0);

                        if (dataLoader != null)
                            dataLoader.onError (code, mess);
                    }
                });
            }

        }.setMessage(WinTools.getString(R.string.content)));

    }

    protected void start () {

        commonLoader.start(new DataLoader.Loader() {
            @Override
            public void onLoad () {

                // Runs once the queue finishes; a cancelled load or a fragment no longer attached
                // to an activity opens nothing.
                if (commonLoader.isCancel() || contentFragment.getActivity () == null)
                    return;

                ButtonsScrollList buttonsList = contentFragment.getButtonsList();
                contentFragment.setState(1);
                contentFragment.show ();

                int pos = 0;

                // With seasons shown, focus starts on the seasons button; a negative position
                // falls back to the first button.
                if (contentFragment.getShowSeason()) {
                    pos = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(IconMenu.MenuType.seasons.index());
                    pos = pos>=0?pos:0;
                }

                Log.i (TAG, "pos: " + pos);

                IconMenu currentMenu = (IconMenu) buttonsList.getAdapter().get(pos);

                if (currentMenu != null) {
                    Log.i(TAG, "pos: " + pos + " currentMenu: " + currentMenu.name);
                    // Focus moves 100 ms later, after show has run.
                    new Handler().postDelayed(() -> {
                        contentFragment.focusButtons(currentMenu);
                    }, 100);
                }

            }

            @Override
            public void onInfo(String value) {
                Log.i (TAG, "loadMessage: " + value);
            }

            @Override
            public void onError(int code, Message mess) {
                // Errors arriving after cancel are dropped instead of shown.
                if (!commonLoader.isCancel())
                    GlobalVar.GlobalVars().error (mess, 4);
            }
        });

    }


    public void cancel () {
        // cancel may come before load, when no DataLoader exists yet.
        if (commonLoader!=null)
            commonLoader.cancel ();
    }

}
