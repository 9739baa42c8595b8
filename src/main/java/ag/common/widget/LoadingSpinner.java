/*
 * The loading indicator of the payment screens: an indeterminate round progress bar that spins
 * while it is visible. Screens show and hide it with setVisibility.
 */
package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LoadingSpinner extends ProgressBar {
    private final static String TAG = LoadingSpinner.class.getSimpleName();

    public LoadingSpinner(Context context) {
        super(context);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setIndeterminate(true);
        setFocusable(false);
    }
}
