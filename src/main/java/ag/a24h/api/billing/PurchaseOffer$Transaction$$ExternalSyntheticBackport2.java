/*
 * Parses the characters between beginIndex and endIndex as an unsigned long in the given radix,
 * rejecting empty ranges, bad radixes, non-digits and overflow with NumberFormatException.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport2  {

  public static long parseUnsignedLong (CharSequence s, int beginIndex, int endIndex, int radix) {
    int length = endIndex - beginIndex;
    if (length == 0) {
      throw new NumberFormatException("empty string");
    } else if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
      throw new NumberFormatException("illegal radix: " + radix);
    }

    long r = radix;
    // Largest value that can still be multiplied by the radix: for radix 10 it is
    // 1844674407370955161, and at that value the last digit may be at most 5 (the remainder).
    long maxQuotient = Long.divideUnsigned(-1L, r);

    long result = 0;

    int cur = beginIndex;

    // A leading '+' is skipped only when more characters follow; a lone "+" fails as a non-digit,
    // and '-' is never accepted.
    if ((s.charAt(cur) == '+') && length > 1) {
      cur++;
    }

    while (cur < endIndex) {
      int digit = Character.digit(s.charAt(cur), radix);
      cur++;
      if (digit == -1) {
        throw new NumberFormatException(s.toString());
      }

      if (result < 0 || result > maxQuotient ||
          (result == maxQuotient && digit > (int) Long.remainderUnsigned(-1L, r))) {
        throw new NumberFormatException(
            "Too large for unsigned long: " + s);
      }

      result = result * radix + digit;
    }

    return result;
  }

}
