/*
 * What happened to an item of an ApiViewAdapter list; it is the third argument of the adapter's
 * listener. Lists that only act on a press check for click and ignore the rest; losing the
 * focus is not reported.
 */
package ag.common.views;

public enum FocusType {
    /** The item gained the focus. */
    focus,
    /** The item was pressed (Enter / D-pad centre / touch). */
    click
}
