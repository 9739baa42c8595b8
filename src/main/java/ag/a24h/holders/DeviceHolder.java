/*
 * Binds a device record to a settings-style row and recolors it as focus moves. setData builds the
 * visible text from the record's name, vendor, model and version through join. It shows the
 * current-device mark when the base holder reports the row active, then paints the colors for the
 * row's present focus. onFocusChange repaints through the same show method on each later focus
 * change.
 */
package ag.a24h.holders;

import ag.a24h.R;
import ag.a24h.api.models.DeviceList;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of the device list: the device name, its vendor / model / version line and, for the device
 * in hand (the adapter's active id), the "current device" mark. Pressing the row deletes the
 * device (handled by the list owner).
 */
public class DeviceHolder extends JViewHolder {
    private final static String TAG = DeviceHolder.class.getSimpleName();

    protected final TextView name;
    protected final TextView description;
    protected final View current;
    protected final View bg;

    public DeviceHolder(ViewGroup parent, ApiViewAdapter<?> adapter) {
        this(inflate(parent, R.layout.holder_device), adapter);
    }

    public DeviceHolder(View itemView, ApiViewAdapter<?> adapter) {
        super(itemView, adapter);
        name = itemView.findViewById(R.id.name);
        description = itemView.findViewById(R.id.description);
        current = itemView.findViewById(R.id.current);
        bg = itemView.findViewById(R.id.bg);
    }

    @Override
    public void setData(JObject data) {
        super.setData(data);
        // Other record types keep the base binding but leave the texts and the mark as they were.
        if (!(data instanceof DeviceList)) return;
        DeviceList device = (DeviceList) data;

        // An empty or null name falls back to vendor and model, e.g. vendor "A" with a null model
        // gives "A".
        String title = notEmpty(device.name) ? device.name : join(" ", device.vendor, device.model);
        if (name != null)
            name.setText(title);
        if (description != null)
            description.setText(join(", ", join(" ", device.vendor, device.model), device.version));
        if (current != null)
            current.setVisibility(isActive() ? View.VISIBLE : View.GONE);
        // Painting here keeps a recycled row that already holds focus from showing unfocused
        // colors.
        show(itemView.hasFocus());
    }

    protected static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Joins only non-empty parts, with the separator between kept ones, so join(" ", "X", null,
     * "Y") gives "X Y" and all-empty input gives an empty string.
     */
    protected static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!notEmpty(p)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(p);
        }
        return sb.toString();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        show(hasFocus);
    }

    protected void show(boolean hasFocus) {
        if (bg != null)
            bg.setBackgroundColor(itemView.getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
        int color = itemView.getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color);
        if (name != null) name.setTextColor(color);
        if (description != null) description.setTextColor(color);
    }
}
