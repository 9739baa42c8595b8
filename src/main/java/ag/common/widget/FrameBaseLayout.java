/*
 * Root layout of the screens and dialogs that own a Common frame (Base24hFragment, EventDialog,
 * AtvBrowserFragment). The frame puts itself into the public owner field from its init(), and the
 * layout then hands focus requests to it: a requestFocus() on the root asks owner.focus() which
 * child should take the focus, and only when the owner declines does the normal descendant search
 * run. Keys on the focus path are not forwarded here: the host activity (or the dialog itself)
 * already delivers them to the focused frame, so a second delivery from the view tree would run the
 * owner's key handling twice. A key handed to the layout from outside the focus path (a parent
 * frame passing it on, as PlaybackManagerFragment does to the channel-number view) goes to the owner.
 */
package ag.common.widget;

import ag.a24h.common.Common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FrameBaseLayout extends FrameLayout {
    private final static String TAG = FrameBaseLayout.class.getSimpleName();

    /**
     * The frame that owns this layout; null until the frame's init() runs.
     */
    public Common owner;

    /**
     * Set while owner.focus() runs, so an owner that focuses its own main view (this layout) gets
     * the normal descendant search instead of a second call back into focus().
     */
    private boolean inOwnerFocus = false;

    public FrameBaseLayout(Context context) {
        super(context);
    }

    public FrameBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Common getOwner() {
        return owner;
    }

    public void setOwner(Common owner) {
        this.owner = owner;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (owner != null && !hasFocus() && owner.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The owner picks the child first; it returns false when it has no preference.
        if (owner != null && !inOwnerFocus && getVisibility() == View.VISIBLE) {
            inOwnerFocus = true;
            try {
                if (owner.focus()) {
                    Log.i(TAG, "focus by owner: " + owner.getClass().getSimpleName());
                    return true;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                inOwnerFocus = false;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
