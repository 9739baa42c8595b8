/*
 * Favourite mark of the playing channel, opened from the add button of the player controls while
 * a channel plays live. It asks to add the channel to the favourites or to take it out, whichever
 * applies, sends the change and reloads the user's channel list so the mark is known everywhere.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class FavoriteDialog extends EventDialog {
    private static final String TAG = FavoriteDialog.class.getSimpleName();

    protected ChannelList channel;
    protected boolean isFavorite;
    private boolean sending = false;

    /**
     * The user's favourite record of the channel (its id deletes it), or null.
     */
    protected Favorite favorite;

    public FavoriteDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
        channel = ChannelList.getCurrent();
        UsersChannel usersChannel = channel == null ? null : UsersChannel.get(channel.getId());
        favorite = usersChannel == null ? null : usersChannel.getFavorite();
        isFavorite = favorite != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorite);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        init();

        TextView title = findViewById(R.id.title);
        TextView name = findViewById(R.id.name);
        Button ok = findViewById(R.id.button_ok);
        Button cancel = findViewById(R.id.button_cancel);

        title.setText(isFavorite ? R.string.h_favorite_remove_title : R.string.h_favorite_add_title);
        name.setText(channel == null ? "" : channel.name);
        ok.setText(isFavorite ? R.string.h_favorite_remove : R.string.h_favorite_add);
        ok.setEnabled(channel != null);
        ok.setOnClickListener(v -> change());
        cancel.setOnClickListener(v -> cancel());
        if (channel != null) ok.requestFocus();
        else cancel.requestFocus();
    }

    /**
     * Adds or removes the mark: POST users/self/favorites {content_id: channel id} or DELETE
     * users/self/favorites/<favourite id>.
     */
    protected void change() {
        if (channel == null || sending) return;
        sending = true;
        final boolean add = !isFavorite;
        Metrics.event(add ? "favorite_add" : "favorite_delete", channel.getId());
        ResponseObject.LoaderAll loader = new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Log.i(TAG, (add ? "added: " : "removed: ") + channel.getId());
                isFavorite = add;
                GlobalVar.GlobalVars().info(new Message(new Message.Error(
                        getContext().getString(add ? R.string.h_favorite_added : R.string.h_favorite_removed))), 4);
                reload();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
                sending = false;
                dismiss();
            }
        };
        if (add) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("content_id", String.valueOf(channel.getId()));
            DataSource.post(new String[]{"users", "self", "favorites"}, loader, data);
        } else {
            DataSource.delete(new String[]{"users", "self", "favorites", String.valueOf(favorite.id)}, loader);
        }
    }

    /**
     * The favourites of the channels live in the user's channel list.
     */
    protected void reload() {
        UsersChannel.load(true, new UsersChannel.Loader() {
            @Override
            public void onLoad(UsersChannel[] list) {
                GlobalVar.GlobalVars().action("update_favorites", channel.getId(), channel);
                sending = false;
                dismiss();
            }

            @Override
            public void onError(int code, Message message) {
                sending = false;
                dismiss();
            }
        });
    }
}
