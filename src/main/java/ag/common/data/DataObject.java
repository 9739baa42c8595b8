package ag.common.data;

import ag.common.models.JObject;

/**
 * Base of the Gson models and of every item shown by the list adapters.
 * It declares no field serialised as "id": subclasses declare their own id field,
 * and Gson refuses two fields with one JSON name in a class hierarchy.
 */
public class DataObject extends JObject {

    public DataObject() {
    }

    @Override
    public long getId() {
        return 0;
    }
}
