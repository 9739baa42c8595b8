package ag.common.data;

import ag.a24h.api.models.system.Name;

/**
 * A settings option that knows whether it is the selected value and can list its choices.
 */
public interface ValueSelect {
    boolean isSelect();

    Name[] getList();
}
