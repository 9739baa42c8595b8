/*
 * A menu over playback with buttons to continue, open settings, go to the main page, take a
 * screenshot, switch audio or subtitle language and, on a first start, exit. Most buttons record a
 * metric, post a bus action and dismiss. The language buttons dismiss and then open a
 * LanguageFragment on the same host. The screenshot path checks storage permission and picks a
 * frame time from progress. It then downloads that frame, rescales it and opens it in an image
 * viewer through a FileProvider URI.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.DownloadImageFromURL;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MoreDialog extends EventDialog {
    private static final String TAG = MoreDialog.class.getSimpleName();
    private final Activity hostActivity;
    /**
     * The playback position as a millisecond timestamp, set through setProgress before a
     * screenshot is taken.
     */
    protected long progress;

    public MoreDialog(final EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
        Log.i(TAG, "Create");
        // The handler must itself be an Activity, or this cast throws.
        hostActivity = (Activity) activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_more_dialog );
        Metrics.pageIndex("more_dialog");
        Window win= this.getWindow();
        if (win != null) {
            win.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            win.setBackgroundDrawableResource(R.color.transparent);
        }
        findViewById(R.id.main).setVisibility(View.VISIBLE);

        findViewById(R.id.continue_button).setOnClickListener(v -> { Metrics.event("continue_play", 0); dismiss(); });

        findViewById(R.id.settings_button).setOnClickListener(v -> {
            Metrics.event("settings", 0);
            GlobalVar.GlobalVars().action("showSettings",0); dismiss();
        });

        findViewById(R.id.screen_button).setOnClickListener(v -> { Metrics.event("screen", 0); screen(); });

        findViewById(R.id.all_button).setOnClickListener(v -> {
            Metrics.event("main_page", 0);
            GlobalVar.GlobalVars().action("showMain",0); dismiss();
        });

        hostActivity.getIntent().getBooleanExtra("FirstStart",false);
        // The exit button exists only when the host intent carries FirstStart; otherwise it is
        // hidden.
        if (hostActivity.getIntent().getBooleanExtra("FirstStart",false)) {
            findViewById(R.id.exit_button).setOnClickListener(v -> {
                Metrics.event("exit_app", 0);
                // The result code is set before finishing, and finish is delayed 100 ms so the
                // dismissal runs first.
                hostActivity.setResult(ActivityResult.exit_app.index());
                dismiss();
                new Handler().postDelayed(hostActivity::finish, 100);
            });
        }
        else {
            findViewById(R.id.exit_button).setVisibility(View.GONE);
        }

        // The language buttons appear only when there is a real choice, that is, more than one
        // track.
        if (PlaybackOptions.getAudioTracks().size() > 1) {
            findViewById(R.id.audio_button).setVisibility(View.VISIBLE);
            findViewById(R.id.audio_button).setOnClickListener(v -> {
                Metrics.event("audio", 0);
                dismiss();
                new LanguageFragment((EventsActivity) hostActivity).show();
            });
        }
        else {
            findViewById(R.id.audio_button).setVisibility(View.GONE);
        }

        if (PlaybackOptions.getSubtitleTracks().size() > 1) {
            findViewById(R.id.subtitle_button).setVisibility(View.VISIBLE);
            findViewById(R.id.subtitle_button).setOnClickListener(v -> {
                Metrics.event("subtitle", 0);
                dismiss();
                new LanguageFragment((EventsActivity) hostActivity).showSubtitle();
            });
        }
        else {
            findViewById(R.id.subtitle_button).setVisibility(View.GONE);
        }
        // Fail-over mode overrides the visibility chosen above, hiding the audio, settings and
        // main-page buttons; the subtitle button keeps its state.
        if (FailOver.isFailOver) {
            findViewById(R.id.audio_button).setVisibility(View.GONE);
            findViewById(R.id.settings_button).setVisibility(View.GONE);
            findViewById(R.id.all_button).setVisibility(View.GONE);
        }
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onEvent(String event, final long value, Intent data) {
        super.onEvent(event, value, data);

        // The "screen_start" bus event runs the same screenshot path as the button.
        if ("screen_start".equals(event)) {
            Log.i(TAG, "action: " + event);
            screen();
        }
    }

    private boolean checkAndRequestPermissions() {
        final int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.i(TAG, "checkAndRequestPermissions: " + result + " PERMISSION_GRANTED: " + PackageManager.PERMISSION_GRANTED);

        // Only write access to external storage decides the result. When it is missing, the
        // current activity requests permissions with request code 11111 and false is returned, so
        // the screenshot must be triggered again.
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        }

        // requestPermissions exists only from API 23; on older versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "start check permisionb ");
            Activity act = WinTools.CurrentActivity();
            if (act != null) act.requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INSTALL_PACKAGES},
                    11111);
        }
        return false;
    }

    protected void screen() {
        Log.i(TAG, "screen");
        // узнаем права доступа и разрешаем если еще не разрешили
        if (!checkAndRequestPermissions()) {
            Log.i(TAG, "screen no permission");
            return ;
        }

        findViewById(R.id.screen_button).requestFocus();
        Log.i(TAG, "progress: " + TimeFunc.fullDate().format(progress));
        Log.i(TAG, "accept: " + TimeFunc.fullDate().format(System.currentTimeMillis() - 30 * 1000.0f));
        long tick;
        // The frame time is progress clamped to no later than 30 seconds before now, converted to
        // seconds and rounded down to a multiple of 10. For example, 1000123456 ms becomes 1000123
        // s and then 1000120.
        if (progress > System.currentTimeMillis() - 30 * 1000L) {tick = System.currentTimeMillis() - 30 * 1000; } else { tick = progress; }
        Log.i(TAG, "progress: " + TimeFunc.fullDate().format(tick) + " time: " + tick);
        tick = tick / 1000;
        Log.i(TAG, "progress: " + TimeFunc.fullDate().format(tick*1000) + " time: " + tick);
        tick = (tick / 10) * 10;
        Log.i(TAG, "progress:" + TimeFunc.fullDate().format(tick*1000) + " time: " + tick);
        // Without a current stream there is no image base for the URL, so nothing is downloaded.
        if(Stream.current == null) return;

        String url;

        // If progress falls in a blackout, the configured placeholder screenshot is used instead
        // of the stream's frame.
        if (BlackOut.isBlackOutNow(progress)) {
            url = Configuration.getCatchupBlackoutMattressScreenshotUrl();
        } else {
            // The frame is addressed by the stream's img prefix followed by the aligned seconds,
            // for example "...1000120.jpg".
            url = Stream.current.img + tick + ".jpg";
        }
        Log.i(TAG, "screen: " + url);

        final DownloadImageFromURL download = new DownloadImageFromURL((filePath, isOk) -> {
            if (isOk) {
                try {
                    Log.i(TAG, "screen: " + filePath);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(filePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                    // The download is decoded, scaled to 1280×720 and written back over the same
                    // file as a full-quality JPEG; if writing fails, no viewer is opened.
                    Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, 1280, 720, true);
                    try (FileOutputStream out = new FileOutputStream(filePath)) {
                        bmp2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The authority is the package name plus ".fileProvider" and must match a
                    // declared provider; otherwise getUriForFile throws, which ends in the
                    // RuntimeException catch.
                    Uri apkURI = FileProvider.getUriForFile(WinTools.getContext(), WinTools.getContext().getApplicationContext().getPackageName() + ".fileProvider", file);
                    Log.i(TAG, "apkURI:" +apkURI.toString());
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setDataAndType(apkURI,"image/jpeg");
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than an Activity; the grant flags let the viewer open the
                    // content URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    int uid = Binder.getCallingUid();
                    final String callingPackage = WinTools.getContext().getPackageManager().getNameForUid(uid);
                    Log.i(TAG, "callingPackage:" +callingPackage);
                    GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(callingPackage, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    GlobalVar.GlobalVars().app().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    ignored.printStackTrace();
                } catch (RuntimeException ignored) {
                    ignored.printStackTrace();
                }
            }
            else {
                // A failed download shows the localized screenshot error through GlobalVar instead
                // of opening anything.
                GlobalVar.GlobalVars().error(new Message(new Message.Error(this.getContext().getString(R.string.more_dialog_screen_error))),4);
            }
        });
        // The name is "/", the channel name (empty if none), "_" and the formatted frame time,
        // with spaces and colons turned into underscores. Channel "News 1" yields "/News_1_..."
        // this way.
        download.setFileName(("/"+(Channel.current==null?"": Channel.current.name)+"_" +TimeFunc.fullDate().format(tick*1000)+ ".jpg").replaceAll(" ", "_").replaceAll(":", "_"));
        download.execute(url);
    }

    @Override
    public void dismiss() {
        // Posted before the base dismiss, so listeners hear about every close, including those
        // from the button handlers.
        GlobalVar.GlobalVars().action("more_dialog_hide",0, null);
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
