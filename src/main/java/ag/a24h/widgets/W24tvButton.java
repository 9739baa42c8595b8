/*
 * Gives every instance of this button the same look whichever constructor creates it: the welcome
 * button background, the label text color and centred text, with the platform's press elevation
 * animation removed.
 */
package ag.a24h.widgets;

import ag.a24h.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class W24tvButton extends Button {

    public W24tvButton(Context context) {
        super(context);
        initStyle(context);
    }

    public W24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context);
    }

    public W24tvButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context);
    }

    private void initStyle(Context context) {
        try {
            Drawable drawbl = context.getResources().getDrawable(R.drawable.button_background_welcome);
            // Mutating gives this button its own drawable state, so state changes do not leak into
            // other views that share the loaded drawable.
            drawbl.mutate();
            setBackground(drawbl);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setStateListAnimator(null);
            }
            setTextColor(context.getResources().getColor(R.color.textLabel));
            setTextAlignment(W24tvButton.TEXT_ALIGNMENT_GRAVITY);
            setGravity(Gravity.CENTER);

        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

    }
}
