/*
 * Describes one on-screen keyboard key: its label, key code, layout type, and an optional image
 * and left margin, with JSON names set by the serialization annotations. Each instance takes a
 * unique id from a shared counter. The class also holds the keyboard layout that the adapter reads
 * when it is created.
 */
package ag.a24h.widgets.keyboard;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class KeyView extends DataObject {
    /**
     * Shared id counter: each new key takes the current value and advances it, so the first key
     * gets 1000 and the next 1001.
     */
    protected static int index = 1000;
    private static KeyboardTypes.KeyboardChars KeyBoard = KeyboardTypes.Eng;

    @SerializedName("image")
    int drawable = 0;
    @SerializedName("margin")
    int margin = 0;
    @SerializedName("title")
    public String title;
    @SerializedName("code")
    public final int code;
    @SerializedName("type")
    public final KeyType type;

    protected int id = index++;

    public KeyView(String title, int code, KeyType type) {
        this.title = title;
        this.code = code;
        this.type = type;
    }
    public KeyView(String title, int code, KeyType type, int margin) {
        this.title = title;
        this.code = code;
        this.type = type;
        this.margin = margin;
    }

    public KeyView(String title, int code, int drawable, KeyType type, int margin) {
        this.title = title;
        this.code = code;
        this.type = type;
        this.drawable = drawable;
        this.margin = margin;
    }

    public KeyView(String title, int code, int drawable) {
        this.title = title;
        this.code = code;
        this.type = KeyType.IMAGE;
        this.drawable = drawable;
    }

    public KeyView(String title, int code, int drawable, KeyType type) {
        this.title = title;
        this.code = code;
        this.type = type;
        this.drawable = drawable;
    }

    public String showValue(boolean upperCase) {
        // Only CHAR keys are upper-cased: a CHAR key titled "a" shows "A" when asked, while an
        // IMAGE key keeps its title as written.
        return (upperCase && type == KeyType.CHAR) ? title.toUpperCase() : title;
    }
    public String showValue() {
        return showValue(false);
    }

    @Override
    public long getId() {
        return this.id;
    }

    public static KeyboardTypes.KeyboardChars getKeyBoard() {
        return KeyBoard;
    }

    public static void setKeyBoard(KeyboardTypes.KeyboardChars keyBoard) {
        KeyBoard = keyBoard;
    }

}
