/*
 * Provides on-screen keyboard helpers. isSysKey checks a key code against a small fixed set, and
 * the getKeyboardChar overloads load character sets from string-array resources through the
 * context held by WinTools. Both overloads start from the locale array and switch to numbers or
 * English letters only for their matching selector.
 */
package ag.common.wrapper;

import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_MUTE;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;

import ag.a24h.R;
import ag.common.tools.WinTools;

public class KeyWrapper extends Wrapper{
    private final static String TAG = KeyWrapper.class.getSimpleName();

    /**
     * Zero is in the set, so isSysKey(0) returns true as well as the three volume keys.
     */
    private final static int[] aSys = new int[]{0,KEYCODE_VOLUME_DOWN,KEYCODE_VOLUME_UP,KEYCODE_VOLUME_MUTE};

    public static boolean isSysKey(long key){
        // The int codes are widened to long for the comparison, so a key outside the int range
        // never matches.
        for(int code:aSys) if(code==key)return true;
        return false;
    }

    public static String[] getKeyboardCharsets(){
      return   WinTools.getContext().getResources().getStringArray(R.array.chars_type);
    }

    public static String[] getKeyboardChar(String type) {
        String[] result = WinTools.getContext().getResources().getStringArray(R.array.chars_locale);
        // A null type throws NullPointerException, because switching on a String calls its
        // hashCode. Any other unmatched string keeps the locale array.
        switch (type){
            case "123":
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_numbers);
                break;
            case "ABC":
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_english);
                break;

        }
        return result;
    }

    public static String[] getKeyboardChar(long type) {
        // The cast keeps only the low 32 bits, so 4294967297 becomes 1 and selects numbers.
        int c = (int)type;
        String[] result = WinTools.getContext().getResources().getStringArray(R.array.chars_locale);
        // 1 - numbers, 2 - latin letters, anything else - locale letters
        switch (c){
            case 1:
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_numbers);
                break;
            case 2:
                result = WinTools.getContext().getResources().getStringArray(R.array.chars_english);
                break;

        }
        return result;
    }
}
