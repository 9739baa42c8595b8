/*
 * Checks that CardPresenterSelector picks its presenter by the class of the item inside a
 * DataObjectAdapter.DataView. Two views with different positions and different WidthEmpty items
 * must yield the very same presenter instance.
 */
package ag.a24h.widgets;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.DataObjectAdapter;

/** The presenter of an item that a DataObjectAdapter wraps in a DataView. */
@RunWith(RobolectricTestRunner.class)
public class CardPresenterSelectorTest {

    @Test
    public void wrappedItemsOfOneClassShareOnePresenter() {
        CardPresenterSelector selector = new CardPresenterSelector();
        assertSame(selector.getPresenter(new DataObjectAdapter.DataView(0, 0, new WidthEmpty(-1, 10), null)),
                selector.getPresenter(new DataObjectAdapter.DataView(1, 0, new WidthEmpty(-2, 10), null)));
    }
}
