/*
 * The layer over an ad: the time left and the skip button over a video ad, or the HTML/MRAID
 * creative (AdMraidFragment). While it shows (adShow), PlaybackManagerFragment gives it every key:
 * OK on the skip button skips once the ad allows it ("ad_click"), back does the same, the other
 * keys are kept from the player. AdStarter shows and hides it.
 */
package ag.a24h._leanback.playback.players.ad;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.advertising.models.XMLVastModels;
import ag.advertising.player.AdMraidFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class AdOverlay extends Base24hFragment {
    private static final String TAG = AdOverlay.class.getSimpleName();

    private static final String ARG_MEDIA = "ad_media";
    private static final String ARG_MRAID = "ad_mraid";
    private static final String ARG_ALLOW_DISABLE = "ad_allow_disable";

    /**
     * True while an ad overlay is on screen.
     */
    public static boolean adShow = false;
    private static AdOverlay current;

    protected TextView timeView;
    protected TextView skipView;
    protected View controls;
    protected AdMraidFragment mraidFragment;
    protected boolean skippable = false;

    public static AdOverlay getCurrent() {
        return current;
    }

    /**
     * Puts an overlay over the activity. mediaFile with mraid set is an HTML creative played in
     * the overlay; otherwise the video plays in the player below and the overlay only shows the
     * time and the skip button.
     */
    public static AdOverlay show(FragmentActivity activity, XMLVastModels.MediaFile mediaFile, boolean mraid, boolean allowDisable) {
        hide();
        if (activity == null || activity.isFinishing()) return null;
        AdOverlay overlay = new AdOverlay();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MEDIA, mediaFile);
        args.putBoolean(ARG_MRAID, mraid);
        args.putBoolean(ARG_ALLOW_DISABLE, allowDisable);
        overlay.setArguments(args);
        try {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, overlay, TAG)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        current = overlay;
        adShow = true;
        return overlay;
    }

    public static void hide() {
        AdOverlay overlay = current;
        current = null;
        adShow = false;
        if (overlay == null) return;
        try {
            if (overlay.getFragmentManager() != null && !overlay.getFragmentManager().isDestroyed())
                overlay.getFragmentManager().beginTransaction().remove(overlay).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_overlay, container, false);
        init();
        timeView = mMainView.findViewById(R.id.ad_time);
        skipView = mMainView.findViewById(R.id.ad_skip);
        controls = mMainView.findViewById(R.id.ad_controls);
        timeView.setText("");
        skipView.setVisibility(View.GONE);

        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_MRAID)) {
            // The creative shows its own controls.
            controls.setVisibility(View.GONE);
            XMLVastModels.MediaFile mediaFile = (XMLVastModels.MediaFile) args.getSerializable(ARG_MEDIA);
            if (mediaFile != null) {
                mraidFragment = AdMraidFragment.newInstance(mediaFile, null, args.getBoolean(ARG_ALLOW_DISABLE));
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.ad_container, mraidFragment)
                        .commitAllowingStateLoss();
            }
        }
        mMainView.setFocusable(true);
        mMainView.requestFocus();
        return mMainView;
    }

    @Override
    public void onDestroy() {
        if (current == this) {
            current = null;
            adShow = false;
        }
        super.onDestroy();
    }

    protected void skip() {
        Log.i(TAG, "skip: " + skippable);
        if (skippable) action("ad_click", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mraidFragment != null && mraidFragment.dispatchKeyEvent(event)) return true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isEnter(event) || GlobalVar.isBack(event)) {
                skip();
            }
        }
        // Nothing reaches the player while the ad runs.
        return true;
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        if (timeView == null) return;
        switch (action) {
            case "ad_till_end":
                timeView.setText(getString(R.string.h_ad_time, Math.max(0, (value + 999) / 1000)));
                break;
            case "ad_till_skip":
                skippable = false;
                skipView.setVisibility(View.VISIBLE);
                skipView.setText(getString(R.string.h_ad_skip_in, Math.max(1, (value + 999) / 1000)));
                break;
            case "ad_skip":
                skippable = true;
                skipView.setVisibility(View.VISIBLE);
                skipView.setText(R.string.adv_skip_all);
                skipView.requestFocus();
                break;
        }
    }

    /**
     * The fragment for the HTML creative, if any.
     */
    public Fragment getCreative() {
        return mraidFragment;
    }
}
