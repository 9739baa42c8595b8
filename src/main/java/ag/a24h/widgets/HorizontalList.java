/*
 * Moves D-pad focus through a horizontally scrolling list or grid, following the GridLayoutManager
 * span count. Up and down move within a column, and left and right jump one column of spanCount
 * items. Each handled key stamps lastTime, and any key within 50 ms of it is swallowed, as are all
 * keys while the list is scrolling. Reaching either end hands control to listDelegate through
 * onLeft or onRight.
 */
package ag.a24h.widgets;

import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout view list of horizontal items
 */


public class HorizontalList extends CustomRecycler {
    private static final String TAG = "HorizontalList";

    /**
     * True while the scroll state is not 0 (idle); dispatchKeyEvent swallows every key while it is
     * set.
     */
    private boolean isScroll = false;
    /**
     * spanCount minus one, set on each key while a GridLayoutManager is in use; it stays 0
     * otherwise, so left and right then step one item.
     */
    private int checkPS = 0;

    public HorizontalList(Context context)             { super(context);                init(); }
    public HorizontalList(Context context, AttributeSet attrs)       { super(context, attrs);         init(); }
    public HorizontalList(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr); init(); }

    private void init(){
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@androidx.annotation.NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isScroll = newState != 0;
            }
        });
        
    }

    /**
     * Scrolls by offset 10 ms later, but not at all when the focused item is at position 0.
     */
    private void mainScroll(int offset){
        if (findFocus() == null) return;
        ViewHolder holder = findContainingViewHolder(findFocus());
        if (holder == null) return;
        new Handler().postDelayed( () -> {
                    if (holder.getAdapterPosition() == 0)
                        scrollBy(0,0);
                    else
                        scrollBy(offset, 0);
                },10);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (isScroll) return true;

        // Keys that arrive within 50 ms of the last handled key are consumed, so held keys can't
        // outrun the focus moves.
        if ( System.currentTimeMillis() - lastTime < 50){
            return true;
        }

        boolean res = false, use = false;
        ViewHolder view;
        view = findContainingViewHolder(findFocus());
        if (view!=null) {
            int spanSize = 0;
            if (getLayoutManager() instanceof GridLayoutManager) {
                checkPS = ((GridLayoutManager) getLayoutManager()).getSpanCount() - 1;
                spanSize = ((GridLayoutManager) getLayoutManager()).getSpanCount();
            }
            Log.i(TAG, "view holder:" + view.getAdapterPosition());
            int pos = view.getAdapterPosition();
            if (getAdapter()==null )
                return super.dispatchKeyEvent(event);

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Items in a column are consecutive positions. With spanCount 3, pos 4
                        // moves to 5 because 5 % 3 != 0, while pos 5 is the bottom row (6 % 3 ==
                        // 0) and goes to the default handling.
                        if (spanSize> 1 && (pos + 1) % spanSize != 0) {
                            long id = getAdapter().getItemId(pos + 1);
                            Log.i(TAG, "KEYCODE_DPAD_DOWN:"+spanSize+" pos:" + pos + " id:" + id);
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                selectItem(id);
                            }
                            // The selection is made now and again 10 ms later, after the layout
                            // has reacted to the key.
                            new Handler().postDelayed( () -> selectItem(id),10);
                            use = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // pos % spanSize > 0 means the item is not in the top row; the default
                        // handling runs first, then pos - 1 is selected.
                        if (spanSize > 1 && (pos % spanSize) > 0) {
                            boolean result = super.dispatchKeyEvent(event);
                            long id = getAdapter().getItemId(pos - 1);
                            selectItem(id);
                            Log.i(TAG, "pos % span: " + (pos % spanSize) + " span: " + spanSize + " res:"+result);
                            use = true;
                        }
                        break;
                }
            }
            int nextPosition;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (view.getAdapterPosition() < getAdapter().getItemCount() - 1) {
                            // Jumps one column to the same row: with spanCount 3, pos 4 targets 7.
                            // The target is capped at the item count.
                            nextPosition = view.getAdapterPosition() + (checkPS + 1);
                            if (nextPosition > getAdapter().getItemCount()) nextPosition = getAdapter().getItemCount();
                            Log.i(TAG, "position:" + view.getAdapterPosition() + " next :" + nextPosition);

                            ViewHolder viewHolder = findViewHolderForLayoutPosition(nextPosition);
                            // An off-screen target is consumed and left to Scroll, which brings it
                            // into view.
                            if (viewHolder == null )
                                use = true;
                            else if (checkPS + nextPosition >= getAdapter().getItemCount()) {
                                use = true;
                                if (getAdapter() != null) {
                                    viewHolder = findViewHolderForAdapterPosition(getAdapter().getItemCount() - 1);
                                    if (viewHolder != null)
                                        viewHolder.itemView.requestFocus();
                                }
                            }
                            Scroll(nextPosition, 0);
                        }
                        // At the last item, listDelegate may take the right key through onRight.
                        if (view.getAdapterPosition() + 1 == getAdapter().getItemCount()) {
                            use = use || ((listDelegate!=null && listDelegate.onRight()));
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Only items past the first column move left; the target is pos -
                        // spanCount, with a floor of 0.
                        if (view.getAdapterPosition() > checkPS) {
                            nextPosition = view.getAdapterPosition() - (checkPS + 1);
                            if (nextPosition < 0) nextPosition = 0;
                            ViewHolder viewHolder = findViewHolderForLayoutPosition(nextPosition);
                            if (viewHolder == null || nextPosition < checkPS-1)
                                use = true;
                            Scroll(nextPosition, 0);
                        }
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // In the first column the key is consumed when there is no delegate or
                            // when onLeft returns true.
                            if (view.getAdapterPosition() <= checkPS) {
                                use = use || listDelegate == null || listDelegate.onLeft();
                            }
                        }
                        break;
                }
            }
        }
        if (use) lastTime =System.currentTimeMillis();
        res = use || super.dispatchKeyEvent(event);
        return res;
    }

    private void scrollHalfForward(){
        // The offset is half of the scaled value of 110, forward here and backward below.
        mainScroll(GlobalVar.scaleVal(110)/2);
    }

    private void scrollHalfBack(){
        mainScroll(-GlobalVar.scaleVal(110)/2);
    }

    private void scrollToStartIfFirst(ViewHolder view){
        if (view.getAdapterPosition() == 0 ){
            scrollBy(0,0);
        }
    }

    /**
     * Clamps position into the list (with 5 items, 9 becomes 4) and scrolls smoothly to it. While
     * no view holder exists yet it retries every 100 ms, counting up through count and giving up
     * once count passes 100.
     */
    private void Scroll(int position, int count){
        if (getAdapter() == null) return;
        if (getAdapter().getItemCount() == 0) return;
        if (count > 100) return;
        if (position < 0 ) position = 0;
        if (position > getAdapter().getItemCount()-1 ) position = getAdapter().getItemCount() - 1;
        Log.i(TAG, "scroll to:"+position+" count:"+getAdapter().getItemCount());
        int mpos = position;
        smoothScrollToPosition(position);
        ViewHolder cur = findViewHolderForAdapterPosition(position);
        if (cur==null)
            new Handler().postDelayed( ()->Scroll(mpos, count+1), 100);
    }
}
