package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * An empty spacer card of a given height, put after the last row of vertical grids so that the
 * last row can scroll up to the focus position. HeightEmptyPresenter sizes its view from height.
 */
public class HeightEmpty extends DataObject {

    private final long id;

    public final int height;

    public HeightEmpty(long id, int height) {
        this.id = id;
        this.height = height;
    }

    @Override
    public long getId() {
        return id;
    }

    public int getHeight() {
        return height;
    }
}
