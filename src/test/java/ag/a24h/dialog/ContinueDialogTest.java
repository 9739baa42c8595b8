/*
 * Builds a ContinueDialog on a bare EventsActivity and shows it for a video parsed by Gson, with
 * two history entries. It then checks that the dialog is showing, that the video's name is the
 * title, and that the list holds three rows.
 */
package ag.a24h.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsActivity;

/** Continue watching: the dialog lists the video's history entries plus one "from the start" row. */
@RunWith(RobolectricTestRunner.class)
public class ContinueDialogTest {
    @Test
    public void listsTheHistoryOfTheVideo() {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // Gson fills only id and name here; the other Video fields keep their defaults.
        Video video = new Gson().fromJson("{\"id\":101,\"name\":\"Серебряный берег\"}", Video.class);
        ContinueDialog dialog = new ContinueDialog(activity);
        // The empty lambda ignores the chosen entry, because only the dialog's content is checked.
        dialog.show(video, new History[]{new History(5001, 600), new History(5002, 1200)}, h -> { });
        // Idling the main looper lets the dialog finish any posted layout work before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("Серебряный берег", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.listView);
        // Two history entries plus the from-the-start row give 3.
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
