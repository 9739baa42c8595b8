package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
import ag.common.models.JObject;
import ag.common.wrapper.PropertyWrapper;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base activity of the event bus. Frames (fragments and dialogs implementing Common) register
 * under a name with addFrame and leave with deleteFrame. callMain hands an event to every
 * registered frame and then to the activity's own call. While WinTools blocks key events, key
 * presses are swallowed; otherwise a key goes first to the frame that holds the focus.
 */
public class EventsActivity extends FragmentActivity implements EventsHandler {
    private final static String TAG = EventsActivity.class.getSimpleName();

    /**
     * Registered frames in the order they were added.
     */
    private final LinkedHashMap<String, Common> frames = new LinkedHashMap<>();

    /**
     * Set once the activity is finishing or destroyed; subclasses read it to stop pending work.
     */
    protected boolean isFinish = false;

    /**
     * Set by the dialogs that change the screen (initActively(false)) and by key presses
     * (initActively(true)); lastActiveTime is the time of the last such call.
     */
    protected boolean isActively = true;
    protected long lastActiveTime = System.currentTimeMillis();

    /**
     * Destination to run when the activity comes to the front, set by push notifications and
     * deep links.
     */
    protected Destination destination;

    /**
     * Whether push messages may be shown over this activity.
     */
    protected boolean messageAllowShow = true;

    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: " + getClass().getSimpleName());
        isFinish = false;
        WinTools.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WinTools.setActivity(this);
        initActively(true);
        if (!firstResume) {
            callMain("resume_activity", 0, null);
        }
        firstResume = false;
        runDestination();
    }

    @Override
    protected void onDestroy() {
        isFinish = true;
        synchronized (frames) {
            frames.clear();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        isFinish = true;
        super.finish();
    }

    public boolean isFinish() {
        return isFinish;
    }

    // <editor-fold desc="frames">

    @Override
    public void addFrame(String name, Common frame) {
        if (name == null || frame == null) return;
        synchronized (frames) {
            frames.put(name, frame);
        }
    }

    @Override
    public void deleteFrame(String name) {
        if (name == null) return;
        synchronized (frames) {
            frames.remove(name);
        }
    }

    /**
     * A copy of the registered frames, so a frame may add or remove frames while an event is
     * being delivered.
     */
    protected ArrayList<Common> getFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames.values());
        }
    }

    /**
     * Delivers the event to every registered frame and then to this activity's call. Off the main
     * thread the delivery is posted to it.
     */
    @Override
    public void callMain(final String event_id, final long item_id, final JObject obj) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> callMain(event_id, item_id, obj));
            return;
        }
        for (Common frame : getFrames()) {
            // A frame removed by an earlier one in this loop no longer gets the event.
            if (!isRegistered(frame)) continue;
            try {
                frame.call(event_id, item_id, obj);
            } catch (IllegalStateException | NullPointerException | ClassCastException e) {
                Log.i(TAG, "callMain " + event_id + " frame " + frame.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        call(event_id, item_id, obj);
    }

    private boolean isRegistered(Common frame) {
        synchronized (frames) {
            return frames.containsValue(frame);
        }
    }

    /**
     * The activity's own handler of bus events. Subclasses call super first and add their cases.
     */
    public void call(String event, long value, JObject obj) {
        switch (event) {
            case "showSettings":
                startSettings(value);
                break;
            case "showPackets":
                startPackets(value);
                break;
            case "free_memory":
                freeMemory();
                break;
            case "update_locale":
                // the interface language chosen in the settings (LanguageFragment); the pages redraw on "updating_locale"
                PropertyWrapper.updateLocale();
                action("updating_locale", 0);
                break;
        }
    }

    /**
     * Raises an event on this activity's bus.
     */
    public void action(String event, long value) {
        action(event, value, null);
    }

    public void action(String event, long value, JObject obj) {
        callMain(event, value, obj);
    }

    // </editor-fold>

    // <editor-fold desc="EventsHandler">

    @Override
    public boolean isPlayActivity() {
        return getClass() == ActivityManager.playActivity;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Keeps the destination; it runs when the activity is in front (now, if it already is).
     */
    @Override
    public void setDestination(Destination destination) {
        this.destination = destination;
        if (WinTools.CurrentActivity() == this && !isFinish) {
            new Handler().postDelayed(this::runDestination, 100);
        }
    }

    protected void runDestination() {
        Destination d = destination;
        destination = null;
        if (d != null) {
            Log.i(TAG, "runDestination");
            // The message banner is the frame destinations start from, when the layout has it.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.messageFragment);
            d.run(fragment instanceof EventsFrame ? (EventsFrame) fragment : null);
        }
    }

    @Override
    public void freeMemory() {
        Log.i(TAG, "freeMemory");
        try {
            Glide.get(this).clearMemory();
        } catch (RuntimeException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    public boolean getMessageAllowShow() {
        return messageAllowShow && !isFinish;
    }

    public void setMessageAllowShow(boolean messageAllowShow) {
        this.messageAllowShow = messageAllowShow;
    }

    // </editor-fold>

    // <editor-fold desc="state">

    /**
     * Marks a user action now. active is false when the screen content is being replaced (a
     * dialog or a settings page opens) and true for a key press.
     */
    public void initActively(boolean active) {
        isActively = active;
        lastActiveTime = System.currentTimeMillis();
    }

    public boolean isActively() {
        return isActively;
    }

    /**
     * Milliseconds since the last user action.
     */
    public long getInactiveTime() {
        return System.currentTimeMillis() - lastActiveTime;
    }

    /**
     * True while WinTools blocks the key events.
     */
    public boolean getIsBlocked() {
        return WinTools.isBlockKeyEvents();
    }

    /**
     * Makes the window and its views draw again, after a dialog or a permission screen covered
     * them, and gives the focus back to the focused frame.
     */
    public void restoreView() {
        View decor = getWindow() == null ? null : getWindow().getDecorView();
        if (decor != null) {
            decor.invalidate();
            decor.requestLayout();
        }
        View focused = getCurrentFocus();
        if (focused == null) {
            for (Common frame : getFrames()) {
                View main = frame.getMainView();
                if (main != null && main.getVisibility() == View.VISIBLE && main.isShown()) {
                    if (frame.focus()) break;
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="settings">

    /**
     * Opens settings at the page id (0 = main menu). CommonV3Activity shows the settings overlay
     * instead.
     */
    protected void startSettings(long id) {
        if (ActivityManager.settingsActivity == null) return;
        Intent intent = new Intent(this, ActivityManager.settingsActivity);
        intent.putExtra("page", (int) id);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the packets list. The base opens the subscriptions page of settings; CommonV3Activity
     * shows the packets dialog.
     */
    protected void startPackets(long id) {
        startSettings(2);
    }

    // </editor-fold>

    // <editor-fold desc="keys">

    /**
     * Whether dispatchKeyEvent offers keys to the frame that holds the focus. Activities that
     * route keys themselves switch it off.
     */
    protected boolean routeKeysToFrames() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getIsBlocked()) {
                Log.i(TAG, "dispatchKeyEvent: blocked");
                return true;
            }
            initActively(true);
        }
        if (routeKeysToFrames() && !GlobalVar.isEnter(event)) {
            Common frame = getFocusedFrame();
            if (frame != null) {
                try {
                    if (frame.dispatchKeyEvent(event)) return true;
                } catch (IllegalStateException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            return super.dispatchKeyEvent(event);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * The registered frame whose main view contains the focused view; the innermost wins when
     * frames are nested.
     */
    protected Common getFocusedFrame() {
        // the window's focused view (what getCurrentFocus answers on a device)
        View focused = getWindow() == null ? null : getWindow().getDecorView().findFocus();
        if (focused == null) return null;
        Common best = null;
        int bestDepth = Integer.MAX_VALUE;
        for (Common frame : getFrames()) {
            View main = frame.getMainView();
            if (main == null) continue;
            int depth = 0;
            View cur = focused;
            while (cur != null) {
                if (cur == main) {
                    if (depth < bestDepth) {
                        best = frame;
                        bestDepth = depth;
                    }
                    break;
                }
                depth++;
                cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
            }
        }
        return best;
    }

    // </editor-fold>

    /**
     * Results of started activities are also raised as "on_activity_result" with the result code,
     * for the dialogs that wait on them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult request: " + requestCode + " result: " + resultCode);
        callMain("on_activity_result", resultCode, null);
    }
}
