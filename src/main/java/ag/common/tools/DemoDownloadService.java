/*
 * Service that runs ExoPlayer downloads, using the DownloadManager and notification helper from
 * ExoUtil. While downloads run, it shows a progress notification under foreground id 1. When a
 * download completes or fails, a listener posts its own notification with the request data,
 * decoded as UTF-8, as text.
 */
package ag.common.tools;

import ag.a24h.R;

import android.app.Notification;
import android.content.Context;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class DemoDownloadService extends DownloadService {

    private static final String CHANNEL_ID = "download_exo_channel";
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    public DemoDownloadService() {
        // The arguments are the foreground notification id, the default update interval, the
        // channel id and the channel name resource. 0 gives the channel no description resource.
        super(
            FOREGROUND_NOTIFICATION_ID,
            DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
            CHANNEL_ID,
            R.string.exo_download_notification_channel_name,
            0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = ExoUtil.getDownloadManager(this);
        DownloadNotificationHelper downloadNotificationHelper =
                ExoUtil.getDownloadNotificationHelper(/* context= */ this);
        // Listener ids start one above the foreground id, so terminal notifications never replace
        // the progress notification.
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
        return downloadManager;
    }

    @Override
    protected Scheduler getScheduler() {
        // A JobScheduler-backed scheduler from API 21. On older versions null means no job
        // restarts the service when download requirements become met.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // Lists all current downloads and any unmet requirements, with no tap intent and no
        // message.
        return ExoUtil.getDownloadNotificationHelper(/* context= */ this)
                .buildProgressNotification(
                        this,
                        R.drawable.ic_download,
                /* contentIntent= */ null,
                /* message= */ null,
                        downloads,
                        notMetRequirements);
    }

    /**
     * Turns terminal download states into standalone notifications. It holds the application
     * context rather than the service.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        private int nextNotificationId;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
            Notification notification;
            // Only completed and failed states post a notification; any other state change returns
            // without one.
            if (download.state == Download.STATE_COMPLETED) {
                notification = notificationHelper.buildDownloadCompletedNotification(context, R.drawable.ic_download_done, null, Util.fromUtf8Bytes(download.request.data));
            } else if (download.state == Download.STATE_FAILED) {
                notification = notificationHelper.buildDownloadFailedNotification(context, R.drawable.ic_download_done, null, Util.fromUtf8Bytes(download.request.data));
            } else {
                return;
            }
            // The incremented id gives each finished download its own notification instead of
            // replacing the previous one.
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }

    }

}
