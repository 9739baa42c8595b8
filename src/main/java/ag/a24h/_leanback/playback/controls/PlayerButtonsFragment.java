/*
 * Drives the player's row of buttons for info, favourite, play/pause, settings and audio/subtitle
 * choice. It talks to the rest of the player only through named events, sending them with action
 * and reacting in onEvent; for example, "hide_buttons" hides the row and "focus_buttons" shows it
 * and focuses play. Each dialog locks the timeline with "lock_time_line" 1 and unlocks it with 0
 * on dismiss. For library items, content holds the top-level item and favorite holds its favourite
 * record or null; updateFav refreshes favorite and addFocus redraws the add icon. currentStatePlay
 * caches the last drawn play state so showPlayButton can skip redraws.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.dialog.FavoriteDialog;
import ag.a24h._leanback.playback.dialog.LanguageDialog;
import ag.a24h._leanback.playback.dialog.PlaySettingsDialog;
import ag.a24h._leanback.playback.epg.EpgScheduleInfoFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class PlayerButtonsFragment extends Base24hFragment {

	protected static final String TAG = PlayerButtonsFragment.class.getSimpleName();

	protected ImageButton info;
	protected ImageButton add;
	protected ImageButton settings;
	protected ImageButton more;
	protected ImageButton play;
	/**
	 * Set by "current_schedule" and "schedule" events; for live playback the info button stays
	 * hidden while this is null.
	 */
	protected ScheduleContent currentScheduleContent;

	/**
	 * Play state last drawn on the play button; compared in showPlayButton to skip unforced
	 * redraws.
	 */
	protected boolean currentStatePlay = false;
	protected TextView noLive;
	/**
	 * Library item whose favourite state is shown, always the parent when the current item has
	 * one; cleared on "stop_play".
	 */
	private Content content;
	/**
	 * Result of the last isFavorite lookup for content; null means not a favourite or the lookup
	 * failed.
	 */
	private Favorite favorite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_player_buttons, container, false);
		init();

		noLive = mMainView.findViewById(R.id.no_live);
		info = mMainView.findViewById(R.id.info);
		// Focus is counted in metrics only while the current page is "play".
		info.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus&&"play".equals(Metrics.getCurrentPage())){
				Metrics.event("focus_info");
			}
			// getResources throws while the fragment is not attached to an activity, so the icon
			// is not updated then.
			if (getActivity() == null)
				return;

			try {
				info.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_i_focus : R.drawable.v3_i));
			} catch ( IllegalStateException e) {
				e.printStackTrace();
			}
		});
		info.setOnClickListener( v -> info());

		add = mMainView.findViewById(R.id.add);
		add.setOnFocusChangeListener((v, hasFocus) ->addFocus( hasFocus) );

		add.setOnClickListener( v -> addClick() );

		play = mMainView.findViewById(R.id.pause_button);
		play.setOnFocusChangeListener((v, hasFocus) -> {
      		if (hasFocus&&"play".equals(Metrics.getCurrentPage())){
				Metrics.event("focus_play");
			}
			showPlayButton( hasFocus, true);
		});

		// The icon is forced to redraw from the state before the toggle; the following "playState"
		// event redraws it only if the state really changed.
		play.setOnClickListener( v -> {
			if ( PlaybackManagerFragment.isPlay()) {
				showPlayButton( play.isFocused(), true);
				action("player_pause",  0);
			} else {
				showPlayButton( play.isFocused(), false);
				action("player_play",  0);
			}
		});

		settings = mMainView.findViewById(R.id.settings);
		settings.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus&&"play".equals(Metrics.getCurrentPage())){
				Metrics.event("focus_settings");
			}
			settings.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_settings_focus : R.drawable.v3_settings));
		});
		settings.setOnClickListener(v-> {
			// The timeline stays locked while the dialog is open; on dismiss it is unlocked,
			// "dismiss" is sent and focus goes back to the button.
			action("lock_time_line",  1);
			PlaySettingsDialog dialog = new PlaySettingsDialog(eventsHandler);
			dialog.setOnDismissListener(dialog1 -> {
				action("dismiss",  0);
				action("lock_time_line", 0);
				settings.requestFocus();
			});
			Metrics.pageIndex("player_settings");
			dialog.show();
		});

		more = mMainView.findViewById(R.id.more);
		more.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus&&"play".equals(Metrics.getCurrentPage())){
				Metrics.event("focus_language");
			}
			more.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_more_focus : R.drawable.v3_more));
		});
		more.setOnClickListener(v-> {
			action("lock_time_line",  1);
			LanguageDialog dialog = new LanguageDialog(eventsHandler);
			dialog.setOnDismissListener(dialog1 -> {
				action("dismiss",  0);
				action("lock_time_line", 0);
				more.requestFocus();
			});
			Metrics.pageIndex("player_language");
			dialog.show();
		});

		mMainView.setVisibility(View.GONE);
		return mMainView;
	}

	private void addClick(){
		Log.i(TAG,"addClick");
		// Live playback opens the favourite dialog; otherwise the library favourite is toggled,
		// added when favorite is null and deleted by its id when not.
		if ( PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live) {
			action("lock_time_line",  1);
			FavoriteDialog dialog = new FavoriteDialog(eventsHandler);
			Metrics.pageIndex("favorite");
			dialog.show();
			dialog.setOnDismissListener(dialog1 -> {
				action("dismiss",  0);
				action("lock_time_line", 0);
				add.requestFocus();
			});
		}else  if (content != null){
			Log.i(TAG,"addClick content");

			if ( favorite == null){
				// Both success and error refresh the favourite state, so the icon always ends up
				// matching the server's answer.
				Users.favorites(content, new Content.LoaderOne() {
					@Override
					public void onLoad(Content dataContent) {
						updateFav();
						add.requestFocus();
					}
					@Override
					public void onError(int code, Message error) {
						updateFav();
						add.requestFocus();
					}
				});

			}else {
				Users.favoritesDelete(favorite.id, new Content.LoaderOne() {
					@Override
					public void onLoad(Content content) {
						updateFav();
						add.requestFocus();
					}

					@Override
					public void onError(int code, Message error) {
						updateFav();
						add.requestFocus();
					}
				});
			}
		}
	}

	private void updateFav() {
		Log.i(TAG,"updateFav");
		if (content != null) {
			content.isFavorite(new Favorite.LoaderOne() {
				@Override
				public void onLoad(Favorite data) {
					favorite = data;
					Log.i(TAG,"on load fav: "+data);
					// Redraws with the button's current focus so the add/remove icon follows the
					// new favourite state.
					addFocus(add.isFocused());
				}

				@Override
				public void onError(int code, Message error) {
					favorite = null;
					addFocus( add.isFocused());
				}
			});
		}
	}

	private void addFocus(boolean hasFocus){
		if (getActivity() == null)
			return;
		if (hasFocus&&"play".equals(Metrics.getCurrentPage())){
			Metrics.event("focus_favorite");
		}
		// The remove icon appears only outside live playback; live always shows the add icon.
		if (favorite != null && PlaybackObjectType.getPlaybackObjectType()!=PlaybackObjectType.live) {
				add.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_remove_focus : R.drawable.v3_remove));
		}else {
			add.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_add_focus : R.drawable.v3_add));
		}
	}

	public void showPlayButton(boolean hasFocus, boolean force)  {
		showPlayButton( hasFocus, PlaybackManagerFragment.isPlay(), force);
	}

	protected void showPlayButton(boolean hasFocus, boolean state, boolean force)  {
		// The icon also depends on focus, so callers whose focus changed pass force to redraw even
		// when the play state is unchanged.
		if ( currentStatePlay == state && !force)
			return;

		// Stored before the activity check, so a call made while detached still counts as drawn
		// for later unforced calls.
		currentStatePlay = state;

		Log.i(TAG,"showPlayButton:"+state);

		if (getActivity() == null) {
			return;
		}

		try {
			if (state) {
				play.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_pause_focus : R.drawable.v3_pause));
			} else {
				play.setImageDrawable(getResources().getDrawable(hasFocus ? R.drawable.v3_play_focus : R.drawable.v3_play));
			}
		}  catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	protected void info() {
		Log.i(TAG,"info: "+PlaybackObjectType.getPlaybackObjectType());
		// Does nothing unless EpgScheduleInfoFragment.showInfo is set; otherwise it sends
		// "stop_play" first.
		if (EpgScheduleInfoFragment.showInfo) {
			action("stop_play", 0 );
			switch (PlaybackObjectType.getPlaybackObjectType()) {
				// Live: fetches the full content of the current programme by its string id, then
				// pauses and opens it; nothing happens with no current programme or no content.
				case live:
					String cid;

					final ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
					if (scheduleContent != null) {
						if (scheduleContent.content != null) {
							action("hide_buttons",  0);
							cid = scheduleContent.content.getStringId();
							Content.one(cid, new Content.LoaderOne() {
								@Override
								public void onLoad(Content dataContent) {
									action("player_pause",  0);
									action("start_object_play", dataContent.getId(), dataContent);
								}

								@Override
								public void onError(int code, Message error) {
									GlobalVar.GlobalVars().error(error, 2);
								}
							});
						}
					}else {
						Log.i(TAG,"scheduleContent -no");
					}
					break;
				case vod:
				case pack_shot:
					// An episode opens its parent item instead.
					Content parentMovieContent = Content.getCurrent();
					if ( parentMovieContent.getParent() != null)
						parentMovieContent = parentMovieContent.getParent();
					action("player_pause",  0);
					action("start_object_play", parentMovieContent.getId(), parentMovieContent);

					break;
				// Ads and trailers have no info page, so the buttons and playback are hidden.
				case ad:
				case trailer:
					action("hide_buttons",  0);
					action("hide_playback",  0);
					break;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Any key-down resets the idle timer that hides the controls.
			action("clearIdle",0);

			Log.i(TAG, "keyCode:" + event.getKeyCode());
			if (GlobalVar.isBack(event)) {
				action("hide_buttons",  0);
				action("hide_controls",  0);
				res = true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
				if (!PlaybackManagerFragment.isPlay()) {
					action("player_play",  0);
				}
				action("hide_buttons",  0);
				action("hide_controls",  0);
                // "show_epg" is posted 50 ms later, after the hide events have been sent.
                new Handler().postDelayed(
                        () -> action("show_epg", 0)
                    ,50);
				res = true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				// In fail-over mode Down only closes the controls; otherwise it swaps the buttons
				// for the seek bar and resumes playback if paused.
				if (FailOver.isFailOver) {
					action("hide_buttons",  0);
					action("hide_controls",  0);
				}else {
					action("hide_buttons",  0);
					if (!PlaybackManagerFragment.isPlay()) {
						action("player_play",  0);
					}
					action("show_seek_bar", 0);
				}
				res = true;
			}
		}

		// Keys not handled above go to the base class.
		return res ? res : super.dispatchKeyEvent(event);
	}

	protected void favContent() {
		Content current = Content.getCurrent();
		if (current == null) {
			return;
		}

		if ( current.getParent() != null){
			current = current.getParent();
		}

		// The favourite state is fetched again only when the item id changes.
		if (content == null || content.getId() != current.getId()) {
			content = current;
			updateFav();
		}
	}


	@Override
	protected void onEvent(String event, long id, Intent obj) {
		super.onEvent(event, id, obj);

		switch (event) {
			case "stop_play":
				content = null;
				break;
			case "channel":
				// On a channel change the add icon is redrawn, and a visible row is rebuilt
				// through showButtons after posting "show_fide".
				addFocus( add.isFocused());
				if (mMainView.getVisibility() == View.VISIBLE) {
					new Handler().postDelayed( () -> action("show_fide", 0), 10);
					showButtons(0);
				}
				break;
			case "playState":
				showPlayButton( play.isFocused(), false);
				break;
			case "focus_buttons":
				mMainView.setVisibility(View.VISIBLE);
				// Play is hidden for live channels with archivedDays 0, so focus falls back to
				// add.
				if (play.getVisibility() == View.VISIBLE) {
					play.requestFocus();
				} else {
					add.requestFocus();
				}
				break;

			case "seek_bar_prev":
				mMainView.setVisibility(View.VISIBLE);
				if (play.getVisibility() == View.VISIBLE) {
					play.requestFocus();
					showPlayButton( play.isFocused(), true);
				} else {
					add.requestFocus();
				}
				break;

			case "current_schedule":
			case "schedule":
				// The event intent must carry a ScheduleContent under the "obj" extra.
				currentScheduleContent = (ScheduleContent) obj.getSerializableExtra("obj");
				break;

			case "resume_activity":
				if (mMainView.getVisibility() == View.VISIBLE) {
					new Handler().postDelayed(() ->  action("focus_buttons",  0), 100);
				}
				break;
			case "hide_buttons":
				mMainView.setVisibility(View.GONE);
				break;
			case "show_seek_bar":
				mMainView.setVisibility(View.GONE);
				break;
			case "show_buttons":
				showPlayButton( play.isFocused(), true);
				break;
			case "play_library":
				favContent();
				break;
 		}
	}

	public boolean isShow() {
		return  mMainView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Rebuilds the row for the current object type; what == 1 focuses add after about 150 ms, any
	 * other value focuses play after 50 ms.
	 */
	public void showButtons(int what) {
		action("clearIdle",  0);

		// Trailers hide add and info; for live, info then depends on a known programme.
		add.setVisibility(( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer    )
				? View.VISIBLE
				: View.GONE);
		info.setVisibility(( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer    )
				? View.VISIBLE
				: View.GONE);
		if ( PlaybackObjectType.getPlaybackObjectType()==PlaybackObjectType.live ) {
			info.setVisibility(currentScheduleContent == null
					? View.GONE
					: View.VISIBLE);
		}

		action("select_left", 0);

		// "more" shows only when there is a choice: two or more audio tracks, or any subtitle
		// track.
		if ( PlaybackOptions.getAudioTracks().size() > 1 || PlaybackOptions.getSubtitleTracks().size() > 0)  {
			more.setVisibility(View.VISIBLE);
		}else {
			more.setVisibility(View.GONE);
		}
		mMainView.setVisibility(View.VISIBLE);

		if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ) {
			// A live channel with archivedDays 0 shows the no-live label, hides play and focuses
			// add, returning before the play-focus logic.
			if (ChannelList.getCurrent() != null && ChannelList.getCurrent().archivedDays == 0) {
				noLive.setVisibility(View.VISIBLE);
				new Handler().postDelayed(() -> add.requestFocus(), 10 );
				play.setVisibility(View.GONE);
				return;
			}
		}

		play.setVisibility(View.VISIBLE);
		noLive.setVisibility(View.GONE);

		showPlayButton( play.isFocused(), true);

		new Handler()
				.postDelayed(() -> {
					if (what == 1) {
						new Handler().postDelayed(() -> add.requestFocus(),100 );
					} else {
						play.requestFocus();
					}
				},50);
	}
}
