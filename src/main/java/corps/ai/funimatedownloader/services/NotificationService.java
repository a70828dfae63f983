/*
 * Watches the clipboard for copied links and turns them into downloads. When copied text contains
 * a fixed site name, the clip listener runs a ListeningExtractTask on it. fetchListener then picks
 * the preferred format from the result. With auto-download on, the item goes straight to
 * DownloadService; otherwise a notification carries the same bundle. On Android O and later the
 * service runs in the foreground with a notification that offers open and stop actions.
 * onStartCommand registers the clipboard listener, and onDestroy removes it.
 */
package corps.ai.funimatedownloader.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.receivers.BroadCast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.common.StorageConfig;
import app.common.VideoNotifier;
import app.extractor.ListeningExtractTask;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.model.MediaInfo;

import java.util.List;

public class NotificationService extends Service {


    /**
     * Shows the video notification when auto-download is off, and supplies request codes for
     * PendingIntents.
     */
    public VideoNotifier notificationHelper;
    /**
     * Gives the auto-download setting and saveItem, which decides whether an item is queued at
     * all.
     */
    public PrefsStore settings;

    @Override
    public void onCreate() {

        super.onCreate();
        settings = new PrefsStore(this);
        // Only fetched here; the listener is attached in onStartCommand, which runs after
        // onCreate.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        notificationHelper = new VideoNotifier(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // PendingIntent identity ignores extras, so the delete and stop intents, which both go
            // to BroadCast, are kept apart by their different request codes.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, notificationHelper.nextNotificationId(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent deleteIntent = new Intent(this, BroadCast.class);
            deleteIntent.putExtra("HIDE_SERVICE_NOTIFICATION", "HIDE_SERVICE_NOTIFICATION");
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent stopIntent = new Intent(this, BroadCast.class);
            stopIntent.putExtra("STOP_OREO_FOREGROUND_SERVICE", "STOP_OREO_FOREGROUND_SERVICE");
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, notificationHelper.nextNotificationId(), stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Action.Builder stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_stop_24dp, getResources().getString(R.string.stop), stopPendingIntent);
            NotificationCompat.Action.Builder openAction = new NotificationCompat.Action.Builder(R.drawable.ic_open_in_new_24dp, getResources().getString(R.string.open), mPendingIntent);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "OreoForegroundNotification");
            builder.setSmallIcon(R.drawable.ic_stat_name);

            builder.setContentTitle(getResources().getString(R.string.active));
            builder.setContentText(getString(R.string.tap_to_hide));
            builder.addAction(openAction.build());
            builder.addAction(stopAction.build());
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setColor(Funimate.appContext.getResources().getColor(R.color.colorPrimary, getTheme()));
            // Tapping the body sends the hide broadcast; only the Open action starts MainActivity.
            builder.setContentIntent(deletePendingIntent);

            // Fixed id 911 ties this notification to the foreground state.
            startForeground(911,builder.build());
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }


    public final ListeningExtractTask.ResultListener fetchListener = new ListeningExtractTask.ResultListener() {
        @Override
        public void onSuccess2(List<MediaInfo> formats) {

            // One item is chosen from the returned formats; both branches below act only on that
            // item.
            MediaInfo videoItem=MediaUtils.selectPreferredQuality(formats);

            // Auto-download starts DownloadService at once; otherwise the user is shown a
            // notification with the app logo, holding the same bundle.
            if (settings.isAutoDownload()){
                enquee(videoItem);
            }else{
                final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                enqueue(bm, videoItem);
            }

        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(NotificationService.this,getString(R.string.failed_to_process),Toast.LENGTH_SHORT).show();
        }
    };
    public ClipboardManager clipboardManager;
    public final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        public void onPrimaryClipChanged() {
            final ClipData primaryClip = clipboardManager.getPrimaryClip();
            String url;
            try {
                // A null clip or an item with no text throws here; the error is logged and the
                // change is ignored.
                final ClipData.Item item = primaryClip.getItemAt(0);
                url = item.getText().toString().trim();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.getMessage());
                return;
            }
                if (clipboardManager.hasPrimaryClip() && clipboardManager.hasText()) {
                    // The check uses the manager's current text, while the URL passed on is the
                    // trimmed text of item 0.
                    if(clipboardManager.getText().toString().contains("funimate.com") ){

                        try{
                            // One task is created lazily and reused. If execute throws, the catch
                            // builds a fresh task with the same listener and runs the URL again,
                            // with no further guard.
                            if (urlFetchTask==null){
                                urlFetchTask = new ListeningExtractTask();
                                urlFetchTask.listener = fetchListener;
                            }



                            urlFetchTask.execute(new String[]{url});
                        }catch (Exception e){
                            urlFetchTask=null;
                            urlFetchTask = new ListeningExtractTask();
                            urlFetchTask.listener = fetchListener;
                            urlFetchTask.execute(new String[]{url});
                        }

                    }
                }
        }
    };

    /**
     * The second put to YOUTUBE_DOWNLOAD_URL replaces the first, so the key ends up holding the
     * file name: a post id "abc" gives "abc.mp4". MEDIA gets the URL plus "|", which
     * DownloadService splits on.
     */
    private void enquee(MediaInfo item) {
        Bundle bundle = new Bundle();
        String videoUrl = item.mediaLink;
        bundle.putString("YOUTUBE_DOWNLOAD_URL", videoUrl);
        String filename1 = MediaUtils.extractPostId(item.pageUrl);
        String filename = filename1 + ".mp4";
        bundle.putString("YOUTUBE_DOWNLOAD_URL", filename);
        bundle.putString("MEDIA", videoUrl + "|");
        item.fileName = filename;
        // A download is started only when saveItem returns true.
        if (settings.saveItem(item)) {
            final Intent downloadIntent = new Intent(NotificationService.this, DownloadService.class);
            downloadIntent.putExtra("DOWNLOAD_SERVICE_BUNDLE", bundle);
            startService(downloadIntent);
        }
    }

    /**
     * Builds the same bundle as enquee, but hands it to a notification instead of starting
     * DownloadService.
     */
    private void enqueue(Bitmap bm, MediaInfo item) {
        Bundle bundle = new Bundle();
        String videoUrl = item.mediaLink;
        bundle.putString("YOUTUBE_DOWNLOAD_URL", videoUrl);
        String filename1 = MediaUtils.extractPostId(item.pageUrl);
        String filename = filename1 + ".mp4";
        bundle.putString("YOUTUBE_DOWNLOAD_URL", filename);
        bundle.putString("MEDIA", videoUrl + "|");
        item.fileName = filename;
        if (settings.saveItem(item)) {
            notificationHelper.showVideoNotification(bm, item, bundle);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        // The restart broadcast is sent only when StorageConfig.isEnabled is set.
        if(StorageConfig.isEnabled) {
            sendBroadcast(new Intent("ac.in.ActivityRecognition.RestartSensor"));
        }
    }

    public ListeningExtractTask urlFetchTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        super.onStartCommand(intent, flags, startId);

        // Removing the listener before adding it keeps repeated start commands from registering it
        // twice.
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }

        // The system will not recreate this service on its own after a kill.
        return Service.START_NOT_STICKY;
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }
}
