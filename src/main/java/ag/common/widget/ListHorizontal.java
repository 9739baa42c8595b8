/*
 * RecyclerView for a horizontal strip of items (filters, the device list). It starts with a
 * horizontal LinearLayoutManager, which the screen may replace with its own. Item animations are
 * off, so rows appear and move at once on TV.
 */
package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListHorizontal extends RecyclerView {
    private final static String TAG = ListHorizontal.class.getSimpleName();

    public ListHorizontal(Context context) {
        super(context);
        init(context);
    }

    public ListHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (getLayoutManager() == null)
            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setItemAnimator(null);
    }
}
