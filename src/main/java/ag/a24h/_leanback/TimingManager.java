/*
 * Holds UI timing constants in milliseconds and a key-repeat throttle used for scrolling.
 * scrollAcceptVert keeps the last accepted key code and its time in static fields shared by all
 * callers, so throttling applies across every screen that uses it.
 */
package ag.a24h._leanback;

import android.os.Build;
import android.view.KeyEvent;

public  class TimingManager {
    protected final static int timerPlayback = 1000; // период таймера воспроизведения, в милесекундах
    protected static final int scrollTimeVertGrid = 500; // в милесекундах исчисления
    protected static final int scrollTimeVertical = 300; // в милесекундах исчисления
    protected static final int scrollTimeVert = 350; // в милесекундах исчисления
    protected static final int scrollTime = 100; // в милесекундах исчисления
    /**
     * Set to the time of the last accepted key event.
     */
    protected static long idleTime; // время последнего простоя
    /**
     * Always set together with idleTime, so both hold the same timestamp.
     */
    protected static long checkTime;
    protected static int lastKey;

    public static int getScrollTimeVertGrid() {
        return scrollTimeVertGrid;
    }
    public static int getScrollTimeVertical() {
        return scrollTimeVertical;
    }
    public static int getScrollTimeVert() {
        return scrollTimeVert;
    }
    public static int getScrollTime() {
        // Before Lollipop the scroll interval is 500 ms instead of 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return scrollTime;
        } else {
            return 500;
        }
    }
    public static int getTimerPlayback() {
        return timerPlayback;
    }

    /**
     * Uses the 300 ms interval of getScrollTimeVertical.
     */
    public static boolean scrollAccept(KeyEvent keyEvent) {
        return scrollAcceptVert(keyEvent, getScrollTimeVertical());
    }

    public static boolean scrollAcceptVertGrid(KeyEvent keyEvent) {
        return scrollAcceptVert(keyEvent,  getScrollTimeVertGrid());
    }

    public static boolean scrollAcceptVert(KeyEvent keyEvent) {
        return scrollAcceptVert(keyEvent, getScrollTimeVert());
    }

    // a repeated key within the given interval is ignored
    public static boolean scrollAcceptVert(KeyEvent keyEvent, long time) {
        // A key is rejected only if it equals lastKey, fewer than time ms have passed since its
        // acceptance, and more than 10 ms have passed. Rejected events leave the timestamps
        // unchanged. With time 300 and acceptance at t=0, the same key is accepted at t=5 (not
        // past 10 ms), rejected at t=150, and accepted again at t=310. A different key is always
        // accepted.
        if (
                keyEvent.getKeyCode() == lastKey &&
                        ((System.currentTimeMillis() - idleTime) < time  &&
                                ((System.currentTimeMillis() - checkTime) > 10))) {
            return false;
        }
        checkTime = System.currentTimeMillis();
        idleTime  = System.currentTimeMillis();
        lastKey   = keyEvent.getKeyCode();
        return true;
    }
}
