package ag.a24h.api.models.system;

import ag.a24h.api.models.system.property.StartType;

/**
 * Callback of a playback start: Library reports how the start ended (ok, access, age, error...).
 */
public interface Start {
    void result(StartType startType);
}
