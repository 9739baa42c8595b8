/*
 * Declares an empty final class with no members.
 */
package ag.a24h.api.billing;

public final class PurchaseOffer$Transaction$$ExternalSyntheticBackport1 {
}
