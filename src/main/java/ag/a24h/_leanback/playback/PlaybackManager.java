/*
 * Drives the start of playback for library content and live channels. It checks age, asks the
 * model to start, then reacts to the StartType result: ok runs the caller's play callback, access
 * offers a PayDialog, and age or age_schedule ask for a parental password through the
 * PlayerSelector. guest triggers guest authorization. Successful retries re-enter the same channel
 * or content path. The constructor publishes itself as a static instance, and setPlayerSelector
 * must be called before any age path runs, because parentControl is invoked on that field.
 */
package ag.a24h._leanback.playback;

import ag.a24h.Managers.AuthManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.v3.ChannelList;
import ag.advertising.AdStarter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class PlaybackManager {

    protected static final String TAG = "PlaybackManager";
    /**
     * Holds the most recently constructed manager, and stays null until one is built.
     */
    private static PlaybackManager playbackManager;
    protected PlayerSelector playerSelector;

    public static PlaybackManager getPlaybackManager() {
        return playbackManager;
    }

    public PlaybackManager() {
        playbackManager = this;
    }

    public void setPlayerSelector(PlayerSelector playerSelector) {
        this.playerSelector = playerSelector;
    }

    public void playbackChannel(ChannelList channel, Runnable play, Runnable cancel) {
        playbackChannel(0, channel, play, cancel);
    }

    public void playbackContentAge(long position, Library library, Content content, Runnable play, Runnable cancel) {

        // Age access is judged on the parent when one exists, so an item inside a parent is gated
        // by the parent's setting.
        Content parentContent = content.getParent() == null ? content : content.getParent();

        if (parentContent.ageAccess()) {
            playbackContent(position, library, content, play, cancel);
        } else {

            playerSelector.parentControl(() -> {
                playbackContent(position, library, content, play, cancel);
            }, () -> {
                // Keys are blocked while cancel runs after 10 ms and unblocked at 100 ms. The same
                // sequence is repeated for both channel age cases below.
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(cancel, 10 );
                new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100 );

            });
        }
    }


    public void playbackContent(long position, Library library, Content content, Runnable play, Runnable cancel) {

        // Only ok and access are handled. Any other start type from the library leaves both play
        // and cancel unrun.
        library.startPlayBack(content, true, position, (startType) -> {


            switch (startType) {

                case ok:
                    // Access time is recorded before play runs.
                    AgeTime.setAccessTime();
                    play.run();

                    break;

                case access:
                    WillPlay.set(false);
                    // If there is no activity or payment is unavailable, neither play nor cancel
                    // is called.
                    if (WinTools.getActivity() != null) {
                        if (PlaybackManagerFragment.payAvailable) {
                            PayDialog payDialog = new PayDialog(WinTools.getActivity());
                            payDialog.setContent(content);
                            payDialog.setShowContent(true);

                            payDialog.setOnCancelListener(di -> Log.i(TAG, "CancelPay"));
                            payDialog.setOnDismissListener((di) -> {

                                // A cancelled dialog runs cancel. Otherwise, unless the user
                                // skipped, playback restarts from the age check, so a purchase
                                // still goes through parental control.
                                if (payDialog.isCancel()) {
                                    cancel.run();
                                } else {
                                    if (!payDialog.getSkip())
                                        playbackContentAge(position, library, content, play, cancel);
                                }
                            });
                            payDialog.show();
                        }
                    }
                    break;

            }
        });
    }

    public void playbackChannel(long position, ChannelList channel, Runnable play, Runnable cancel) {
        playbackChannel(true, position, channel, play, cancel);
    }

    /**
     * Flow: a channel failing ageAccess goes straight to the age result. Otherwise the current
     * schedule at position is loaded. An 18+ programme yields guest for guest users or
     * age_schedule when programme access checks apply. All other outcomes, including load errors,
     * start playback through playbackChannelInternal.
     */
    public void playbackChannel(boolean allowPlayback, long position, ChannelList channel, Runnable play, Runnable cancel) {
        Log.i(TAG, "playbackContent: " + position + " channel: " + channel.getId());

        // This callback receives both the direct age result and the result reported by
        // channel.startPlayBack.
        ag.a24h.api.models.system.Start start = (startType) -> {

            Log.i(TAG, "startPlayback:" + channel.name + " id: " + channel.id + " startPlayBack: " + String.valueOf(startType));

            // Every result lifts the key block set by playbackChannelInternal 40 ms later.
            new Handler().postDelayed(() -> {
                WinTools.blockKeyEvents(false);
            }, 40);

            switch (startType) {

                case ok:
                    WillPlay.set(true);

                    // Both current schedule content and current content are cleared before play.
                    ScheduleContent.setScheduleContentCurrent(null);
                    Content.setCurrent(null);

                    GlobalVar.GlobalVars().action("focus_play", 0);
                    play.run();
                    break;

                case guest:
                    // On success, the guest path retries with the short overload, so position
                    // resets to 0 and allowPlayback to true. The age and access retries below
                    // behave the same way. On failure, playback is hidden.
                    AuthManager.guestAuth("guest",
                            ( ) ->
                                    playbackChannel( channel, play, cancel),
                            ( ) -> hidePlayback()
                            );



                    break;

                case ad:

                    // Play Ad
                    GlobalVar.GlobalVars().action("focus_play", 0);
                    WillPlay.set(false);

                    // The channel is made current and the home view is hidden before the ad starts
                    // with Stream.current. play still runs afterwards.
                    ChannelList.setCurrent(channel);

                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        activity.findViewById(R.id.home).setVisibility(View.GONE);
                    }

                    AdStarter.instance(WinTools.getActivity()).play(channel, Stream.current, 0);


                    play.run();
                    break;

                case age:
                    WillPlay.set(false);
                    playerSelector.parentControl(() -> {
                        playbackChannel(channel, play, cancel);
                    }, () -> {
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(cancel, 10 );
                        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100 );
                    });
                    break;

                case age_schedule:
                    WillPlay.set(false);
                    playerSelector.parentControl("schedule_password_dialog", () -> {
                        playbackChannel(channel, play, cancel);
                    }, () -> {
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(cancel, 10 );
                        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100 );
                    });
                    break;

                case access:
                    WillPlay.set(false);
                    if (WinTools.getActivity() != null) {
                        if (PlaybackManagerFragment.payAvailable) {
                            PayDialog payDialog = new PayDialog(WinTools.getActivity());
                            payDialog.setChannelList(channel, 0);
                            payDialog.setShowContent(true);
                            payDialog.setOnCancelListener(di -> Log.i(TAG, "CancelPay"));
                            payDialog.setOnDismissListener((di) -> {
                                if (payDialog.isCancel()) {
                                    cancel.run();
                                } else {
                                    if (!payDialog.getSkip())
                                        playbackChannel(channel, play, cancel);
                                }
                            });
                            payDialog.show();
                        }
                    }
                    break;

            }
        };

        if (!channel.ageAccess()) {
            start.result(ag.a24h.api.models.system.property.StartType.age);
        } else {
            // On a schedule load error the programme age check is skipped and playback starts
            // anyway.
            channel.currentSchedule(position, new ScheduleContent.LoaderOne() {
                @Override
                public void onLoad(ScheduleContent scheduleContent) {

                    if (scheduleContent != null && scheduleContent.content != null) {
                        // The threshold is inclusive: age 18 triggers the checks, 17 does not.
                        if (scheduleContent.content.age >= 18) {
                            if (Users.isGuest()) {
                                start.result(ag.a24h.api.models.system.property.StartType.guest);
                                return;
                            }

                            if (ParentalSettings.checkProgramAccess()) {
                                start.result(ag.a24h.api.models.system.property.StartType.age_schedule);
                                return;
                            }
                        }
                    }

                    playbackChannelInternal(allowPlayback, channel, start);
                }

                @Override
                public void onError(int code, Message text) {
                    playbackChannelInternal(allowPlayback, channel, start);
                }
            });

        }
    }

    /**
     * Keys are blocked here and unblocked by the start callback. resume is divided by 1000, so
     * 90000 becomes 90 before being passed with the current content.
     */
    public void playbackChannelInternal(boolean allowPlayback, ChannelList channel, ag.a24h.api.models.system.Start start) {

        Log.i(TAG, "startPlayback:" + channel.name + " id: " + channel.id + " resume: " + channel.resume + " isFullScreen: " + ScreenState.isFullScreen());
        WinTools.blockKeyEvents(true);
        channel.setIsLoad(false);
        WillPlay.set(true);
        channel.startPlayBack(channel.resume / 1000L, allowPlayback, Content.getCurrent(),
                null, start);
    }


    protected void hidePlayback() {
        hidePlayback(0);
    }

    /**
     * Broadcasts "hide_playback_call" with the given id. The no-arg form sends 0.
     */
    protected void hidePlayback(long id) {
        GlobalVar.GlobalVars().action("hide_playback_call", id);
    }

}
