/*
 * Parses a whole string as an unsigned decimal long by delegating with radix 10.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport3 {

  public static long parseUnsignedLong (String s) {
    return PurchaseOffer$Transaction$$ExternalSyntheticBackport4.parseUnsignedLong(s, 10);
  }

}
