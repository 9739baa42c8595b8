/*
 * The layouts of the on-screen keyboard. Each KeyboardChars is a grid of keys (KeyView) with a
 * column count and the number of columns each key takes; list(numberSmall) gives the keys, and
 * numberSmall switches the digit pads to their small keys. Layouts are built on first use and then
 * kept, so the key ids stay the same for the whole run.
 *
 * Text layouts take their letter rows from the string arrays chars_locale, chars_english and
 * chars_numbers (through KeyWrapper: one item per row, one character per key), and the names of
 * the layouts from chars_type (locale, symbols, Latin, e.g. "АБВ", "123", "ABC"); built-in rows are
 * used while an array has fewer than two rows. Their last row holds shift, the switches to the
 * other two text layouts, space and delete. Digit pads are 3 x 4: 1-9, then a hole (or the decimal
 * point for amounts), 0 and delete.
 *
 * get(name) picks a layout by name: the names from chars_type (or "ABC" / "123") choose a text
 * layout; a name of digits only ("0123456789", the PIN and code pad) or starting with '+' ("+7",
 * the phone pad) gives a digit pad, with '.' or ',' in it the amount pad; anything else gives the
 * locale text layout.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.common.wrapper.KeyWrapper;

import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class KeyboardTypes {
    private final static String TAG = KeyboardTypes.class.getSimpleName();

    /** Code of the keys that switch to another layout; the key title names the layout. */
    public final static int KEYCODE_SWITCH = KeyEvent.KEYCODE_LANGUAGE_SWITCH;
    public final static String DELETE_TITLE = "⌫";

    private final static String[] DEFAULT_NAMES = {"АБВ", "123", "ABC"};
    private final static String[] DEFAULT_LOCALE = {"йцукенгшщзх", "фывапролджэ", "ячсмитьбюъё"};
    private final static String[] DEFAULT_ENGLISH = {"qwertyuiop", "asdfghjkl@", "zxcvbnm.-_"};
    private final static String[] DEFAULT_NUMBERS = {"1234567890", "!?.,:;-_@#", "()+=*/%&'\""};

    /**
     * Layout kinds; the text ones are the charset numbers of KeyWrapper.getKeyboardChar(long) and
     * the positions of their names in chars_type.
     */
    private final static int TEXT_LOCALE = 0, TEXT_NUMBERS = 1, TEXT_ENGLISH = 2, PAD_NUM = 3, PAD_PHONE = 4, PAD_AMOUNT = 5;

    public static class KeyboardChars {
        private final int kind;
        private int columns = 3;
        private KeyView[] keys;
        private KeyView[] keysSmall;
        private int[] spans;

        KeyboardChars(int kind) {
            this.kind = kind;
        }

        /**
         * The keys of this layout; numberSmall gives the small digit keys of the pads.
         */
        public synchronized KeyView[] list(boolean numberSmall) {
            build();
            return numberSmall && keysSmall != null ? keysSmall : keys;
        }

        public synchronized int getColumns() {
            build();
            return columns;
        }

        /**
         * Columns taken by the key at this position (1 outside the layout).
         */
        public synchronized int getSpan(int position) {
            build();
            return position >= 0 && position < spans.length ? spans[position] : 1;
        }

        /**
         * Layout name as get() understands it (for text layouts the chars_type name).
         */
        public String getName() {
            switch (kind) {
                case TEXT_LOCALE:
                case TEXT_ENGLISH:
                case TEXT_NUMBERS:
                    return names()[kind];
                case PAD_PHONE:
                    return "+";
                case PAD_AMOUNT:
                    return "0123456789.";
                default:
                    return "0123456789";
            }
        }

        public boolean isText() {
            return kind == TEXT_LOCALE || kind == TEXT_ENGLISH || kind == TEXT_NUMBERS;
        }

        private void build() {
            if (keys != null) return;
            List<KeyView> list = new ArrayList<>();
            List<Integer> spanList = new ArrayList<>();
            if (isText()) {
                buildText(list, spanList);
            } else {
                List<KeyView> small = new ArrayList<>();
                buildPad(list, small, spanList);
                keysSmall = small.toArray(new KeyView[0]);
            }
            keys = list.toArray(new KeyView[0]);
            spans = new int[spanList.size()];
            for (int i = 0; i < spans.length; i++) spans[i] = spanList.get(i);
            Log.i(TAG, "layout " + getName() + ": " + keys.length + " keys, " + columns + " columns");
        }

        private void buildPad(List<KeyView> list, List<KeyView> small, List<Integer> spanList) {
            columns = 3;
            String[] rows = {"123", "456", "789"};
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    list.add(new KeyView(String.valueOf(c), codeOf(c), KeyType.NUM));
                    small.add(new KeyView(String.valueOf(c), codeOf(c), KeyType.NUM_SMALL));
                    spanList.add(1);
                }
            }
            if (kind == PAD_AMOUNT) {
                // The decimal point; AmountDialog lets only one in.
                list.add(new KeyView(".", KeyEvent.KEYCODE_COMMA, KeyType.NUM));
                small.add(new KeyView(".", KeyEvent.KEYCODE_COMMA, KeyType.NUM_SMALL));
            } else {
                list.add(new KeyView("", 0, KeyType.EMPTY));
                small.add(new KeyView("", 0, KeyType.EMPTY));
            }
            spanList.add(1);
            list.add(new KeyView("0", KeyEvent.KEYCODE_0, KeyType.NUM));
            small.add(new KeyView("0", KeyEvent.KEYCODE_0, KeyType.NUM_SMALL));
            spanList.add(1);
            list.add(new KeyView(DELETE_TITLE, KeyEvent.KEYCODE_DEL, KeyType.NUM));
            small.add(new KeyView(DELETE_TITLE, KeyEvent.KEYCODE_DEL, KeyType.NUM_SMALL));
            spanList.add(1);
        }

        private void buildText(List<KeyView> list, List<Integer> spanList) {
            String[] rows = rows(kind);
            KeyType type = kind == TEXT_LOCALE ? KeyType.CHAR : KeyType.CHAR_ENG;
            int max = 0;
            for (String row : rows) max = Math.max(max, row.length());
            // The last row needs 8 columns for its fixed keys and at least one for space.
            columns = Math.max(max, 9);
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    list.add(new KeyView(String.valueOf(c), codeOf(c), type));
                    spanList.add(1);
                }
                if (row.length() < columns) {
                    // A hole fills a short row, so the next row starts on a new line.
                    list.add(new KeyView("", 0, KeyType.NONE));
                    spanList.add(columns - row.length());
                }
            }
            String[] names = names();
            list.add(new KeyView("shift", KeyEvent.KEYCODE_SHIFT_LEFT, R.drawable.shift_off, KeyType.IMAGE));
            spanList.add(2);
            for (int i = 0; i < 3; i++) {
                if (i == kind) continue;
                list.add(new KeyView(names[i], KEYCODE_SWITCH, KeyType.CHAR_WORD));
                spanList.add(2);
            }
            list.add(new KeyView(" ", KeyEvent.KEYCODE_SPACE, KeyType.CHAR_WORD5));
            spanList.add(columns - 8);
            list.add(new KeyView(DELETE_TITLE, KeyEvent.KEYCODE_DEL, KeyType.CHAR_WORD));
            spanList.add(2);
        }
    }

    public final static KeyboardChars Rus = new KeyboardChars(TEXT_LOCALE);
    public final static KeyboardChars Eng = new KeyboardChars(TEXT_ENGLISH);
    public final static KeyboardChars Symbols = new KeyboardChars(TEXT_NUMBERS);
    public final static KeyboardChars Num = new KeyboardChars(PAD_NUM);
    public final static KeyboardChars Phone = new KeyboardChars(PAD_PHONE);
    public final static KeyboardChars Amount = new KeyboardChars(PAD_AMOUNT);

    /**
     * The layout for a keyboard name (see the top of the file); never null.
     */
    public static KeyboardChars get(String name) {
        if (name == null || name.trim().isEmpty()) return Rus;
        String n = name.trim();
        // Names of the text layouts first: "123" is the symbols layout, not a digit pad.
        String[] names = names();
        if (n.equalsIgnoreCase(names[TEXT_LOCALE])) return Rus;
        if (n.equalsIgnoreCase(names[TEXT_ENGLISH]) || n.equalsIgnoreCase("ABC") || n.equalsIgnoreCase("eng")) return Eng;
        if (n.equalsIgnoreCase(names[TEXT_NUMBERS]) || n.equals("123")) return Symbols;
        boolean pad = true;
        for (char c : n.toCharArray()) {
            if (!(Character.isDigit(c) || c == '+' || c == '.' || c == ',' || c == ' ')) {
                pad = false;
                break;
            }
        }
        if (pad) {
            if (n.indexOf('.') >= 0 || n.indexOf(',') >= 0) return Amount;
            if (n.startsWith("+")) return Phone;
            return Num;
        }
        return Rus;
    }

    /**
     * Names of the three text layouts: locale, symbols, Latin.
     */
    static String[] names() {
        try {
            String[] names = KeyWrapper.getKeyboardCharsets();
            if (names != null && names.length >= 3) return names;
        } catch (RuntimeException e) {
            Log.i(TAG, "chars_type: " + e);
        }
        return DEFAULT_NAMES;
    }

    private static String[] rows(int kind) {
        String[] fallback = kind == TEXT_LOCALE ? DEFAULT_LOCALE : kind == TEXT_ENGLISH ? DEFAULT_ENGLISH : DEFAULT_NUMBERS;
        try {
            String[] rows = KeyWrapper.getKeyboardChar((long) kind);
            if (rows != null && rows.length >= 2) {
                for (String row : rows) {
                    if (row == null || row.isEmpty()) return fallback;
                }
                return rows;
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "chars: " + e);
        }
        return fallback;
    }

    /**
     * Android key code of a character (digits and Latin letters), 0 for the others.
     */
    static int codeOf(char c) {
        if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + (c - '0');
        char l = Character.toLowerCase(c);
        if (l >= 'a' && l <= 'z') return KeyEvent.KEYCODE_A + (l - 'a');
        switch (c) {
            case ' ':
                return KeyEvent.KEYCODE_SPACE;
            case '.':
                return KeyEvent.KEYCODE_PERIOD;
            case ',':
                return KeyEvent.KEYCODE_COMMA;
            case '-':
                return KeyEvent.KEYCODE_MINUS;
            case '@':
                return KeyEvent.KEYCODE_AT;
            default:
                return 0;
        }
    }
}
