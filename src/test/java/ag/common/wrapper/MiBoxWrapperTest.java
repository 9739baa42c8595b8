/*
 * Checks that MiBoxWrapper sets the media.omx decoder properties through SystemControlManager only
 * when the build model matches, and that restoreMiBox resets them. The first call runs with the
 * default model and must leave single_mode unset, which the getter shows as the fallback "-".
 * After the model is set, all three modes read "1". After restoring, display_mode stays "1" while
 * single_mode and stream_mode read "0".
 */
package ag.common.wrapper;

import static org.junit.Assert.assertEquals;

import com.droidlogic.app.SystemControlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import ag.common.tools.WinTools;

/** A MIBOX3 gets its decoder modes through the box's system control; another box is left alone. */
@RunWith(RobolectricTestRunner.class)
public class MiBoxWrapperTest {
    @Test
    public void miBox3DecoderModesAreSetAndRestored() {
        SystemControlManager box = new SystemControlManager(WinTools.getContext());
        MiBoxWrapper.initMiBox();
        assertEquals("another model: untouched", "-", box.getPropertyString("media.omx.single_mode", "-"));

        // ShadowBuild changes Build.MODEL, and the different results before and after show the
        // wrapper reads the model at call time.
        ShadowBuild.setModel("MIBOX3");
        MiBoxWrapper.initMiBox();
        for (String mode : new String[]{"display_mode", "single_mode", "stream_mode"})
            assertEquals(mode, "1", box.getPropertyString("media.omx." + mode, "-"));
        MiBoxWrapper.restoreMiBox();
        assertEquals("1", box.getPropertyString("media.omx.display_mode", "-"));
        assertEquals("0", box.getPropertyString("media.omx.single_mode", "-"));
        assertEquals("0", box.getPropertyString("media.omx.stream_mode", "-"));
    }
}
