package ag.a24h.api.models.system;

/**
 * A row of the purchase period list. The selected period is kept in a static id, set by
 * PeriodDialog before the list is shown and reset to 0 when it closes.
 */
public class PeriodTitle extends Name {

    private static long current = 0;

    public PeriodTitle(long id, String name) {
        super(id, name);
    }

    public static void setCurrent(long id) {
        current = id;
    }

    public static long getCurrent() {
        return current;
    }

    @Override
    public boolean isSelect() {
        return getId() == current;
    }
}
