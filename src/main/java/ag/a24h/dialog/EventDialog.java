/*
 * Base for full-screen dialogs that take part in the app's event bus. Each instance gets a unique
 * key from a static counter. It registers itself as a frame with its EventsHandler after a
 * successful show() and removes that frame on dismiss(). Incoming bus calls arrive through call(),
 * which hands them to onEvent(), the hook that subclasses override. Key presses are swallowed
 * while the host EventsActivity reports itself blocked.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

// класс диалогового окна для генераци событий в нашу шину событий
// устанавливается как владелец диалогового окна
// имеет ряд необходимых общих методов
public class EventDialog extends Dialog implements Common {
    private final static String TAG = EventDialog.class.getSimpleName();
    /**
     * Shared by every subclass and increased in each constructor, so no two instances in a process
     * get the same key.
     */
    private static int nKey=0;
    protected boolean isCancel = false;
    protected boolean detachOnDismiss = true;
    protected final EventsHandler activity;

    private final String key;

    /**
     * Get the activity.
     *
     * @return The activity associated with this dialog.
     */
    public EventsHandler getActivity() {
        return activity;
    }

    public EventDialog(EventsHandler activity) {
        this(activity, R.style.full_screen_dialog);
    }

    protected void initWindow() {
            Window win = getWindow();
            if (win != null) {
                win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                win.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }
    }

    protected EventDialog(EventsHandler activity, int theme) {
        // The window context is the handler itself when it is an Activity, otherwise whatever
        // WinTools reports as the current activity.
        super(activity instanceof Activity?(Activity)activity: WinTools.CurrentActivity(), theme);
        nKey++;
        this.activity = activity;
        // getClass() gives the "class ..." form, so the second dialog built, if it is a
        // FilterDialog, gets "class ag.a24h.dialog.FilterDialog_2". show() and dismiss() prefix
        // this with the simple name.
        key=this.getClass()+"_"+nKey;
        setOwnerActivity(activity.getActivity());
    }

    public boolean isCancel() {
        return isCancel;
    }

    // запоминаем факт, что диалоговое окно закрыто
    @Override
    public void cancel() {
        Log.i(TAG, "cancel");
        isCancel = true;
        super.cancel();
    }

    @Override
    public void show(){
        try {
            // A destroyed or finishing host has no usable window, so the dialog is neither shown
            // nor registered.
            if (activity.getActivity().isDestroyed() || activity.getActivity().isFinishing()) {return; }
            ((EventsActivity) activity).initActively(false);
            super.show();
            // Registration follows super.show(), so only a dialog that actually appeared is added;
            // a failed show jumps to a catch first.
            activity.addFrame(getClass().getSimpleName() +"_"+key,this);
	    } catch (WindowManager.BadTokenException | LinkageError e) {
            // Cancelling on failure sets isCancel, so callers can tell a dialog that never
            // appeared. A handler that is not an EventsActivity fails the cast above with
            // ClassCastException and also ends here.
            cancel();
            e.printStackTrace();
	    } catch (RuntimeException e) {
            cancel();
            e.printStackTrace();
	    }
    }

    @Override
    public void dismiss(){
        try {
            // The frame name is rebuilt exactly as in show(), so it matches the entry this
            // instance added; with detachOnDismiss false the frame stays registered.
            if (detachOnDismiss) {activity.deleteFrame(getClass().getSimpleName()+"_"+key);}
            super.dismiss();
        } catch (RuntimeException e) {e.printStackTrace(); }
    }

    protected void init(){
        // Links the root FrameBaseLayout back to this dialog; layouts whose main view is another
        // type are left alone.
        if (findViewById(R.id.main) != null && findViewById(R.id.main) instanceof FrameBaseLayout) { ((FrameBaseLayout) findViewById(R.id.main)).owner=this; }
	}

    protected void action(final String action, final long value) {
        // The two-argument form goes through the handler's callMain with no object, while the
        // three-argument form below skips the handler and runs through GlobalVar.
        if (activity != null) activity.callMain(action,value, null);
	}

    protected void action(final String action, final long value, JObject obj) {
        GlobalVar.GlobalVars().runAction(action,value, obj);
    }

    @Override
    public View getMainView() {
        return null;
    }

    @Override
    public boolean focus() {
        return false;
    }

    protected void onEvent(String event, final long value, Intent data) {}

    @Override
    public void call(final String event, final long value, final JObject obj) {
        // Every event becomes the same "mainEvent" Intent, carrying the object, if any, as the
        // "obj" extra.
        Intent intent=new Intent("mainEvent");
        if (obj != null) intent.putExtra("obj",obj);
        onEvent(event, value, intent);
	}

    class DialogDismissLifecycleObserver implements LifecycleObserver {
        private EventDialog dialog;
        DialogDismissLifecycleObserver(EventDialog dialog) {
                this.dialog = dialog;
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            void onPause() {
                // Dismisses on the first pause and then drops the reference, so later pauses do
                // nothing.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;

            }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // Only ACTION_DOWN is checked; key-up and other actions always reach normal
                // dispatch.
                if (activity instanceof EventsActivity && ((EventsActivity) activity).getIsBlocked())
                    { Log.i(TAG, "setIsBlocked: skip"); return true; }
       default: break;
        }
        return super.dispatchKeyEvent(event);
    }

}
