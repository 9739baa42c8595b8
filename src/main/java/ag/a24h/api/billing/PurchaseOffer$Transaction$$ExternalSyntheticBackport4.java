/*
 * Parses a whole string in the given radix by passing the range from 0 to its length on to the
 * range parser.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport4 {

  public static long parseUnsignedLong (String s, int radix) {
    return PurchaseOffer$Transaction$$ExternalSyntheticBackport2.parseUnsignedLong(s, 0, s.length(), radix);
  }

}
