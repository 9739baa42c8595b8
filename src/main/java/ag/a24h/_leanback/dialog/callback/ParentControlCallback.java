package ag.a24h._leanback.dialog.callback;

/**
 * Result of a parental PIN check or PIN setup.
 */
public interface ParentControlCallback {
    // код введен верно (или установлен)
    void success();

    // окно закрыто без результата
    void cancel();
}
