package ag.a24h.tools;

import ag.a24h.R;
import ag.common.wrapper.PropertyWrapper;

import java.util.Locale;

/**
 * Formatting of prices for the payment screens.
 */
public class Constants {
    private final static String TAG = Constants.class.getSimpleName();

    /**
     * A price with the currency of the provider ("199 ₽"). Kopecks are shown only when the price
     * has them ("99,50 ₽"); the symbol and layout come from PropertyWrapper.amount.
     */
    public static String amount(float price) {
        String text = PropertyWrapper.amount(price);
        float rounded = Math.round(price);
        if (Math.abs(price - rounded) >= 0.005f) {
            // The amount resource prints whole units; put the kopecks in.
            String whole = ag.common.tools.WinTools.getContext().getString(R.string.amount, price);
            String exact = String.format(new Locale("ru"), "%.2f", price);
            int at = text.indexOf(whole);
            if (at >= 0) text = text.substring(0, at) + exact + text.substring(at + whole.length());
        }
        return text;
    }
}
