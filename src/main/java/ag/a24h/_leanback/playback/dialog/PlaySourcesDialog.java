/*
 * Shows a full-screen playlist over playback with a content row and a catch-up row, and starts
 * playback of whatever the user picks from it. show() chooses what to load from the current
 * playback object type. onEvent sends list events from the embedded fragment to loadCatch,
 * updateSchedule or the play_* methods. Every successful start goes through playDismiss and then
 * dismiss, which hide the list and send control-visibility actions back to the player. The static
 * isShow flag keeps dismiss from running twice, and isStarting blocks another start request until
 * 500 ms after the previous one resolves.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Callers set currentContent and currentScheduleContent before show(), because show() reads them
 * to decide what to load.
 */
public class PlaySourcesDialog extends EventDialog {
    private static final String TAG = "PlaySourcesDialog";
    /**
     * Static, so it is shared by all instances. show() sets it to true and dismiss() clears it
     * before doing any work, which turns a repeated dismiss into a no-op.
     */
    public static boolean isShow = false;
    protected Content currentContent;
    protected ScheduleContent currentScheduleContent;
    protected LinearLayout downArrow;
    protected PlaySourceFragment playSourceFragment;
    protected FrameLayout playListContainer;
    protected FrameLayout focusView;
    /**
     * Set only through show(boolean). After a normal dismiss, true leaves the seek bar and
     * controls up, and false hides them.
     */
    protected boolean showControls = false;
    /**
     * Only playDismiss sets this, and show() resets it. When true, dismiss hides the list at once
     * instead of running the 500 ms fade.
     */
    protected boolean quickDismiss = false;
    /**
     * Guards every play_* method. It is set on entry and cleared through a 500 ms delayed post
     * after each outcome, so repeated OK presses during a start are ignored.
     */
    private boolean isStarting = false;

    public PlaySourcesDialog(EventsHandler eventsHandler) {
        // Passes the events handler and the menu dialog style to EventDialog.
        super(eventsHandler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_play_sources);

        playListContainer = findViewById(R.id.play_list_container);

        Window window = this.getWindow();
        if (window != null) {
            Log.i(TAG, "onCreate win");
            // Makes the dialog window fill the screen so the list can slide over the whole player.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        focusView = findViewById(R.id.time_line_focus);
        downArrow = findViewById(R.id.down_arrow);

        Log.i(TAG, "PlaySourcesDialog");
        // The chain of getActivity calls must reach an EventsActivity or the cast throws. If no
        // fragment with this id is registered, the field stays null, and only the live branch of
        // show() checks for that.
        playSourceFragment = (PlaySourceFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.play_list_fragment);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // UP on the top row closes the dialog. On any other row the key is left
                    // unhandled, so the grid moves the selection itself.
                    if (playSourceFragment.getVerticalGridView().getSelectedPosition() == 0) {
                        cancel();
                        handled = true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // Moving down to the catch-up row still lets the default handling run;
                    // without the arrow the key is consumed.
                    if (downArrow.getVisibility() != View.GONE) {
                        showFocus(FocusElement.catchUps);
                        playSourceFragment.focusCatch();
                        // With the arrow gone, the next DOWN takes the else branch and is
                        // consumed.
                        downArrow.setVisibility(View.GONE);
                    } else {
                        handled = true;
                    }
                    break;
                }
            }
        }
        // Unhandled keys, including UP below the first row and all non-DOWN key-ups, fall through
        // to the dialog's default dispatch.
        if (!handled) {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    public void setCurrentContent(Content currentContent) {
        Log.i(TAG, "setCurrentContent:" + (currentContent == null ? "null" : currentContent.name));
        this.currentContent = currentContent;
    }

    public void setCurrentScheduleContent(ScheduleContent currentScheduleContent) {
        Log.i(TAG, "setCurrentScheduleContent: " + (currentScheduleContent == null || currentScheduleContent.content == null ? "none" : currentScheduleContent.content.name));
        this.currentScheduleContent = currentScheduleContent;
    }

    @Override
    protected void onEvent(String eventName, long time, Intent data) {
        super.onEvent(eventName, time, data);
        switch (eventName) {
            case "show_content":
                // Replaces the shown content and rebuilds the rows. updateSchedule does nothing
                // when no schedule item is set.
                currentContent = (Content) data.getSerializableExtra("obj");
                updateSchedule(currentContent);
                break;
            case "update_schedule":
                currentScheduleContent = (ScheduleContent) data.getSerializableExtra("obj");
                playSourceFragment.selectSchedule(currentScheduleContent);
                break;
            case "select_content_list":
                showFocus(FocusElement.content);

                Content content = (Content) data.getSerializableExtra("obj");
                // Clears the catch-up row and hides the arrow before the new item's sources
                // arrive, so the previous item's catch-ups never show under the new selection.
                playSourceFragment.setContentCatch(null, 1);
                downArrow.setVisibility(View.GONE);
                if (content != null) {
                    currentContent = content;
                    // The arrow comes back only if loadCatch finds sources; otherwise DOWN stays
                    // blocked for this item.
                    loadCatch(content);
                }
                break;
            case "select_content_catch_up":
                showFocus(FocusElement.catchUps);
                downArrow.setVisibility(View.GONE);
                break;
            case "play_content_list":
                play_content((Content) data.getSerializableExtra("obj"));
                break;
            case "play_catch_up_list":
                play_catch_up((CatchUp) data.getSerializableExtra("obj"));
                break;
            case "play_library_list":
                play_library((Library) data.getSerializableExtra("obj"));
                break;
        }
    }

    /**
     * Loads sources asynchronously. Only a non-empty result fills the catch-up row and shows the
     * arrow, so an empty result leaves the row cleared. Errors are reported with code 4, whatever
     * the server returned.
     */
    protected void loadCatch(Content content) {
        content.sources(new Sources.Loader() {
            @Override
            public void onLoad(Sources sources) {
                if (!sources.isEmpty()) {
                    playSourceFragment.setContentCatch(sources, 1);
                    downArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4L);
            }
        });
    }

    /**
     * The two positions the focus frame can take: around the catch-up row or around the content
     * row.
     */
    enum FocusElement {catchUps, content}

    ;

    /**
     * Moves and resizes the focus frame by editing its layout params in place. Sizes go through
     * GlobalVar.scaleVal so they follow screen scaling. If the layout has no focus view, this does
     * nothing.
     */
    protected void showFocus(FocusElement element) {
        Log.i(TAG, "showFocus: " + element);
        if (focusView != null) {
            switch (element) {
                case catchUps:
                    ((FrameLayout.LayoutParams) focusView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(423), 0, 0);
                    focusView.getLayoutParams().height = GlobalVar.scaleVal(176);
                    focusView.getLayoutParams().width = GlobalVar.scaleVal(308);
                    break;
                case content:
                    ((FrameLayout.LayoutParams) focusView.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(420), 0, 0);
                    focusView.getLayoutParams().height = GlobalVar.scaleVal(228);
                    focusView.getLayoutParams().width = GlobalVar.scaleVal(318);
                    break;
            }
            focusView.invalidate();
        }
    }

    public void show(boolean showControls) {
        this.showControls = showControls;
        show();
    }

    @Override
    public void show() {
        // Set before super.show(), so a dismiss fired from the load callbacks below sees the
        // dialog as open.
        isShow = true;
        Metrics.pageIndex("schedule_dialog");
        super.show();

        if (downArrow != null) downArrow.setVisibility(View.GONE);

        // VOD and pack shots load episodes and then build rows through updateContent. Live needs
        // both content and the fragment, otherwise it closes immediately. Any other type shows the
        // list without loading anything.
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case pack_shot:
                if (currentContent != null) {
                    // For an episode whose getParent() is set, the episode list is loaded on the
                    // parent, so all its siblings appear instead of the single episode.
                    Content iContent = currentContent.getParent() == null ? currentContent : currentContent.getParent();
                    iContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] contents) {
                            updateContent(iContent);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            dismiss();
                        }
                    });
                }
                break;
            case live:
                if (currentContent != null && playSourceFragment != null) {
                    playSourceFragment.selectSchedule(currentScheduleContent);
                    currentContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                        @Override
                        public void onLoad(Content[] contents) {
                            // A live item with no episodes and no sources has nothing to list, so
                            // the dialog closes instead of showing empty rows.
                            if (contents.length == 0 && currentContent.sourcesIsEmpty()) {
                                dismiss();
                            } else
                                updateSchedule(currentContent);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            dismiss();
                        }
                    });
                } else
                    dismiss();
                break;
            default:
                break;
        }
        // Cleared here so that a playDismiss from an earlier session doesn't make a later manual
        // close skip the fade.
        quickDismiss = false;
        Log.i(TAG, "getPlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType().name());
        if (playListContainer != null) {
            // Starts the list offset down by the scaled 300 value and animates it to its resting
            // place while fading in over 500 ms.
            playListContainer.setTranslationY(GlobalVar.scaleVal(300));
            playListContainer.animate().translationY(0f).alpha(1).setDuration(500).start();
        }
    }

    /**
     * Runs only when a schedule item is set. An item with child contents fills the content row.
     * Otherwise, if it has sources, they are loaded into the catch-up row. Unlike updateContent,
     * episodes alone are not enough here.
     */
    protected void updateSchedule(Content content) {
        if (content == null)
            return;
        Log.i(TAG, "updateSchedule: " + content.name);

        if (currentScheduleContent != null) {
            if (content.contents != null && content.contents.length > 0) {
                Log.i(TAG, "content.contents: " + content.contents.length);
                showFocus(FocusElement.content);
                playSourceFragment.setContent(content);
            } else if (!content.sourcesIsEmpty()) {
                Log.i(TAG, "content.sources: " + content.name);
                content.sources(new Sources.Loader() {
                    @Override
                    public void onLoad(Sources sources) {
                        showFocus(FocusElement.catchUps);
                        downArrow.setVisibility(View.GONE);
                        playSourceFragment.setContentCatch(sources);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // Passes the server's error code on unchanged, unlike loadCatch, which
                        // always uses 4.
                        GlobalVar.GlobalVars().error(error, code);
                    }
                });
            }
        }

    }

    /**
     * Used for VOD. It does not depend on currentScheduleContent and accepts either contents or
     * episodes for the content row.
     */
    protected void updateContent(Content content) {
        if (content == null)
            return;
        Log.i(TAG, "updateSchedule: " + content.name);
        // For example, with contents null and 5 episodes, the first branch runs and the sources
        // branch is skipped. Sources are tried only when both arrays are null or empty.
        if ((content.contents != null && content.contents.length > 0) || (content.episodes != null && content.episodes.length > 0)) {
            if(content.contents != null)
                Log.i(TAG, "content.contents: " + content.contents.length);
            showFocus(FocusElement.content);
            playSourceFragment.setContent(content);
        } else if (!content.sourcesIsEmpty()) {
            Log.i(TAG, "content.sources: " + content.name);
            content.sources(new Sources.Loader() {
                @Override
                public void onLoad(Sources sources) {
                    showFocus(FocusElement.catchUps);
                    downArrow.setVisibility(View.GONE);
                    Log.i(TAG, "sources: " + sources.isEmpty());
                    playSourceFragment.setContentCatch(sources);
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, code);
                }
            });
        }

    }

    /**
     * Locks the timeline, resets the grid to its first row and clears both rows so the next show()
     * starts from an empty list. The quick flag then makes dismiss hide the list without
     * animation.
     */
    protected void playDismiss() {
        quickDismiss = true;
        action("lock_time_line", 0L);
        playSourceFragment.getVerticalGridView().setSelectedPosition(0);
        playSourceFragment.setContentCatch(null);
        playSourceFragment.setContent(null);
        dismiss();
    }

    @Override
    public void dismiss() {
        // Both checks are needed. isShowing() covers a dialog that never opened, and isShow covers
        // a second call while the first close is still in progress.
        if (isShowing() && isShow) {
            isShow = false;
            action("dismiss_playlist", 0L);
            if (playListContainer != null) {
                // Quick path: the list is hidden at once and the dialog closes now. Controls are
                // shown and then hidden again after 50 ms (showControls) or 100 ms, so the player
                // receives both events in order.
                if (quickDismiss) {
                    playSourceFragment.restoreState();
                    playListContainer.setAlpha(0f);
                    playListContainer.setTranslationY(GlobalVar.scaleVal(300));
                    action("show_controls", 0L);
                    if (showControls)
                        new Handler().postDelayed(() -> action("hide_controls", 0L), 50);
                    else
                        new Handler().postDelayed(() -> action("hide_controls", 0L), 100);
                    super.dismiss();
                } else {
                    // Normal path: the list fades and slides down for 500 ms. Only then does the
                    // fragment state get restored and the dialog close, and 100 ms later the seek
                    // bar and controls are set according to showControls.
                    playListContainer.animate().alpha(0.f).translationY(GlobalVar.scaleVal(300)).setDuration(500).start();
                    action("show_controls", 0L);
                    new Handler().postDelayed(() -> {
                        playSourceFragment.restoreState();
                        super.dismiss();
                        new Handler().postDelayed(() -> {
                            if (showControls) {
                                action("show_seek_bar_up", 0L);
                                action("show_controls", 0L);
                            } else {
                                action("hide_seek_bar", 0L);
                                action("hide_buttons", 0L);
                                action("hide_controls", 0L);
                            }
                        }, 100);
                    }, 500);
                }
            }
        }
    }

    /**
     * Loads metadata for the content and, if it is available, starts playback from the saved
     * history position. The callback type selects the follow-up. On unavailable metadata, on a
     * load error or on null content, only the isStarting release is scheduled.
     */
    protected void play_content(Content content) {
        if(isStarting) return;
        isStarting = true;
        if (content != null) {
            Log.i(TAG, "play_content:" + content.name + " contentType:" + content.content_type);
            content.metadata(new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata metadata) {
                    if (metadata.isAvailable) {
                        // Attaches the content to the stream object before the start, when the
                        // metadata has one.
                        if(metadata.streamUsing != null)
                            metadata.streamUsing.content = content;
                        metadata.startPlayBack(content.getHistorySecond(), type -> {
                            switch (type) {
                                case ok: {
                                    PlayStartStatus.setStatus(PlayStartStatus.playlist);
                                    Log.i(TAG, "play_content");
                                    playDismiss();
                                    action("hide_controls", 0L);
                                    break;
                                }
                                case age:
                                    // Asks for the parental PIN. On success the access time is
                                    // recorded and the start is retried. The retry passes the same
                                    // isStarting guard, so it proceeds only after the 500 ms
                                    // release below has run.
                                    ParentControl.parentControlCheck(true, "content_password_dialog", WinTools.getContext().getString(R.string.age_access), WinTools.getContext().getString(R.string.pincode_access_content_description), new ParentControlCallback() {
                                        @Override
                                        public void success() {
                                            AgeTime.setAccessTime();
                                            play_content(content);
                                        }

                                        @Override
                                        public void cancel() {
                                        }
                                    });
                                    break;
                                case access:
                                    // The pay dialog opens only when payment is enabled. Closing
                                    // it restores the player's property visibility and focus.
                                    if (PlaybackManagerFragment.payAvailable) {
                                        PayDialog pay = new PayDialog(WinTools.getActivity());
                                        pay.setContent(content);
                                        pay.setShowContent(true);
                                        pay.show();
                                        pay.setOnDismissListener(dialog -> {
                                            action("all_property_visible", 1L);
                                            action("focus_show", 1L);
                                        });
                                    }
                                    break;
                                case error:
                                    // A failed start is reported with the empty-archive message
                                    // and error code 2.
                                    GlobalVar.GlobalVars().error(new Message(new Message.Error(getContext().getResources().getString(R.string.empty_arhive))), 2L);
                                    break;
                            }
                            // Runs after every outcome, including the age and pay dialogs, so
                            // those dialogs stay open while new starts are already allowed again.
                            new Handler().postDelayed(() -> isStarting = false, 500);
                        }, content, true);
                    } else
                        new Handler().postDelayed(() -> isStarting = false, 500);
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 2L);
                    new Handler().postDelayed(() -> isStarting = false, 500);
                }
            });
        }else
            new Handler().postDelayed(() -> isStarting = false, 500);
    }

    protected void play_catch_up(CatchUp catchUp){
        // A null catch-up returns before isStarting is touched, so no release is needed.
        if(catchUp == null) return;
        if(isStarting) return;
        isStarting = true;
        ChannelList channelList = ChannelList.get(catchUp.channel_id);
        if(channelList!=null) {
            long start_at = catchUp.start_at;
            // Starts the channel at the catch-up's start time. If the channel is not in
            // ChannelList, only the release is scheduled.
            channelList.startPlayBack(start_at, true, catchUp.content, null, type -> {
                switch (type) {
                    case ok: {
                        PlayStartStatus.setStatus(PlayStartStatus.playlist);
                        // Looks up the programme at the same start time so the current schedule
                        // matches the catch-up. playDismiss runs without waiting for this lookup.
                        channelList.currentSchedule(start_at, new ScheduleContent.LoaderOne() {
                            @Override
                            public void onLoad(ScheduleContent schedule) {
                                ScheduleContent.setScheduleContentCurrent(schedule);
                            }

                            @Override
                            public void onError(int code, Message error) {
                                GlobalVar.GlobalVars().error(error, 4L);
                            }
                        });
                        playDismiss();
                        break;
                    }
                    case access:
                        if (PlaybackManagerFragment.payAvailable) {
                            PayDialog pay = new PayDialog(WinTools.getActivity());
                            // The pay dialog receives the channel and start time, so the purchase
                            // matches this catch-up.
                            pay.setChannelList(channelList, start_at);
                            pay.setShowContent(true);
                            pay.show();
                            pay.setOnDismissListener(dialog -> {
                                action("all_property_visible", 1L);
                                action("focus_show", 1L);
                            });
                        }
                        break;
                }
                new Handler().postDelayed(() -> isStarting = false, 500);
            });
        }else
            new Handler().postDelayed(() -> isStarting = false, 500);
    }

    /**
     * Uses currentContent when it is set. Otherwise it fetches the content by the schedule item's
     * id and then plays. If neither is available, nothing happens.
     */
    protected void play_library(Library library) {
        if (currentContent == null) {
            if(currentScheduleContent != null && currentScheduleContent.content != null) {
                Content.one(currentScheduleContent.content.getStringId(), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        play_library(library, content);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, code);
                    }
                });
            }
        } else
            play_library(library, currentContent);
    }


    /**
     * Starts the library item for the given content. Unlike the other play methods, the access
     * branch opens the pay dialog without checking payAvailable.
     */
    protected void play_library(Library library, Content content) {
        if(isStarting) return;
        isStarting = true;

        if (library != null) {
            library.startPlayBack(content, true, type -> {
                switch (type) {
                    case ok: {
                        PlayStartStatus.setStatus(PlayStartStatus.playlist);
                        playDismiss();
                        action("hide_controls", 0L);
                        break;
                    }
                    case access:
                        PayDialog pay = new PayDialog(WinTools.getActivity());
                        pay.setContent(content);
                        pay.setShowContent(true);
                        pay.setLibrary(library);
                        pay.setOnCancelListener(
                                dialog -> {
                                    action("all_property_visible", 1L);
                                    action("focus_show", 1L);
                                });
                        // A dismiss that wasn't a cancel is treated as a completed purchase and
                        // retries the start through the isStarting guard. A cancel only restores
                        // the player's visibility and focus.
                        pay.setOnDismissListener(dialog -> {
                            if (pay.isCancel()) {
                                action("all_property_visible", 1L);
                                action("focus_show", 1L);
                            } else
                                play_library(library, content);
                        });
                        pay.show();
                        break;
                }
                // Releases the start guard 500 ms after any result. A null library schedules the
                // same release.
                new Handler().postDelayed(() -> isStarting = false, 500);
            });
        }else
            new Handler().postDelayed(() -> isStarting = false, 500);
    }
}
