/*
 * Maps named activity outcomes to integer result codes and back. index gives a constant's code and
 * Compare tests a code against it. getValue scans the constants in declaration order and returns
 * the first match, or none when no code matches.
 */
package ag.a24h.common.events;

/**
 * Результаты активностей
 */
public enum ActivityResult {
    none(1),
    exit_app(2000),
    exit_to_play(2001),
    device_add(2002),
    no_action(100),
    hide_dialog(201),
    start_payment(1001),
    start_app(1002),
    start_app_device(1003),
    restore_focus(3001),
    update_view(3002),
    change_name(3003),
    update_language(3004),
    camera_photo(4001),
    gallery_photo(4002),
    request_gallery_photo_access(4003),
    login_next(501),
    ad_return(600),
    ad_return_empty(601),
    ad_return_skip(602),
    ad_start_payment(603),
    error_web_form(701),
    restart_app(801),
    profile_update(10001),
    profile_delete(10002),
    payment_success(12001),
    payment_restart(12002),
    payment_cancel(12002);

    private final int id;

    ActivityResult(int id) {
        this.id = id;
    }

    public int index() {
        return id;
    }

    public boolean Compare(int other) {
        return id == other;
    }

    /**
     * Example: 3002 gives update_view, and 42 gives none.
     */
    public static ActivityResult getValue(int resultCode) {
        for (ActivityResult value : ActivityResult.values()) {
            if (value.Compare(resultCode))
                return value;
        }
        return none;
    }
}
