/*
 * Base for ad player fragments. onCreate reads the media file, quick packets and allow flag from
 * arguments, and init binds the time, skip, payment and button views, starting the button bar
 * hidden. play(mediaFile) then sets up controls on the UI thread, calls the subclass's play and
 * reveals the buttons. The "ad_*" events arriving in onEvent call the abstract stop, pause and
 * resume and update the skip overlay. Clicks go back out as "ad_click" and "ad_payment" through
 * action.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.Base24hFragment;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressWarnings("ALL")
public abstract class AdPlayerFragment extends Base24hFragment {
    protected static final String TAG = "AdPlayerFragment";

    protected TextView timeView;
    protected Button payment;
    protected FrameLayout skip;
    protected FrameLayout bgSkip;
    protected FrameLayout buttons;

    protected XMLVastModels.MediaFile mediaFile;

    protected static final String ARG_URL = "ad_url";
    protected static final String ARG_PACKETS = "ad_quick_packets";
    protected static final String ARG_ALLOW_DISABLE = "allowDisable";

    private boolean allowDisable;

    private Purchase purchases;
    private QuickPackets[] quickPackets;

    /**
     * Used as the divisor in the skip-position math below; it starts at 0.
     */
    protected long duration = 0;

    /**
     * Time in milliseconds of the most recent key event, refreshed on every key event dispatched
     * here.
     */
    long idleTime = 0;

    /**
     * Last percentage from "ad_till_end_percent" or "ad_till_skip_percent"; focusSkip dims the
     * time text while it is below 90.
     */
    protected long percent = 0;

    public AdPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mediaFile = (XMLVastModels.MediaFile) getArguments().getSerializable(ARG_URL);
            quickPackets = (QuickPackets[]) getArguments().getSerializable(ARG_PACKETS);
            allowDisable = getArguments().getBoolean(ARG_ALLOW_DISABLE);
            Log.i(TAG, "onCreate allowDisable:" + allowDisable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView =  inflater.inflate(R.layout.fragment_ad_player, container, false);
        init();
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // The first key press while the button bar is fully transparent only reveals it and is
        // consumed. Once showButtons has raised alpha to 1, presses pass on to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (buttons != null && buttons.getAlpha() == 0) {
                showButtons();
                res = true;
            }
        }
        idleTime = System.currentTimeMillis();
        return res || super.dispatchKeyEvent(event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void init() {
        timeView = mMainView.findViewById(R.id.time_view);
        payment = mMainView.findViewById(R.id.payment);
        skip = mMainView.findViewById(R.id.skip);
        bgSkip = mMainView.findViewById(R.id.bg_skip2);

        skip.setOnFocusChangeListener((view, b) -> focusSkip(b));

        buttons = mMainView.findViewById(R.id.buttons);
        // The button bar starts invisible and shifted 20 scaled units down; showButtons animates
        // it back to alpha 1 at offset 0.
        buttons.setAlpha(0);
        buttons.setTranslationY(GlobalVar.scaleVal( 20));

        super.init();
    }

    /**
     * Focused: focus text colour, ad_bg background and a visible bgSkip bar. Unfocused: the
     * reverse, with bgSkip GONE. With a context, the time text is also set to half opacity while
     * percent is under 90.
     */
    private void focusSkip(boolean b) {
        if (getContext() != null) {
            timeView.setTextColor(getContext().getResources().getColor(b ? R.color.button_focus_text : R.color.settings_text_color));
            skip.setBackgroundColor(getContext().getResources().getColor(b ? R.color.ad_bg : R.color.focusColor));
            timeView.setAlpha(percent < 90 ? .5f : 1);
        }
        bgSkip.setVisibility(b? View.VISIBLE : View.GONE);
    }

    private void show_skip() {
        timeView.setText(getResources().getString(R.string.adv_skip_all));
    }

    private void show_skip_time(long val) {
        timeView.setText(getResources().getString(R.string.adv_skip_all));
    }

    private void show_skip_time_percent(long val) {
        // With duration 10000 and val 50: time_skip = 5000 + 1000 = 6000 and p = 6000*160/10000 -
        // 160 = -64. p is only logged; the visible effect is storing percent and full opacity.
        float time_skip = duration * val/100f + 1000f;
        float p = (time_skip*160/duration) - 160;
        Log.i(TAG, "percent skip: " + val + "  pos: " + p + " realTime: " + time_skip);
        this.percent = val;
        timeView.setText(getResources().getString(R.string.adv_skip_all));
        timeView.setAlpha(1);
    }

    private void showTime(long val) {
        if(getActivity() != null) {
            timeView.setAlpha(.5f);
            // With duration 10000 and val 4000: (10000 - 4000 + 1000)*160/10000 = 112, so p = -48,
            // and bgSkip slides to translationX scaleVal(-48) over 1100 ms. Float math means
            // duration 0 yields an infinite value rather than an exception.
            float time_skip = (duration - val + 1000f)*160/duration;
            float p = time_skip - 160;
            Log.i(TAG, ">percent:  show_Time: " + val + " pos: " + p + " duration: " + duration);
            timeView.setText(getResources().getString(R.string.adv_skip_all));
            bgSkip.animate().translationX(GlobalVar.scaleVal(p)).setDuration(1100).start();
        }
    }

    private void show_Time_percent(long val) {
        this.percent = val;
    }

    /**
     * Hides both the payment button and the time view.
     */
    protected void disableControls() {
        payment.setVisibility(View.GONE);
        mMainView.findViewById(R.id.time_view).setVisibility(View.GONE);
        payment.setVisibility(View.GONE);
    }

    /**
     * Payment visibility and focusability follow allowDisable, the skip frame is always shown, and
     * the time view gets focus.
     */
    protected void initControls() {
        Log.i(TAG, "initControls allowDisable:"+allowDisable);
        if (payment != null) {
            payment.setVisibility(allowDisable? View.VISIBLE : View.GONE);
            payment.setFocusable(allowDisable);
            payment.setVisibility(allowDisable ? View.VISIBLE : View.GONE);
            payment.setFocusable(allowDisable);
        }
        if (skip != null) {
            skip.setVisibility(View.VISIBLE);
            skip.setOnClickListener(v -> {
                clickTime();
                Log.i(TAG, "ad_click");
            });
        }
        if (payment != null) {
            payment.setOnClickListener(v -> {
                Log.i(TAG, "ad_payment");
                clickPayment();
            });
        }
        if (timeView != null) timeView.requestFocus();
    }

    protected void clickTime() {
        action("ad_click", 0);
    }
    protected void clickPayment() {
        action("ad_payment", 0);
    }

    public void setAllowDisable(boolean allowDisable){
        this.allowDisable = allowDisable;
        Log.i(TAG, "allow_disable:" + allowDisable);
    }

    /**
     * Either packet setter refreshes the payment label immediately.
     */
    public void setPackets(QuickPackets[] quickPackets){
        this.quickPackets = quickPackets;
        showQuickPackets();
    }

    public void setPackets(Purchase purchases){
        this.purchases = purchases;
        showQuickPackets();
    }

    protected void showQuickPackets(){
        // Both branches set the same adv_payment label. The first requires non-empty quick packets
        // and a context; the second requires purchases and an inflated view.
        if (quickPackets != null && quickPackets.length > 0 && payment != null && getContext() != null) {
            String text = getResources().getString(R.string.adv_payment);
            payment.setText(text);
        }
        if (purchases!= null && mMainView != null && payment != null){
            String text = getResources().getString(R.string.adv_payment);
            payment.setText(text);
        }
    }


    /**
     * The file is stored even when the fragment is detached, but controls, playback and buttons
     * only run when getActivity() is non-null.
     */
    public void play(XMLVastModels.MediaFile mediaFile){
        Log.i(TAG, "play:" + mediaFile.value);
        this.mediaFile = mediaFile;
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    initControls();
                    play();
                    showButtons();
                });
    }


    /**
     * Reveals the button bar over 300 ms; skip focus is requested 100 ms later so it lands after
     * the bar starts appearing.
     */
    protected void showButtons(){
        Log.i(TAG, "showButtons");
        buttons
                .animate()
                .alpha(1)
                .translationY(GlobalVar.scaleVal(0))
                .setDuration(300)
                .start();
        new Handler().postDelayed(()->{

            skip.requestFocus();
        }, 100);
    }

    /**
     * Events not listed are ignored. "allow_disable" treats only val == 1 as true; any other value
     * turns the flag off.
     */
    @Override
    protected void onEvent(String act, long val, Intent i) {
        switch (act) {
            case "ad_stop":
                Log.i(TAG, "action: " + act);
                stop();
                break;
            case "ad_resume":
                Log.i(TAG, "ad_resume");
                resume();
                break;
            case "ad_pause":
                pause();
                break;
            case "ad_till_end_percent":
                show_Time_percent(val);
                break;
            case "ad_till_end":
                showTime(val);
                break;
            case "ad_till_skip_percent":
                show_skip_time_percent(val);
                break;
            case "ad_till_skip":
                show_skip_time(val);
                break;
            case "ad_skip":
                show_skip();
                break;
            case "allow_disable":
                setAllowDisable(val == 1);
                break;
        }
    }

    /**
     * Implemented by each concrete player; play runs on the UI thread after mediaFile has been
     * set.
     */
    abstract void play();
    abstract void stop();
    abstract void pause();
    abstract void resume();

}
