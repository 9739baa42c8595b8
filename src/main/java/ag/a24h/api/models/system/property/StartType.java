/*
 * Lists ten named start states with no attached data.
 */
package ag.a24h.api.models.system.property;

public enum StartType {
    ok,
    already,
    access,
    age,
    age_schedule,
    ad,
    blackOur,
    future,
    error,
    guest
}
