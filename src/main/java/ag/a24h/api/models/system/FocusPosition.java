package ag.a24h.api.models.system;

import ag.common.data.DataObject;

/**
 * The rectangle of the focused card in screen pixels, sent with the "focus_position" and
 * "focus_position_grid" events so that the focus frame can be moved over it. Callers may shift
 * left afterwards to the selected column.
 */
public class FocusPosition extends DataObject {

    public int left;
    public int top;
    public int width;
    public int height;

    public FocusPosition(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * The event value: the top edge, which changes from row to row.
     */
    @Override
    public long getId() {
        return top;
    }

    @Override
    public String toString() {
        return "FocusPosition{" + left + "," + top + " " + width + "x" + height + "}";
    }
}
