/*
 * Shows the account's devices, lets the user delete one with a click, and sets the activity result
 * from what was deleted. The device list is fetched asynchronously through DeviceList.list, so the
 * adapter is built only once that callback arrives. After building it, a posted runnable moves
 * focus to the active device. The "settings" extra changes both the metrics page name and the
 * result sent when the current device is removed. For list layouts, a scroll listener shows or
 * hides the up and down fade views as the content moves.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.holders.DeviceHolder;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class DeviceActivity extends EventsActivity {
    /**
     * Null until loadData receives a non-empty list; selectActiveDevice is only posted after it
     * has been assigned.
     */
    private ApiViewAdapter<?> mApiViewAdapter;

    private RecyclerView mDeviceView;
    /**
     * Running sum of every vertical scroll delta, used as the distance from the top; zero means
     * the list is at its top, which hides fide_up.
     */
    protected int scrollY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        if(getIntent().getBooleanExtra("settings", false)) {
            Metrics.pageIndex("device_manager");
        }else{
            Metrics.pageIndex("device");
        }

        findViewById(R.id.btnExit).setOnClickListener(view -> finish());

        mDeviceView = findViewById(R.id.deviceView);
        // A Grid gets two columns and no scroll listener; only the list types get the fade
        // indicators.
        if(mDeviceView instanceof Grid){
            mDeviceView.setLayoutManager(new GridLayoutManager(this, 2));
        }else {
            if (mDeviceView instanceof ListHorizontal) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                mDeviceView.setLayoutManager(layoutManager);
            }
            if (mDeviceView instanceof ListVertical) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                mDeviceView.setLayoutManager(layoutManager);
            }
            mDeviceView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollY += dy;
                    if(findViewById(R.id.fide_up) !=null)
                    findViewById(R.id.fide_up).setVisibility((scrollY == 0) ? View.GONE : View.VISIBLE);

                    // fide_down stays visible while content remains below the viewport, e.g. range
                    // 1000, offset 600, extent 300 gives 900 < 1000, so it is shown.
                    int scRange = recyclerView.computeVerticalScrollRange();
                    int scOffset = recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent();
                    findViewById(R.id.fide_down).setVisibility((scOffset < scRange) ? View.VISIBLE : View.GONE);
                }
            });
        }

        this.setResult(ag.a24h.common.events.ActivityResult.exit_app.index());

        // With a registered device the screen reads as a cancelable manager, and the result
        // becomes 4 instead of exit_app.
        if (Device.device != null) {
            TextView view = findViewById(R.id.device_title);
            view.setText(getResources().getString(R.string.device_title));
            view = findViewById(R.id.device_description);
            view.setText(getResources().getString(R.string.device_description));
            view = findViewById(R.id.btnExit);
            view.setText(getResources().getString(R.string.device_cancel));
            this.setResult(4);
        } else {
            this.setResult(ag.a24h.common.events.ActivityResult.exit_app.index());
        }

        loadData();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key down opens the exit confirmation and consumes the event; every other key
        // goes to the default dispatch.
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                WinTools.exitConfirm();
                return true;
            }
            if (GlobalVar.isEnter(event)) {
                return super.dispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    private void loadData(){
        DeviceList.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] list) {
                // A null or empty list leaves the view without an adapter.
                if(list==null || list.length==0) return;

                long dev_id;
                // The item to highlight is the registered device, or the first listed device when
                // none is registered.
                if(Device.device==null)dev_id=(int)list[0].getId(); else  dev_id =Device.device.getId();

                mApiViewAdapter = new ApiViewAdapter<>(list, (view, object, type) -> {
                    // Only a click deletes; other focus events are ignored.
                    if(type== FocusType.click){
                        DeviceList device = (DeviceList) object;
                        device.delete(new DeviceList.loadDevice() {
                            @Override
                            public void onLoad(DeviceList deleted) {
                                Metrics.event("delete", 0L);
                                // The result depends on which device was removed, and the activity
                                // finishes after every successful delete.
                                if (Device.device == null){
                                    setResult(ActivityResult.start_app_device.index());
                                }else
                                if (Device.device.id.equals(device.id)) {
                                    // the current device was removed: forget its login
                                    GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                                    Toasty.info(getBaseContext(), getResources().getString(R.string.device_logout), 1).show();
                                    GlobalVar.GlobalVars().setPrefStr("phone24h", "");
                                    setResult(ActivityResult.start_app_device.index());
                                    if(getIntent().getBooleanExtra("settings", false)) {
                                        setResult(ActivityResult.exit_app.index());
                                    }
                                } else {
                                    setResult(ActivityResult.start_app_device.index());
                                }
                                finish();
                            }

                            @Override
                            public void onError(int error, Message msg) {
                                // On a delete error the message is shown and the activity stays
                                // open.
                                GlobalVar.GlobalVars().error(msg, 2);
                            }
                        });
                    }

                }, DeviceHolder.class, dev_id, true);
                mDeviceView.setAdapter(mApiViewAdapter);

                // select the active device once the list has been laid out
                final Handler handler = new Handler();
                long d = dev_id;
                // The 10 ms delay gives the RecyclerView time to bind rows before the holder
                // lookup.
                handler.postDelayed(() -> selectActiveDevice(d), 10);
            }
            @Override
            public void onError(int error, Message msg) {
                GlobalVar.GlobalVars().error(msg, 2);
            }
        });
    }

    /**
     * Finds the bound holder by item id and focuses it. If the row is not bound yet, it scrolls to
     * the row's position and retries every 10 ms until a holder appears.
     */
    private void selectActiveDevice(long dev_id){
        JViewHolder holder = (JViewHolder) mDeviceView.findViewHolderForItemId(dev_id);
        if(holder ==null){
            // not yet bound: scroll to it and try again
            long posID = this.mApiViewAdapter.getPositionId(dev_id);
            mDeviceView.scrollToPosition((int) posID);
            final Handler handler = new Handler();
            handler.postDelayed(() -> selectActiveDevice(dev_id), 10);
        }else {
            holder.itemView.requestFocus();
        }
    }
}
