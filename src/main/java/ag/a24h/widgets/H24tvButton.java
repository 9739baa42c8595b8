/*
 * A Button that every constructor styles the same way: bold font from the assets, normal letter
 * case, the settings_menu background and the button_24h text colors.
 */
package ag.a24h.widgets;

import ag.a24h.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class H24tvButton  extends Button {

    public H24tvButton(Context context) {
        super(context);
        initStyle(context);
    }
    public H24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context);
    }
    public H24tvButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyle(context);
    }

    private void initStyle(Context c){
        try {
            // A missing font asset throws a RuntimeException, which is caught, so the button is
            // still built with the default typeface.
            Typeface font = Typeface.createFromAsset(c.getAssets(), "fonts3/euclidcirculara_bold.ttf");
            setTypeface(font);
        } catch (RuntimeException e){
            e.printStackTrace();
        }
        setAllCaps(false);
        try {
            Drawable background = c.getResources().getDrawable(R.drawable.settings_menu);
            // mutate gives this button its own copy of the drawable's state, so state changes
            // don't spread to other users of the same drawable resource.
            background.mutate();
            setBackground(background);
            setTextColor(getResources().getColorStateList(R.color.button_24h));
        }catch (NullPointerException | Resources.NotFoundException e){
            e.printStackTrace();
        }

    }

}
