package ag.common.models;

import java.io.Serializable;

/**
 * Base of every object that travels on the event bus or through an Intent extra.
 * It declares no fields, so subclasses serialised with Gson keep their own JSON shape.
 */
public class JObject implements Serializable {

    public JObject() {
    }

    /**
     * Identity used by adapters and events; 0 when the object has none.
     */
    public long getId() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + "}";
    }
}
