/*
 * Shows a channel-number entry overlay during playback. Digit keys build a number of up to four
 * digits, and each change looks up the channel with that number, shows its logo and name, and
 * fades the overlay in. A background scheduler posts a tick to a main-looper handler about every
 * 100 ms. Once three seconds pass without a key, playTimer plays the matched channel, or hides the
 * overlay if nothing matched. nStartTime holds the time of the last key and -1 means no entry is
 * pending; channelList holds the current match; whether the overlay is shown is judged by alpha,
 * never by View visibility.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NumberChannelsFragment extends Base24hFragment {

	protected final static String TAG = NumberChannelsFragment.class.getSimpleName();

	// Параметры времени показа диалога выбора номера канала и будильника таймера
	private static final int ALARM_TIMER_MSEC = 3000;
	private static final int ANIMATION_MSEC = 500;
	/**
	 * Bound to the looper of the thread that creates the fragment, so playTimer and the views it
	 * touches run on that thread rather than on the scheduler thread.
	 */
	private final Handler monitorHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			playTimer();
		}
	};
	private ImageView channelImage;
	private TextView channelNumber;
	private TextView channelName;
	/**
	 * Time in ms of the last key that counts toward the countdown; -1 turns the timer check off
	 * until a key sets it again.
	 */
	private long nStartTime = -1;
	private ChannelList channelList = null;
	/**
	 * Metrics page that was active when the overlay first appeared; showControl(false) goes back
	 * to it.
	 */
	protected  String current = null;
	private ScheduledExecutorService scheduler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_number_channels, container, false);
		init();

		channelImage = mMainView.findViewById(R.id.channel_image);
		channelNumber = mMainView.findViewById(R.id.channel_number);
		channelName =  mMainView.findViewById(R.id.channel_name);

		// Ticks start at once and repeat 3000 / 30 = 100 ms after each one finishes, so a play
		// fires at most about 100 ms after the three seconds end.
		if (scheduler != null)
			scheduler.shutdownNow();
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler
				.scheduleWithFixedDelay(() -> {
					monitorHandler.sendMessage(monitorHandler.obtainMessage());
				}, 0, ALARM_TIMER_MSEC / 30, TimeUnit.MILLISECONDS);

		// Starts fully transparent, which isVisibleChannel reads as hidden, so digit keys are the
		// only way in.
		mMainView.setAlpha(0);

		return mMainView;
	}

	@Override
	public void onDestroyView() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
		monitorHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}


	@Override
	protected void onEvent(String event, long id, Intent obj) {
		super.onEvent(event, id, obj);

		// Each of these events hides the overlay, clears the typed digits and stops the countdown.
		switch(event){
			case "hide_channel" :
			case "playback_object_type" :
			case "createPlayer":
			case "resume_activity":
				showControl(false);
				break;
		}
	}

	/**
	 * Таймер для проверки установлен ли номер канал в поле ввода
	 * 1. Проверка прошло заданное время после того как был набран номер канала (должно закончится ввод)
	 * 2. Проверка есть ли ведущий канал (в поле ввода номер может не быть соответствовать номеру канала)
	 * Если 1 и 2  - то применяем выбранный канал
	 */
	private void playTimer() {
		if (nStartTime == -1)
			return;
		// Example: if the last digit came at t=10000, the first tick after t=13000 acts; a tick at
		// exactly 13000 still waits because the test is strict.
		if ((System.currentTimeMillis() - nStartTime) > ALARM_TIMER_MSEC) {
			// Reset before acting so later ticks do nothing until a new key arrives.
			nStartTime = -1;
			if (channelList != null) {
				Log.i(TAG,"play: "+ channelList.name);
				Metrics.event("play_channel", channelList.id);
				play();
			} else {
				showControl(false);
			}
		}
	}

	protected void play(){
		if (channelList != null) {
			nStartTime = -1;
			PlaybackManager.getPlaybackManager().playbackChannel(channelList,
					() -> {
						action("hide_channel",  0);
					},
					new Runnable() {
						@Override
						public void run() {
							action("hide_channel",  0);
						}
					}
			);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// Only key-down events are handled here; key-up goes straight to the base class.
		if (event.getAction() == KeyEvent.ACTION_UP)
			return super.dispatchKeyEvent(event);

		// Any key pressed while the overlay shows restarts the three-second countdown.
		if ( isVisibleChannel()){
			nStartTime = System.currentTimeMillis();
		}
		String num = (String) channelNumber.getText();

		switch (event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE: // Удалить последнюю цифру
				if ( !isVisibleChannel())
					break;
				res = true;
				nStartTime = System.currentTimeMillis();
				// Back removes one digit, for example "123" becomes "12"; with no digits left the
				// key is still consumed while the overlay shows.
				if(num.length()>0) {
					num =  num.substring(0, num.length() -1);
					channelNumber.setText(num);
					updateNameChannels();
				}
				break;
				// Ok
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Ok plays the match at once instead of waiting; play does nothing when no channel
				// matched.
				if ( isVisibleChannel()) {
					Log.i(TAG, "Visible: "+ mMainView.getAlpha() );

					res = true;
					nStartTime = System.currentTimeMillis();
					if (channelNumber != null) {
						play();
					}
				}
				break;
 			default:
				res = false;
				if (((event.getKeyCode() >= KeyEvent.KEYCODE_0) &&
						(event.getKeyCode() <= KeyEvent.KEYCODE_9))) {
					res = true;
					nStartTime = System.currentTimeMillis();
					if (num.length() < 4) {
						// Turns the key code into its digit by offset, so KEYCODE_7 gives '0' + 7
						// = '7'; a fifth digit is ignored but the key is still consumed.
						num += (char) (event.getKeyCode() + (int) '0' - KeyEvent.KEYCODE_0);
						channelNumber.setText(num);
						updateNameChannels();
					}
				}

				break;
		}

		// While the overlay shows, every key-down is consumed, so other controls do not react to
		// digits, Ok or Back.
		if (res || isVisibleChannel() || super.dispatchKeyEvent(event)) {
			return true;
		}
		return false;
	}

	private void updateNameChannels() {
		Activity activity = WinTools.CurrentActivity();
		if (activity == null) {
			return;
		}
		// The previous match and logo are cleared before each lookup, so a failed lookup leaves
		// nothing for playTimer to play.
		channelList = null;
		channelImage.setImageBitmap(null);
		channelImage.setBackground(null);
		String text = (String)
				channelNumber.getText();

		if (text.length() == 0) {
			channelName.setText("");
		} else {
			// The text only ever holds up to four digits from the key handler, so it always parses
			// into an int.
			int num = Integer.parseInt(text);

			ChannelList c = ChannelList.getNumber(num);

			if (channelList != null && c != null && channelList.getId() == c.getId()) {
				return;
			}

			// Found: logo is loaded at 160x90 and the name gets focus and selection, so long names
			// can scroll.
			if (c != null) {
				channelList = c;

              	channelList.image(channelImage, 160, 90);
				channelName.setText(channelList.name);

				channelNumber.setTextColor(activity.getResources().getColor(R.color.focusing_label_focus));
				channelName.setTextColor(activity.getResources().getColor(R.color.textLabel));
				channelName.setSelected(true);
				channelName.requestFocus();
			} else {
				// Not found: both labels switch to the live colour with a not-found message; when
				// the timer ends, playTimer hides the overlay.
				channelNumber.setTextColor(activity.getResources().getColor(R.color.live));
				channelName.setTextColor(activity.getResources().getColor(R.color.live));
				channelName.setText(WinTools.getString(R.string.not_found_channel));
			}
		}

		// Shows the overlay while at least one digit remains; deleting the last digit hides it and
		// resets the countdown.
		showControl(text.length()!=0);
	}

	protected boolean isVisibleChannel() {
		return mMainView.getAlpha() != 0;
	}

	public void showControl(boolean visible){
		Log.i(TAG, "showControl: "+ visible+" alpha: "+mMainView.getAlpha());
		if (visible) {
			mMainView.setVisibility(View.VISIBLE);
			// Only the first show saves the page, reports the channel_number page and fades in
			// over 500 ms; later calls leave the alpha alone.
			if ( mMainView.getAlpha() == 0){
				current = Metrics.getCurrentPage();
				Metrics.pageIndex("channel_number");
				mMainView.animate().alpha(1).setDuration(ANIMATION_MSEC).start();
				mMainView.bringToFront();
			}
		} else {
			nStartTime = -1;
			channelNumber.setText("");
			// Hides from any non-zero opacity; a running fade-in is cancelled first.
			if ( mMainView.getAlpha() != 0) {
				mMainView.animate().cancel();
				if (current != null) {
					if ( !current.equals(Metrics.getCurrentPage()))
						Metrics.back(current);
					mMainView.animate().alpha(0).setDuration(ANIMATION_MSEC).start();
				} else {
					// With no saved page the overlay snaps to transparent without animating.
					mMainView.setAlpha(0);
				}
			}
		}
	}
}
