package ag.common.data;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

/**
 * A model whose server id is a string that may hold an unsigned 64-bit number.
 * The JSON "id" goes to stringId; id_2 holds an id given in code (constructors) and is not
 * serialised. getStringId() gives stringId, or id_2 when the JSON had no id.
 */
public class DataLongObject extends DataObject {

    @SerializedName("id")
    protected String stringId;

    /**
     * An id set in code, not read from or written to JSON.
     */
    protected transient String id_2;

    /**
     * Cached numeric form of getStringId(); null until the first getId().
     */
    private transient Long longId;
    private transient String longIdSource;

    public DataLongObject() {
    }

    @Override
    public long getId() {
        String sid = getStringId();
        if (longId == null || !equalsNullable(sid, longIdSource)) {
            longIdSource = sid;
            longId = getLong(sid);
        }
        return longId;
    }

    public String getStringId() {
        return stringId != null ? stringId : id_2;
    }

    public void setId(String id) {
        stringId = id;
        id_2 = id;
        longId = null;
    }

    private static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Parses a decimal id, unsigned 64-bit values included ("18446744073709551615" gives -1).
     * A null, empty or non-numeric string gives 0.
     */
    public static long getLong(String value) {
        if (value == null) return 0;
        String s = value.trim();
        if (s.isEmpty()) return 0;
        try {
            if (s.startsWith("-"))
                return Long.parseLong(s);
            return parseUnsignedLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The unsigned decimal text of a long: -1 gives "18446744073709551615".
     */
    public static String toUnsignedString(long value) {
        if (value >= 0)
            return Long.toString(value);
        return BigInteger.valueOf(value).add(BigInteger.ONE.shiftLeft(64)).toString();
    }

    /**
     * Parses an unsigned decimal number into a long (values above Long.MAX_VALUE wrap negative).
     * Throws NumberFormatException for null, empty, signed or out-of-range text.
     */
    public static long parseUnsignedLong(String value) throws NumberFormatException {
        if (value == null)
            throw new NumberFormatException("null");
        String s = value.trim();
        if (s.isEmpty() || s.charAt(0) == '-')
            throw new NumberFormatException("For input string: \"" + value + "\"");
        if (s.charAt(0) == '+') s = s.substring(1);
        BigInteger big = new BigInteger(s);
        if (big.bitLength() > 64)
            throw new NumberFormatException("String value " + value + " exceeds range of unsigned long.");
        return big.longValue();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getStringId() + "}";
    }
}
