/*
 * Broadcast receiver that handles boot and connectivity broadcasts and the actions fired from the
 * app's notifications. On boot or a connectivity change it starts NotificationService in the
 * foreground if background running is on and the service is not already running. Below Android 9,
 * a custom restart action does the same. Boot also clears the stored notification URL and the
 * external cache. It then checks a series of string extras to stop the service, open channel
 * settings, reopen MainActivity, forward downloads to DownloadService, or view, share or set a
 * downloaded file. Most branches then cancel the notification that fired them.
 */
package corps.ai.funimatedownloader.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.services.DownloadService;
import corps.ai.funimatedownloader.services.NotificationService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.common.StorageConfig;
import app.common.VideoNotifier;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.model.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BroadCast extends BroadcastReceiver {

    /**
     * Rebuilt from the receiving context on each broadcast.
     */
    public PrefsStore settings;
    private List<File> arrListNotification = new ArrayList<>();
    private File folderNotificationFile = new File(Environment.getExternalStorageDirectory() + "/WhatsAppStatusSaver/");
    private File folderInstagramNotificationFile = new File(Environment.getExternalStorageDirectory() + "/StatusSaverInstagram/");

    @Override
    public void onReceive(final Context context, Intent intent) {

       DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        settings = new PrefsStore(context);
        // Both version branches do the same work and differ only in which actions trigger it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) || ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    // Boot clears the stored TikTok notification URL and recursively deletes the
                    // app's external cache directory before the service check.
                    settings.clearTikTokNotificationUrl();
                    MediaUtils.deleteRecursive(context.getExternalCacheDir());
                }
                if (!MediaUtils.isServiceRunning(context, NotificationService.class)) {
                    // runInBackground is the static copy Funimate.onCreate loads from preferences.
                    // The Application's onCreate runs before any receiver in the same process, so
                    // the saved value is already in place here.
                    if (StorageConfig.runInBackground) {
                        Intent startServiceIntent = new Intent(context, NotificationService.class);
                        ContextCompat.startForegroundService(context, startServiceIntent);
                    }
                }
            }
        } else {
            if (
                    Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                            "ac.in.ActivityRecognition.RestartSensor".equals(intent.getAction()) ||
                            ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
            ) {
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    settings.clearTikTokNotificationUrl();
                    MediaUtils.deleteRecursive(context.getExternalCacheDir());
                }
                if (!MediaUtils.isServiceRunning(context, NotificationService.class)) {
                    if (StorageConfig.runInBackground) {
                        Intent startServiceIntent = new Intent(context, NotificationService.class);
                        ContextCompat.startForegroundService(context, startServiceIntent);
                    }
                }
            }
        }

        // Wraps the NotificationManager that the branches below use to cancel the notification
        // that fired them.
        VideoNotifier notificationManager = new VideoNotifier(context);

        // Each action is matched by comparing an extra's value with its own key, so a sender must
        // put the key name as the value. A missing extra reads as null, and its branch is skipped.
        if ("STOP_OREO_FOREGROUND_SERVICE".equals(intent.getStringExtra("STOP_OREO_FOREGROUND_SERVICE"))) {
            Intent i = new Intent(context, NotificationService.class);
            context.stopService(i);
            return;
        }

        if ("HIDE_SERVICE_NOTIFICATION".equals(intent.getStringExtra("HIDE_SERVICE_NOTIFICATION"))) {
            // Opens the settings page of the service channel Funimate registers, so the user can
            // hide that notification. NEW_TASK is required because a receiver has no activity
            // task.
            Intent intent1 = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent1.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent1.putExtra(Settings.EXTRA_CHANNEL_ID, "OreoForegroundNotification");
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                context.startActivity(intent1);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("Error in Broadcast, Reason:" + e.toString());
            }
            Toast.makeText(context, R.string.hide_service_notification, Toast.LENGTH_LONG).show();
            return;
        }
        if ("FACEBOOK_SELECTION_INTENT".equals(intent.getStringExtra("FACEBOOK_SELECTION_INTENT"))) {
            // A missing NOTIFICATION_ID reads as 0, so notification 0 is the one cancelled.
            final int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);

            String url  = intent.getStringExtra("FACEBOOK_PAGE_URL");
            // commit writes synchronously and returns true only on success, so MainActivity starts
            // only after the URL is stored. If the write fails, the activity is not opened but the
            // notification is still cancelled.
            if (settings.editor.putString("TIKTOK_NOTIFICATION_URL", url).commit()){
                Intent createStatusSaverintent = new Intent(context, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of
                // stacking a new one.
                createStatusSaverintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    context.startActivity(createStatusSaverintent);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("Error in Broadcast, Reason:" + e.toString());
                }
            }
            notificationManager.getNotificationManager().cancel(notificationId);
            MediaUtils.sendCloseSystemDialogs(context);
            return;
        }

        if ("FACEBOOK_DOWNLOAD_INTENT".equals(intent.getStringExtra("FACEBOOK_DOWNLOAD_INTENT"))) {

            int id = intent.getIntExtra("NOTIFICATION_ID", 0);
            notificationManager.getNotificationManager().cancel(id);
            MediaUtils.sendCloseSystemDialogs(context);
            // The incoming intent, with all its extras, is retargeted to DownloadService rather
            // than copied.
            intent.setClass(context, DownloadService.class);
            context.startService(intent);
            return;
        }

        if ("TIKTOK_AUTO_DOWNLOAD_INTENT".equals(intent.getStringExtra("TIKTOK_AUTO_DOWNLOAD_INTENT"))) {

            int id = intent.getIntExtra("NOTIFICATION_ID", 0);
            // Turns on auto-download in both the in-memory flag and the stored preference, then
            // forwards the intent the same way as the branch above.
            StorageConfig.autoDownload = true;
            settings.editor.putBoolean("AUTO_DOWNLOAD", true).apply();
            notificationManager.getNotificationManager().cancel(id);
            MediaUtils.sendCloseSystemDialogs(context);
            intent.setClass(context, DownloadService.class);
            context.startService(intent);
            return;
        }

        if ("FACEBOOK_DOWNLOAD_COMPLETE".equals(intent.getStringExtra("FACEBOOK_DOWNLOAD_COMPLETE"))) {
            final int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
            String filePath = intent.getStringExtra("FACEBOOK_DOWNLOAD_FILE_PATH");
            DownloadItem media = MediaUtils.buildMediaItem(new File(filePath));
            // The viewer intent is limited to this app's package, so the downloaded file opens
            // inside the app.
            Intent createStatusSaverintent = new Intent(Intent.ACTION_VIEW);
            String fileExtension = MediaUtils.getFileExtension(new File(filePath));
            // substring(1) drops the first character of getFileExtension's result, because
            // MimeTypeMap takes an extension with no leading dot. An empty result would make
            // substring throw.
            String extension = fileExtension.substring(1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            createStatusSaverintent.setPackage(context.getPackageName());
            createStatusSaverintent.setDataAndType(media.uri, mimeType);
            createStatusSaverintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            createStatusSaverintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            try {
                context.startActivity(createStatusSaverintent);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("Error in Broadcast, Reason:" + e.toString());
            }
            notificationManager.getNotificationManager().cancel(notificationId);
            MediaUtils.sendCloseSystemDialogs(context);
            return;
        }


        //share intent
        if ("SHARE_INTENT".equals(intent.getStringExtra("SHARE_INTENT"))) {
            String filePath = intent.getStringExtra("MEDIA_PATH");
            String fileExtension = MediaUtils.getFileExtension(new File(filePath));
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.substring(1));
            shareMedia(context, filePath, mimeType);
            int id = intent.getIntExtra("NOTIFICATION_ID", 0);
            notificationManager.getNotificationManager().cancel(id);
            MediaUtils.sendCloseSystemDialogs(context);
        }
        //share intent
        if ("FACEBOOK_DOWNLOAD_SHARE".equals(intent.getStringExtra("FACEBOOK_DOWNLOAD_SHARE"))) {
            final int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
            String filePath = intent.getStringExtra("FACEBOOK_DOWNLOAD_FILE_PATH");
            File mediaFile = new File(filePath);
            String fileExtension = MediaUtils.getFileExtension(mediaFile);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.substring(1));
            shareMedia(context, filePath, mimeType);
            notificationManager.getNotificationManager().cancel(notificationId);
            MediaUtils.sendCloseSystemDialogs(context);
            return;
        }

        //set as intent
        if ("SET_AS_INTENT".equals(intent.getStringExtra("SET_AS_INTENT"))) {

            String filePath = intent.getStringExtra("MEDIA_PATH");

            Intent callSetAsApps = new Intent(Intent.ACTION_ATTACH_DATA);
            callSetAsApps.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callSetAsApps.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            callSetAsApps.putExtra("jpg", "image/*");

            Intent chooser = Intent.createChooser(callSetAsApps, context.getResources().getString(R.string.set_as));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            context.startActivity(chooser);

            int id = intent.getIntExtra("NOTIFICATION_ID", 0);
            notificationManager.getNotificationManager().cancel(id);
            MediaUtils.sendCloseSystemDialogs(context);
        }

    }

    public final void shareMedia(Context context, String filePath, String fileMimeType) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        String shareMessage = context.getString(R.string.share_text);
        String storeLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.putExtra(Intent.EXTRA_TEXT, shareMessage + " \n " + storeLink);
        Uri uri = Uri.fromFile(new File(filePath));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType(fileMimeType == null ? "video/*" : fileMimeType);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The chooser uses the video wording unless MediaUtils reports the file as an image.
        Intent chooser = Intent.createChooser(share, context.getString(MediaUtils.isNotImageFile(new File(filePath)) ? R.string.share_video_via : R.string.share_image_via));
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Error in Broadcast, Reason:" + e.toString());
        }
    }
}
