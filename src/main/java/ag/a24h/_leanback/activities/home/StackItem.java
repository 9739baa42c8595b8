package ag.a24h._leanback.activities.home;

/**
 * A page pushed on the StackManager stack of the home screen.
 */
public interface StackItem {
    /**
     * Gives the focus back to the item that had it when the page above was removed.
     */
    void restoreFocus();

    /**
     * Called with true when the page becomes the top of the stack and false when another page is
     * pushed over it.
     */
    void setActive(boolean active);
}
