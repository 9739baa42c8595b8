/*
 * RecyclerView laid out as a grid of rows; layouts use it where a list shows cards side by side
 * (the device list). It starts with a two-column GridLayoutManager, which the screen may replace
 * with its own. Item animations are off, so rows appear and move at once on TV.
 */
package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class Grid extends RecyclerView {
    private final static String TAG = Grid.class.getSimpleName();

    /** Columns of the layout manager set at creation. */
    public final static int DEFAULT_COLUMNS = 2;

    public Grid(Context context) {
        super(context);
        init(context);
    }

    public Grid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Grid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (getLayoutManager() == null)
            setLayoutManager(new GridLayoutManager(context, DEFAULT_COLUMNS));
        setItemAnimator(null);
    }
}
