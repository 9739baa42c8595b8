/*
 * Shows and hides a loading overlay in response to named events passed to onEvent. For the main
 * loader, onEvent keeps a count of outstanding requests and hands each change to showLoader.
 * showLoader fades the overlay out at once but shows it only after a one-second delay, so short
 * loads never flash it. A separate player-loader path stores a timestamp and shows the same
 * overlay after half a second, and only in full screen. Both paths share mainLoading, which is
 * null until onCreateView has run, so each use checks it first.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.ScreenState;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class MainLoaderFragment extends Base24hFragment {
    private final static String TAG = MainLoaderFragment.class.getSimpleName();
    /**
     * Number of outstanding "show_main_loader" requests. Each "hide_main_loader" lowers it by one
     * but never below zero,
     * and "hide_main_loader_all" resets it to zero.
     */
    private int loaderState = 0;
    /**
     * Overlay toggled by both loaders; while it is still null, events only change the counter and
     * timestamp.
     */
    private View mainLoading;
    /**
     * Time in milliseconds of the last player-loader request; 0 means cancelled, and the delayed
     * check in onEvent depends on that.
     */
    protected long showPlayerLoaderTime = 0L;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_main_loader, container, false);
        init();
        mainLoading = mMainView.findViewById(R.id.mainLoading);
        return mMainView;
    }

    @Override
    protected void onEvent(final String action, long data, Intent intent) {
        super.onEvent(action, data, intent);
        switch (action) {
            case "hide_main_loader_all": {
                loaderState = 0;
                // With the count forced to zero, showLoader fades out whatever is showing, however
                // many requests were outstanding.
                showLoader();
                break;
            }
            case "show_main_loader": {
                loaderState++;
                showLoader();
                break;
            }
            case "hide_main_loader": {
                // Example: with no outstanding requests, a stray hide leaves the count at 0 rather
                // than -1, so one later show still makes it positive.
                loaderState = Math.max(0, loaderState - 1);
                showLoader();
                break;
            }
            case "show_player_loader":
                // A value of 1 requests the player loader; any other value cancels it.
                if (data == 1L) {
                    showPlayerLoaderTime = System.currentTimeMillis();
                    // Example: a request at t=0 and a cancel at t=300 set the time to 0, so the
                    // check at t=500 does nothing. A second request at t=300 moves the time
                    // instead, so the first check sees 200 ms and skips, while the second check at
                    // t=800 sees 500 ms and shows.
                    new Handler().postDelayed(() -> {
                        long now = System.currentTimeMillis();
                        if (now - showPlayerLoaderTime >= 500 && showPlayerLoaderTime != 0)
                            showPlayLoader(true);
                    }, 500);
                } else {
                    showPlayerLoaderTime = 0L;
                    showPlayLoader(false);
                }
                break;
        }
    }

    private void showPlayLoader(boolean show) {
        if (show) {
            // Outside full screen, a show request hides the overlay instead.
            if (ScreenState.isFullScreen()) {
                if (mainLoading != null) {
                    mainLoading.setVisibility(View.VISIBLE);
                    mainLoading.animate().alpha(1.0f).setDuration(10).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    }).start();
                    // Raises the overlay above its sibling views so it covers them.
                    mainLoading.bringToFront();
                }
            } else {
                if (mainLoading != null) {
                    mainLoading.setVisibility(View.GONE);
                }
            }
        } else {
            if (mainLoading != null) {
                mainLoading.setVisibility(View.GONE);
            }
        }
    }

    private void showLoader() {
        Log.i(TAG, "show_main_loader:" + loaderState);
        // The hide runs 510 ms after a 500 ms fade starts, so it lands just after the fade ends.
        // It applies only if no new request came in meanwhile.
        if (loaderState <= 0) { // hide
            if (mainLoading != null) {
                mainLoading.animate().alpha(0.0f).setDuration(500).start();
                new Handler().postDelayed(() -> {
                    if (loaderState == 0) {
                        mainLoading.setVisibility(View.GONE);
                    }
                }, 510);
            }
        } else {
            if (mainLoading != null) {
                // show only if the loader is still requested after the delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a show at t=0 and a hide at t=400 leave the count at 0, so this
                        // check at t=1000 skips and the overlay never appears.
                        if (loaderState > 0) {
                            mainLoading.setVisibility(View.VISIBLE);
                            mainLoading.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            }).start();
                            mainLoading.bringToFront();
                        }
                    }
                }, 1000);
            }
        }
    }

}
