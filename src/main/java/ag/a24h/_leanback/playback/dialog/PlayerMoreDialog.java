/*
 * Builds the playback "more" menu as a SelectDialog and carries out the chosen item: exit the app,
 * continue, go back to the main screen, open settings, or save and open a screenshot of the
 * stream. initData fills values with Name items from one of three string arrays, picked by screen
 * state and fail-over state. select and focus match items by their shown text against string
 * resources, so the item ids play no part. Analytics events are sent only while Metrics reports
 * the current page as "playback_exit". The screenshot path needs setProgress to have been called
 * with an epoch-millisecond position; it builds an image URL from Stream.current, downloads the
 * image, rescales it and hands it to a viewer activity.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.SelectDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.DownloadImageFromURL;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayerMoreDialog extends SelectDialog {

    private static final String TAG = "PlayerMoreDialog";
    /**
     * Static, so it is shared by every instance. When false, the exit and channels items only
     * dismiss, and the settings item does nothing at all.
     */
    public static boolean startHome = true;
    /**
     * Playback position in epoch milliseconds, set through setProgress. screen() derives the
     * screenshot time from it, and the blackout check uses it unchanged.
     */
    protected long progress;

    public PlayerMoreDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void initData(){

        // The full-screen playback list is the default. The two checks below override it, and the
        // fail-over list wins over the windowed list.
        String[] moreAction = getContext().getResources().getStringArray(R.array.play_more_action);

        // Cleared first, so a repeated call rebuilds the list instead of appending to it.
        values.clear();

        if (!ScreenState.isFullScreen()) {
            moreAction = getContext().getResources().getStringArray(R.array.more_action);
        }

        if(FailOver.isFailOver){
            moreAction = getContext().getResources().getStringArray(R.array.fail_over_action);
        }

        for (String line : moreAction) {
            // The screenshot entry is dropped when Vendor.isSberValue() is true.
            if(line.equals(getContext().getString(R.string.more_dialog_screen)) && Vendor.isSberValue()){
                continue;
            }
            // Ids follow the kept position, so a skipped entry leaves no gap (0, 1, 2, ...).
            values.add(new Name(values.size(), line));
        }
        // The adapter and height are updated only once the list exists. The height is 60 scaled
        // units per item, so 4 items give scaleVal(240).
        if (valueList != null) {
            ((DataObjectAdapter) valueList.getAdapter()).setData(values.toArray(new Name[]{}));
            ViewGroup.LayoutParams p = findViewById(R.id.valueList).getLayoutParams();
            p.height = GlobalVar.scaleVal(values.size() * 60);
        }
    }

    @Override
    protected void select(Name item) {
        if (item != null) {
            Log.i(TAG, "select:" + item.getId());
            // Each branch compares the item text with a string resource, so it works only if the
            // arrays use exactly these strings.
            if (item.name.equals(activity.getActivity().getString(R.string.more_dialog_exit))) {
                if("playback_exit".equals(Metrics.getCurrentPage())){
                    Metrics.event("click_exit_application");
                }
                Log.i(TAG, "select:finish");
                dismiss();
                // exitApp runs 1.5 s after the dialog is dismissed.
                if (startHome)
                    new Handler().postDelayed(WinTools::exitApp, 1500);
            } else if (item.name.equals(activity.getActivity().getString(R.string.more_dialog_continue))) {
                if("playback_exit".equals(Metrics.getCurrentPage())){
                    Metrics.event("click_continue");
                }
                Log.i(TAG, "select:cancel");
                cancel();
            } else if (item.name.equals(activity.getActivity().getString(R.string.more_dialog_channels))) {
                Log.i(TAG, "select:more_dialog_channels");
                if("playback_exit".equals(Metrics.getCurrentPage())){
                    Metrics.event("click_home");
                }
                // Clears the deep-link use flag before returning to the main screen.
                DeepLinkManger.setIsUse(false);
                dismiss();
                if (startHome) {
                    // start_main is fired first and hide_playback 100 ms later, so the main screen
                    // is requested before playback is hidden.
                    action("start_main", 0);
                    new Handler().postDelayed(() -> action("hide_playback", 0), 100);
                }
            } else if (item.name.equals(activity.getActivity().getString(R.string.more_dialog_settings))) {
                Log.i(TAG, "select:more_dialog_settings");
                if("playback_exit".equals(Metrics.getCurrentPage())){
                    Metrics.event("click_settings");
                }
                // When startHome is true, the dialog is dismissed and settings open 600 ms later.
                if (startHome) {
                    dismiss();
                    new Handler().postDelayed(() -> action("showSettings", 0), 600);
                }
            } else if (item.name.equals(activity.getActivity().getString(R.string.more_dialog_screen))) {
                screen();
            }
        }
    }

    @Override
    protected void focus(DataObject item) {
        // Base focus handling runs first. The rest only sends focus analytics while on the
        // playback_exit page.
        super.focus(item);
        if (item instanceof Name) {
            Name data = (Name) item;
            if("playback_exit".equals(Metrics.getCurrentPage())){
                Log.i(TAG, "select:" + data.getId());
                if (data.name.equals(activity.getActivity().getString(R.string.more_dialog_exit))) {
                    Metrics.event("focus_exit_application");
                }else if (data.name.equals(activity.getActivity().getString(R.string.more_dialog_continue))) {
                    Metrics.event("focus_continue");
                } else if (data.name.equals(activity.getActivity().getString(R.string.more_dialog_channels))) {
                    Metrics.event("focus_home");
                } else if (data.name.equals(activity.getActivity().getString(R.string.more_dialog_settings))) {
                    Metrics.event("focus_settings");
                } else if (data.name.equals(activity.getActivity().getString(R.string.more_dialog_screen))) {
                    Metrics.event("focus_screenshort");
                }
            }
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise, on API 23 and
     * above, it asks the current activity with request code 11111 and still returns false, so the
     * caller stops.
     */
    private boolean checkAndRequestPermissions() {
        int storage = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.i(TAG,"checkAndRequestPermissions: "+storage+" PERMISSION_GRANTED: "+PackageManager.PERMISSION_GRANTED);
        if (storage != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                Log.i(TAG, "start check permission");
                Activity a = WinTools.CurrentActivity();
                if(a != null) {
                    a.requestPermissions(
                            new String[]{
                                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.INSTALL_PACKAGES
                            }, 11111
                    );
                }
            }
            return false;
        }
        return true;
    }
    protected void screen(){
        Log.i(TAG, "screen");
        if(!checkAndRequestPermissions()){
            Log.i(TAG, "screen no permission");
            return;
        }
        // Focus returns to the menu list before the download starts.
        valueList.getVerticalGridView().requestFocus();
        Log.i(TAG, "progress: "+ TimeFunc.fullDate().format(progress));
        Log.i(TAG, "accept: "+ TimeFunc.fullDate().format(System.currentTimeMillis()-30000.0f));
        // The time is capped at 30 s before now, cut to whole seconds, then rounded down. For
        // example, a progress of 125678 ms gives 125 s, then 120, so the URL ends in "120.jpg".
        long time = progress;
        if (time > System.currentTimeMillis()-30000)
            time = System.currentTimeMillis()-30000;
        Log.i(TAG, "progress: "+ TimeFunc.fullDate().format(time)+" time: "+time);
        time = time / 1000;
        Log.i(TAG, "progress: "+ TimeFunc.fullDate().format(time*1000)+" time: "+time);
        // round down to a 10-second boundary
        time = time/10*10;
        Log.i(TAG, "progress:"+ TimeFunc.fullDate().format(time*1000)+" time: "+time);
        // Nothing is downloaded if there is no current stream or its img base URL is missing.
        if(Stream.current == null ) return;
        String img = Stream.current.img;
        if (img == null) return;
        // The blackout check uses the uncapped progress. During a blackout, the configured
        // blackout screenshot URL replaces the per-time image.
        if(BlackOut.isBlackOutNow(progress))
            img = Configuration.getCatchupBlackoutMattressScreenshotUrl();
        else
            img += time+".jpg";
        Log.i(TAG, "screen: "+img);
        // The callback receives the saved file path and whether the download succeeded. A failed
        // download shows the screenshot error message.
        DownloadImageFromURL obj = new DownloadImageFromURL((path, isLoad) -> {
            if(isLoad) {
                try {
                    Log.i(TAG, "screen: " + path);
                    Intent promptInstall = new Intent("android.intent.action.VIEW");
                    File file = new File(path);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    // The image is decoded as ARGB_8888 and scaled to exactly 1280x720, whatever
                    // the source aspect ratio. The file is then overwritten in place as JPEG at
                    // quality 100.
                    bitmap = Bitmap.createScaledBitmap(bitmap,1280,720,true);

                    try {
                        FileOutputStream out = new FileOutputStream(path);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If writing fails, the viewer is not launched and no message is shown.
                        return;
                    }

                    // The file is exposed through FileProvider with the authority
                    // "<package>.fileProvider", which must match the provider declared for the
                    // app.
                    Uri apkURI = FileProvider.getUriForFile(WinTools.getContext(), WinTools.getContext().getApplicationContext()
                            .getPackageName() + ".fileProvider", file);
                    Log.i(TAG, "apkURI:" + apkURI.toString());

                    promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    promptInstall.setDataAndType(apkURI, "image/jpeg");
                    // The read and write URI grants let the receiving viewer open the content URI.
                    // NEW_TASK is needed because the activity is started from the application
                    // context.
                    promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Read permission is also granted to the package name resolved from
                    // Binder.getCallingUid().
                    int uid = Binder.getCallingUid();
                    String callingPackage = WinTools.getContext().getPackageManager().getNameForUid(uid);
                    Log.i(TAG, "callingPackage:" + callingPackage);

                    GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(callingPackage,
                            apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    GlobalVar.GlobalVars().app().startActivity(promptInstall);

                } catch (ActivityNotFoundException e) {
                    // No activity handles image/jpeg. An alert shows the exception text, and
                    // either button records a back to playback_exit.
                    BaseDialog.alertError(
                            WinTools.getString(R.string.message_error_screenshort),
                            e.getLocalizedMessage(),
                            WinTools.getString(R.string.dialog_ok),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.back("playback_exit");
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.back("playback_exit");
                                }
                            }
                    ).show();
                    e.printStackTrace();
                } catch (RuntimeException e){
                    e.printStackTrace();
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(getContext().getString(R.string.more_dialog_screen_error))), 4L);
                }
            }else
                GlobalVar.GlobalVars().error(new Message(new Message.Error(getContext().getString(R.string.more_dialog_screen_error))), 4L);
        });
        // The file name has the form "/<channel name>_<formatted time>.jpg", with colons and
        // spaces turned into underscores. The channel part is empty when there is no current
        // channel.
        obj.setFileName(("/"+(Channel.current == null ? "" : Channel.current.name)+"_"+ TimeFunc.fullDate().format(time*1000)+".jpg").replace(":","_").replaceAll(" ","_"));
        obj.execute(img);
    }

    /**
     * Must be called before screen() so the screenshot refers to the current playback position.
     */
    public void setProgress(long progress) {
        this.progress = progress;
    }
}
