/*
 * Base player fragment that turns a chosen stream into playback state and app-wide action events
 * for concrete players to act on. play() resets per-stream state, sets the absolute start time,
 * picks a container type from the object type and URL, and hands off to playInternal(). After
 * initVideo() starts it, a one-second timer reports play state, duration and progress, calls the
 * counter and blackout checks, and saves the position through updateStream(). onEvent() routes
 * play, pause, seek, restart and track actions into these methods. The static startPlayback and
 * the isStop and currentProgress fields tie it all together, so getPosition() is startPlayback
 * plus the subclass's player position.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.StreamBase;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PlayerBase extends Base24hFragment {
	private static final String TAG = "PlayerBase";
	protected StreamBase streamBase;
	/**
	 * Static, so every player instance shares it: wall-clock ms when live starts at offset 0,
	 * otherwise the start offset in ms (0 for VOD from the beginning).
	 */
	protected static long startPlayback;
	long positionPlayback = 0;
	protected Stream currentStream;
	protected PlayType playType;
	protected ChannelList mChannel;
	/**
	 * Bound to the looper of the thread that builds the fragment, so ticks from the scheduler
	 * thread run updateTimer() there.
	 */
	private final Handler monitorHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			getSelf().updateTimer();
		}
	};
	private ScheduledExecutorService monitorTimer;
	private boolean isPlaying = false;
	protected long currentProgress = 0;
	/**
	 * True until play() runs; while set, progress is not reported, complete() does nothing and the
	 * timer reuses currentProgress.
	 */
	protected boolean isStop = true;
	/**
	 * Reset to 0 in play(), so the first live tick after a new stream calls the counter at once.
	 */
	protected long TNSSaveTime = 0;
	protected long duration = 0;

	public enum PlayType {
		hls, mpeg, mpd, mp4
	}

	protected final PlayerBase self = this;

	public PlayerBase getSelf() {
		return self;
	}

	protected void initVideo() {
		initTimer();
	}

	/**
	 * Each call replaces the previous scheduler with a new single-thread one that posts a tick every
	 * 1000 ms with no initial delay; any failure to schedule or post retries the whole setup 60
	 * seconds later.
	 */
	protected void initTimer() {
		try {
			Log.i(TAG, "ScheduledExecutorService:");
			if (monitorTimer != null) monitorTimer.shutdownNow();
			ScheduledExecutorService mTimer = Executors.newScheduledThreadPool(1);
			monitorTimer = mTimer;
			new Handler().post(() -> {
				try {
					mTimer.scheduleWithFixedDelay(() -> {
						try {
							monitorHandler.sendMessage(monitorHandler.obtainMessage());
						} catch (OutOfMemoryError | RejectedExecutionException e) {
							e.printStackTrace();
							new Handler().postDelayed(this::initTimer, (long) 60 * 1000);
						}catch (RuntimeException e) {
							e.printStackTrace();
							new Handler().postDelayed(this::initTimer, (long) 60 * 1000);
						}
					}, 0, 1000, TimeUnit.MILLISECONDS);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
					new Handler().postDelayed(this::initTimer, (long) 60 * 1000);
				}
			});
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (WinTools.getActivity() != null) WinTools.getActivity().freeMemory();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (monitorTimer != null) monitorTimer.shutdownNow();
	}

	/**
	 * During a blackout a second complete_playback follows 10 ms later instead of playback_ended.
	 */
	protected void complete() {
		if (isStop) return;

		action("complete_playback", 0L);

		if (BlackOut.getIsBlackOut()) {
			Log.i(TAG, "setOnCompletionListener startBlackOut: " + getCurrentPosition());
			Log.i(TAG, "setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(startPlayback));
			new Handler().postDelayed(() -> action("complete_playback", 0L), 10);
		} else {
			action("playback_ended", 0L);
		}
	}

	/**
	 * Sends playState only when the subclass's isPlaying() differs from the cached flag, so a
	 * steady state sends nothing each second.
	 */
	protected void playState() {
		boolean b = isPlaying();
		if (this.isPlaying == b) return;

		if (isPlaying()) {
			action("playState", PlayState.PLAYING.getText());
		} else {
			action("playState", PlayState.PAUSED.getText());
		}
		isPlaying = isPlaying();
	}

	public long getPosition() {
		return startPlayback + getCurrentPosition();
	}

	protected abstract long getCurrentPosition();

	/**
	 * Example: live started at wall-clock T with the player at 5000 ms gives position T+5000; when
	 * stopped, the last reported progress is reused.
	 */
	protected void updateTimer() {

		long position = isStop ? currentProgress : startPlayback + getCurrentPosition();
		playState();
		if (isPlaying()) {
			if (PlaybackErrorManager.getInstance().isError()) {
				PlaybackErrorManager.getInstance().setError(false);
				if (ScreenState.isFullScreen()) action("focus_play", 0L);
			}
			// Reported only when it changes and is positive, so an unknown duration (0 or less)
			// never reaches listeners.
			if (duration != getDuration() && getDuration() > 0) {
				duration = getDuration();
				action("duration", duration);
			}

			if (!isStop) {
				currentProgress = position;
				action("progress", position);
			}
		}

		if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
			long now = System.currentTimeMillis();

			// Throttled to one call per 30 seconds; the value is the absolute position in seconds
			// when ChannelList.playbackLive is set, otherwise the player-relative seconds.
			if (now - TNSSaveTime > 30 * 1000) {
				long newTime = ChannelList.playbackLive ? position / 1000 : getCurrentPosition() / 1000;
				TNSCounter.call(newTime);
				TNSSaveTime = System.currentTimeMillis();
			}

			BlackOut.checkBlackOut(position);
		}

		updateStream(false);
	}

	public abstract boolean isPlaying();

	protected abstract long getDuration();

	/**
	 * Negative player positions are clamped to 0 before saving; nothing is saved without a stream.
	 */
	protected void updateStream(boolean forced) {
		try {
			if (streamBase != null) {
				long current = getCurrentPosition();
				long size = (current < 0) ? 0 : current;
				updateStream(size, forced);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	protected void updateStream(long time, boolean forced) {
		if (isPlaying() || forced) {
			if (time > 60) AndroidTVWrapper.Notify(getPosition());
		}

		// startPositionOrigin is scaled by 1000, so e.g. time 90000 with origin 30 gives 60000
		// passed to the stream.
		long position = time - streamBase.startPositionOrigin * 1000;

		streamBase.update(position, forced);

		if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
			ContentManger.savePlayBack(startPlayback / 1000 + time / 1000, getDuration() / 1000);
		}

		if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
			long programId;
			// Absolute seconds; subtracting the current schedule item's timestamp gives the offset
			// into that program, saved under the episode id when present, else the content id.
			long startSec = startPlayback / 1000 + time / 1000;
			ScheduleContent sc = ScheduleContent.getScheduleContentCurrent();
			if (sc != null) {
				long sec = startSec - sc.timestamp;
				if (sc.content != null) {
					programId = sc.content.getId();
					if (sc.contentEpisode != null) programId = sc.contentEpisode.getId();
					ContentManger.savePlayBack(programId, sec, sc.getDuration());
				}
			}
		}
	}

	/**
	 * Live resumes by rebuilding the channel playback; content types clear isStop and check age
	 * access on the parent content, letting parentControl decide between resumePlay and hiding
	 * playback.
	 */
	protected void resumeVideo() {

		Log.i(TAG, "resumeVideo: " + PlaybackObjectType.getPlaybackObjectType());
		switch (PlaybackObjectType.getPlaybackObjectType()) {
			case live:
				check_live();
				break;

			case vod:
			case pack_shot:
			case ad:
			case trailer:

				isStop = false;
				if (Content.getCurrent() != null) {
					Content c = Content.getCurrent();
					if (c.getParent() != null) c = c.getParent();

					if (!c.ageAccess()) {
						PlayerSelector.getPlayerSelector().parentControl(this::resumePlay, () -> action("hide_playback", 0L));
						break;
					}
				}
				resumePlay();
				action("show_player_loader", 0L);
				break;

			default:
		}

	}

	protected abstract void resumePlay();

	private void check_live() {

		// Rounds down to a whole 10 seconds: 1234567 ms gives 123 * 10 = 1230 seconds.
		long resume = ((startPlayback + getCurrentPosition()) / 10000) * 10;
		Log.i(TAG, "resume: " + resume);
		ChannelList channel = ChannelList.getCurrent();
		if (channel != null) {
			// Forced to 0 when live playback is on and the channel has no archive days;
			// channel.resume holds ms and is cleared by both callbacks.
			if (ChannelList.playbackLive && channel.archivedDays == 0) resume = 0;
			channel.resume = resume * 1000;

			PlaybackManager.getPlaybackManager().playbackChannel(
					resume,
					channel, () -> {
						channel.resume = 0;
						Log.i(TAG, "resumeVideo");
					},
					() -> {
						channel.resume = 0;
						action("hide_playback", 0L);
					}
			);
			return;
		}
		action("hide_playback", 0L);
	}

	public void pauseVideo() {
		// The forced save runs before isStop is set, so the final position is stored even when the
		// player has already paused.
		updateStream(true);
		isStop = true;
	}

	public void stopVideo() {
		isStop = true;
	}

	/**
	 * Uses currentProgress, the last absolute position the timer reported.
	 */
	protected void restart() {
		long pos = currentProgress;
		Log.i(TAG, "currentProgress live: check " + currentProgress);
		switch (PlaybackObjectType.getPlaybackObjectType()) {
			case live:
				if (!Channel.bPlaybackLive) {
					// If the live position lags the clock by 40 s or more, restart 10 s further
					// on: a position 60 s behind becomes 50 s behind, passed as seconds.
					long delta = System.currentTimeMillis() - pos;
					if (delta >= 40 * 1000) {
						pos += 10000;
						Log.i(TAG, "error playback live:" + pos + " Start:" + currentProgress + " time:" + TimeFunc.fullDate().format(pos));
						action("progress", pos);
						if (mChannel != null) {
							mChannel.startPlayBack(pos / 1000, false, Content.getCurrent(), null, s -> {
							});
						}
						return;
					}
				}
				if (mChannel != null) {
					Log.i(TAG, "error playback live:live");
					mChannel.startPlayBack(false, s -> {
					});
				}
				break;

			case vod:
				Content content = Content.getCurrent();
				Library.getCurrent().startPlayBack(content, false, pos, s -> {
				});
				break;

			default:
		}
	}

	/**
	 * Restarts only in full screen and only if playback was not stopped; otherwise the error is
	 * cancelled.
	 */
	protected void error() {
		if (ScreenState.isFullScreen()) {
			if (!isStop) restart();
		} else {
			action("cancel_error", 0L);
		}
	}

	protected abstract void seekPlay(long position);

	@Override
	protected void onEvent(String action, long id, Intent data) {
		super.onEvent(action, id, data);

		Track trackInfo;
		switch (action) {
			case "player_play":
				resumeVideo();
				break;

			case "player_pause":
				// The flag is set first, but pauseVideo() still saves because its update is
				// forced.
				isStop = true;
				pauseVideo();
				break;

			case "toggle_play":
				if (isPlaying()) {
					// Object types without pause only show the controls instead.
					if (PlaybackObjectType.isPauseAvailable()) pauseVideo();
					else action("show_controls_only", 0L);
				} else {
					resumeVideo();
				}
				break;

			case "update_player_property":
				playerProperty();
				break;

			case "stop_play":
				Log.i(TAG, "stopVideo");
				stopVideo();
				break;

			case "restart":
				restart();
				break;

			case "seek_play":
				seekPlay(id);
				break;

			case "startBlackOut":
				startBlackOut();
				break;

			case "play_subtitle":
				// data must carry a Track under "obj"; the subtitle language is also stored as a
				// preference.
				trackInfo = (Track) data.getSerializableExtra("obj");
				if (trackInfo != null) {
					GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", trackInfo.lang);
					play_subtitle(trackInfo);
				}
				break;

			case "play_language":
				trackInfo = (Track) data.getSerializableExtra("obj");
				if (trackInfo != null) play_language(trackInfo);
				break;

		}
	}

	protected abstract void play_subtitle(Track track);

	protected abstract void play_language(Track track);

	/**
	 * Adds the current player position to startPlayback, so getPosition() keeps the blackout point
	 * after the player is stopped.
	 */
	protected void startBlackOut() {
		pauseVideo();
		startPlayback += getCurrentPosition();
		stopVideo();
	}

	/**
	 * Full screen uses the chosen display format id; any other screen state always uses 3.
	 */
	public void playerProperty() {

		if (ScreenState.isFullScreen()) {
			playerProperty((int) (DisplayFormat.displayType().getId()));
		} else {
			playerProperty(3);
		}

	}

	public void playerProperty(int placeholder) {
	}


	/**
	 * Steps run in order: reset blackout, counter time and duration, apply settings, set
	 * startPlayback, choose the type, clear isStop, announce the channel, then call
	 * playInternal().
	 */
	public void play(Stream stream, long startOffset) {
		BlackOut.setIsBlackOut(false);
		streamBase = stream;
		duration = 0;
		BlackOut.setIsBlackOut(false);

		PlaybackOptions.clear();
		TNSSaveTime = 0;
		currentStream = stream;
		GlobalVar.GlobalVars().hideError(3);

		mChannel = ChannelList.getCurrent();

		playerProperty();

		// Streams with a start position get a forced update with the offset in ms before playback.
		if (stream.startPosition > 0) {
			streamBase.update(startOffset * 1000L, true);
		}

		// startOffset is in seconds; 0 means now for live and the beginning otherwise.
		if (startOffset == 0) {
			if (stream.getStreamContent() == StreamContent.live) {
				startPlayback = System.currentTimeMillis();
			} else {
				startPlayback = 0;
			}

		} else {
			startPlayback = startOffset * 1000;
		}

		// hls is the default; each object type below may override it.
		playType = PlayType.hls;
		String url = stream.url;
		Log.i(TAG, "Stream url: " + url + " position: " + startOffset);

		switch (PlaybackObjectType.getPlaybackObjectType()) {
			case ad:
				// Ads play only in full screen, from 0 as mp4; elsewhere the ad is cancelled and
				// play() returns before playInternal().
				if (ScreenState.isFullScreen()) {
					startPlayback = 0;
					playType = PlayType.mp4;

				} else {
					action("ad_cancel", 0L);
					stopVideo();
					return;
				}
				break;

			case vod:
				if (url.contains(".mpd")) playType = PlayType.mpd;
				else if (url.contains("m3u")) {
					playType = PlayType.hls;
				} else if (url.contains(".mp4")) {
					playType = PlayType.mp4;
				} else playType = PlayType.hls;

				break;

			case trailer:
				playType = PlayType.hls;
				break;

			case live:
				// Stream type id 1 or a null URL keeps hls; other live URLs map m3u to hls, .mpd
				// to mpd, else mpeg.
				if (Stream.streamType().getId() == 1 || (url == null)) break;
				if (url.contains("m3u")) playType = PlayType.hls;
				else if (url.contains(".mpd")) playType = PlayType.mpd;
				else playType = PlayType.mpeg;

				break;

			case pack_shot:
				if (url.contains("m3u")) playType = PlayType.hls;
				else if (url.contains(".mpd")) playType = PlayType.mpd;
				else playType = PlayType.mpeg;
				break;

			default:
				break;

		}

		// Cleared before playInternal() so the timer starts reporting progress for this stream.
		isStop = false;
		if (ChannelList.getCurrent() != null) {
			action("channel", ChannelList.getCurrent().id, ChannelList.getCurrent());

			Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback) + " second:" + startPlayback + " || device: " + TimeFunc.timeShort().format(startPlayback * 1000));

			action("search_schedule", startPlayback);
			positionPlayback = startPlayback;
			Channel.startingPlayback = false;
			// The counter gets the start in seconds only when live playback is on, otherwise 0.
			TNSCounter.call((Channel.bPlaybackLive ? startPlayback : 0) / 1000, false);
		}

		playInternal(stream, startOffset);
	}

	public void playInternal(Stream stream, long startOffset) {
	}

	/**
	 * Returns an empty string without a stream or on a malformed URL; stream type 1 gives
	 * host:port, where URL.getPort() yields -1 if no port is given, other types the first path
	 * segment.
	 */
	protected String getPlayHost() {
		String ip = "";
		if (streamBase != null) {
			try {
				URL url = new URL(streamBase.url);


				if (Stream.StreamType.current().getId() == 1) {
					ip = url.getHost() + ":" + url.getPort();

				} else {

					Uri uri = Uri.parse(streamBase.url);
					if (uri.getPathSegments().size() > 0) {
						ip = uri.getPathSegments().get(0);
					}

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return ip;
	}
}
