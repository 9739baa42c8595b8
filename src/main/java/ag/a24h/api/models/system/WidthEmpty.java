package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * An empty spacer card of a given width, put at the ends of horizontal rows so that the last
 * real card can scroll to the focus position. WidthEmptyPresenter sizes its view from width.
 * Rows skip it when they page in more items.
 */
public class WidthEmpty extends DataObject {

    private final long id;

    public final int width;

    public WidthEmpty(long id, int width) {
        this.id = id;
        this.width = width;
    }

    @Override
    public long getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }
}
