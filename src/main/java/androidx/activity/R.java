package androidx.activity;

/**
 * Base resources for the activity module.
 */
public final class R {
    private R() {
    }

    public static final class id {
        public static final int view_tree_on_back_pressed_dispatcher_owner = 2131428789;

        private id() {
        }
    }
}
