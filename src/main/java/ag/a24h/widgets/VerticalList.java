/*
 * Extends CustomRecycler with D-pad handling for a vertical list that handles one key press at a
 * time. Up or down presses move the focused row by scrolling to its neighbour. Presses past the
 * first or last row, and left or right presses, go to the inherited listDelegate. The inherited
 * dispatchKeyEvent flag acts as a busy marker: it is set when a press starts and cleared when
 * handling ends, and while it is set further key events are swallowed. Scrolling that is still
 * under way is waited out by reposting work on a Handler with short delays.
 */
package ag.a24h.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalList extends CustomRecycler {
    private static final String TAG = "VerticalList";

    public VerticalList(Context context) {
        super(context);
    }

    public VerticalList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If the list is busy, has no focus or sits inside a hidden parent, the event is consumed
        // without any action.
        if (dispatchKeyEvent) return true;

        if (findFocus() == null) return true;
        if (((View) this.getParent()).getVisibility() == View.GONE) return true;

        dispatchKeyEvent = true;
        return dispatchKeyEventInternal(event);
    }

    private boolean dispatchKeyEventInternal(KeyEvent event) {
        boolean used = false;
        View view = findFocus();
        RecyclerView.ViewHolder viewHolder = findContainingViewHolder(view);

        if (viewHolder != null) {
            // Anything but a key press, such as a release, clears the busy flag and goes to the
            // normal RecyclerView handling.
            if ( event.getAction() != KeyEvent.ACTION_DOWN) {
                dispatchKeyEvent = false;
                return super.dispatchKeyEvent(event);
            }
            if (getScrollState() != SCROLL_STATE_IDLE) {
                // retry once scrolling has settled
                Handler handler = new Handler();
                // The busy flag stays set while the retry waits, so other presses are dropped
                // until this one is processed, polling every 5 ms.
                handler.postDelayed(() -> dispatchKeyEventInternal(event), 5);
                return true;
            }
            Object ob = viewHolder.itemView.getTag();
                String TAGU = ob instanceof String ? (String) ob : "--";

                int adapterPosition = viewHolder.getAdapterPosition();

                    Log.i(TAG, ">>>>ScheduleAdapter  adapterPosition>:" + adapterPosition + " id:" + getId() + " tag:" + TAGU + " scroll y:" + getVerticalScrollbarPosition());

                    // Normal focus search gets the first chance; if it handles the press, handling
                    // ends here.
                    if(super.dispatchKeyEvent(event)) {
                        Log.i(TAG, "ScheduleAdapter:dispatchKeyEvent tag:" + TAGU);
                        dispatchKeyEvent = false;
                        return true;
                    }

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_UP:

                            // At the top row the press leaves the list: the delegate may consume
                            // it, otherwise it falls through to the default handling at the end.
                            if (adapterPosition == 0) {
                                if(listDelegate != null && listDelegate.onUp()) used = true;
                                dispatchKeyEvent = false;
                            } else {
                                Log.i(TAG, "UP position:" + adapterPosition + " dyScroll:" + 1);

                                used = scroll( adapterPosition -1, adapterPosition -1, 0 );

                            }

                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN: {

                            Adapter adapter = getAdapter();
                            if (adapter != null) {
                                // The last row hands off the same way through onDown, e.g. with 10
                                // items at position 9.
                                if (adapterPosition + 1 == getAdapter().getItemCount()) {
                                    if(listDelegate != null && listDelegate.onDown()) used = true;
                                    dispatchKeyEvent = false;

                                } else {

                                    used = scroll( adapterPosition +1, adapterPosition +1, 0 );

                                }
                            }
                            break;
                        }
                        // The list never handles horizontal presses itself; they only go to the
                        // delegate.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            used = false;
                            if(listDelegate != null && listDelegate.onLeft()) used = true;
                            dispatchKeyEvent = false;

                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            used = false;
                            if(listDelegate != null && listDelegate.onRight()) used = true;
                            dispatchKeyEvent = false;
                            break;
                    }
        } else {
            // no focused holder: swallow vertical navigation
            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    used = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    used = true;
                    break;
                }
            }
            dispatchKeyEvent = false;
        }

        // A consumed press stamps lastTime; an unconsumed one clears the busy flag and is passed
        // on to RecyclerView.
        if (used) {
            lastTime = System.currentTimeMillis();
        } else {
            dispatchKeyEvent = false;
        }

        return used || super.dispatchKeyEvent(event);
    }





    /**
     * Scrolls toward a position and, while its view holder is not laid out yet, retries every 10
     * ms, giving up once n exceeds 100. Returns true while a retry is pending, so the busy flag
     * stays set. Once the holder exists it returns false, which clears the flag and lets the
     * caller pass the key on.
     */
    private boolean scroll(int adapterPosition, int pos, int n) {

        Log.i(TAG, "scroll:" + adapterPosition +" n:" + n );
        if(n>100) { resetDispatchKeyEvent(); return  false; }

        if(adapterPosition<0) adapterPosition =0;
        if(getAdapter() == null ) return  false;
        // Clamps the target into the adapter's range: with 5 items a target of 7 becomes 4. With
        // no items it becomes -1, which returns true without scrolling.
        if(adapterPosition >= getAdapter().getItemCount() ) adapterPosition = getAdapter().getItemCount()-1;

        if(adapterPosition<0) return  true;

        Log.i(TAG, "scroll:" + adapterPosition +" fixedScroll:"+false  );

            smoothScrollToPosition(adapterPosition);

        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(adapterPosition);
        if (holder == null) {
            // target not laid out yet, retry shortly
            final int position = adapterPosition;
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                scroll( position, pos,  n+1);
            } , 10);
            return true;
        }
        smoothScrollToPosition(adapterPosition);

        dispatchKeyEvent = false;
        return false;
    }

    private void resetDispatchKeyEvent() {
      dispatchKeyEvent = false;
    }
}
