/*
 * Checks the repeat filter of TimingManager.scrollAcceptVert with a 300 ms interval: a second
 * press of the same key is refused, while a different key is taken at once.
 */
package ag.a24h._leanback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimingManagerTest {
    @Test
    public void repeatedKeyWithinIntervalIsIgnored() throws InterruptedException {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(TimingManager.scrollAcceptVert(down, 300));
        // A 20 ms pause keeps the second press well inside the 300 ms interval.
        Thread.sleep(20);
        assertFalse(TimingManager.scrollAcceptVert(down, 300));
        assertTrue("another key is taken at once", TimingManager.scrollAcceptVert(up, 300));
    }
}
