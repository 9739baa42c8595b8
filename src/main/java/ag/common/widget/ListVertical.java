/*
 * RecyclerView for a vertical list of rows (action lists of dialogs, the device list). It starts with a
 * vertical LinearLayoutManager, which the screen may replace with its own. Item animations are
 * off, so rows appear and move at once on TV.
 */
package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListVertical extends RecyclerView {
    private final static String TAG = ListVertical.class.getSimpleName();

    public ListVertical(Context context) {
        super(context);
        init(context);
    }

    public ListVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (getLayoutManager() == null)
            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setItemAnimator(null);
    }
}
