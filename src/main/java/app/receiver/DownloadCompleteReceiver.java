/*
 * Handles the download-complete broadcast when the finished id is one stored in PrefsStore and its
 * status is successful. It resolves the download's local file path and posts a big-picture
 * notification with open and share actions, plus set-as for non-mp4 files; every action broadcasts
 * to BroadCast. It then sends DOWNLOAD_BROADCAST_INTENT with the path and asks the media scanner
 * to index the file. The picture is a local thumbnail or decoded image when one is available.
 * Otherwise it is the stored thumbnail URL loaded through Glide, or the app logo if that load
 * fails.
 */
package app.receiver;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import app.common.VideoNotifier;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.model.MediaInfo;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.receivers.BroadCast;

import java.io.File;
import java.util.List;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * These fields are recreated from the incoming context on every onReceive and are not carried
     * between broadcasts.
     */
    public PrefsStore prefs;
    public VideoNotifier notifier;
    public DownloadManager downloadManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = new PrefsStore(context);
        notifier = new VideoNotifier(context);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // With no extra the id is -1, and nothing happens unless -1 is among the stored ids.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        List<Long> downloadIds = prefs.getDownloadIds();
        // Linear scan of the stored ids; each match runs the whole body, so an id stored twice
        // would notify twice.
        for (long downloadId : downloadIds) {
            if (id == downloadId) {
                int status = MediaUtils.getDownloadStatus(context, id);
                // Any status other than successful, such as failed or paused, ends the whole
                // onReceive call.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    return;
                }
                Context appContext = Funimate.appContext;
                DownloadManager dm = downloadManager;
                // The download's own local uri (a file uri for the public Downloads folder).
                Cursor downloadCursor = dm.query(new DownloadManager.Query().setFilterById(id));
                // Assumes the query returns a row for this id; the local uri column is parsed as
                // it is.
                downloadCursor.moveToFirst();
                Uri uri = Uri.parse(downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                downloadCursor.close();
                Log.d("", "URI = " + uri);
                String fileUri;
                if (uri != null && "content".equals(uri.getScheme())) {
                    Cursor cursor = appContext.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
                    cursor.moveToFirst();
                    fileUri = cursor.getString(0);
                    cursor.close();
                } else {
                    // A null uri makes getPath throw. The toast reports a storage failure and
                    // processing continues with an empty path.
                    try {
                        fileUri = uri.getPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(appContext, appContext.getString(R.string.failed_check_storage), Toast.LENGTH_SHORT).show();
                        fileUri = "";
                    }
                }

                // Rebuilds a file uri from the path so that the later steps (name lookup, extras,
                // thumbnail and scanner) use the same out.getPath() value.
                Uri out = Uri.fromFile(new File(fileUri));
                String ot = MediaUtils.getFileName(Funimate.appContext, out);
                // The type is decided by substring: any name containing mp4, such as clip.mp4, is
                // treated as video and anything else as a picture.
                boolean isMp4 = ot.contains("mp4");
                // This id is posted with the notification and carried as NOTIFICATION_ID in all
                // three action intents. Each PendingIntent gets a further nextNotificationId() as
                // its request code, so the three stay distinct under FLAG_UPDATE_CURRENT.
                int notificationID = notifier.nextNotificationId();
                Intent bintent = new Intent(context, BroadCast.class);
                bintent.putExtra("NOTIFICATION_ID", notificationID);
                bintent.putExtra("FACEBOOK_DOWNLOAD_COMPLETE", "FACEBOOK_DOWNLOAD_COMPLETE");
                bintent.putExtra("FACEBOOK_DOWNLOAD_FILE_PATH", out.getPath());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifier.nextNotificationId(), bintent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Label of the open action: play for mp4 and open otherwise.
                String filename = isMp4 ? context.getString(R.string.play) : context.getString(R.string.open);
                NotificationCompat.Action openAction = new NotificationCompat.Action.Builder(R.drawable.open_video, filename, pendingIntent).build();
                // Sound and vibration preferences both default to on when they were never set.
                boolean b3 = prefs.getPrefs().getBoolean("play_sound", true);
                boolean b4 = prefs.getPrefs().getBoolean("vibration", true);
                String soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                Intent bintent2 = new Intent(context, BroadCast.class);
                bintent2.putExtra("FACEBOOK_DOWNLOAD_SHARE", "FACEBOOK_DOWNLOAD_SHARE");
                bintent2.putExtra("NOTIFICATION_ID", notificationID);
                bintent2.putExtra("FACEBOOK_DOWNLOAD_FILE_PATH", out.getPath());
                PendingIntent pi = PendingIntent.getBroadcast(context, notifier.nextNotificationId(), bintent2, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action shareAction = new NotificationCompat.Action.Builder(R.drawable.ic_baseline_share_24, context.getString(R.string.share), pi).build();
                Intent bintent3 = new Intent(context, BroadCast.class);

                bintent3.putExtra("SET_AS_INTENT", "SET_AS_INTENT");
                bintent3.putExtra("NOTIFICATION_ID", notificationID);
                bintent3.putExtra("MEDIA_PATH", out.getPath());
                PendingIntent setAsIntent = PendingIntent.getBroadcast(context, notifier.nextNotificationId(), bintent3, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action setAsAction = new NotificationCompat.Action.Builder(R.drawable.ic_baseline_image_24, context.getString(R.string.set_as), setAsIntent).build();
                // Looks up stored metadata by file name. With no match, the title, caption and
                // thumbnail URL fall back to empty strings.
                MediaInfo fileInfo = prefs.findItem(ot);
                String caption;
                String thumbUrl;
                String title;
                if (fileInfo != null) {
                    caption = fileInfo.caption;
                    thumbUrl = fileInfo.thumbnailUrl;
                    title = fileInfo.title;
                } else {
                    thumbUrl = "";
                    title = "";
                    caption = "";
                }
                String savePath = out.getPath();
                Bitmap bmp = null;
                // Local preview first: a video frame thumbnail for mp4, or else the image file
                // decoded directly. Either can be null, which selects the Glide path below.
                if (isMp4)
                    bmp = MediaUtils.createVideoThumbnail(savePath);
                else
                    bmp = BitmapFactory.decodeFile(savePath);
                String message = isMp4 ? context.getString(R.string.facebook_video_downloaded) : context.getString(R.string.picture_downloaded);
                if (bmp != null) {
                    // On Android 8 and later the notification only appears if a channel with this
                    // id exists.
                    NotificationCompat.Builder nc = new NotificationCompat.Builder(context, "FacebookVideoDownload");
                    nc.setContentText(title);
                    nc.setContentTitle(message);
                    nc.setLights(Color.BLUE, 1, 1);
                    nc.addAction(openAction);
                    nc.addAction(shareAction);
                    nc.setColor(context.getResources().getColor(R.color.colorPrimary));
                    nc.setAutoCancel(true);
                    nc.setContentIntent(pendingIntent);
                    nc.setChannelId("FacebookVideoDownload");
                    nc.setSmallIcon(R.drawable.ic_stat_name);
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                    style.bigPicture(bmp);
                    // Passing null hides the large icon in the expanded view, so the picture is
                    // shown only once there.
                    style.bigLargeIcon(null);
                    nc.setLargeIcon(bmp);
                    nc.setStyle(style);
                    if (!isMp4) {
                        nc.addAction(setAsAction);
                    }
                    // caption is null here only when the stored MediaInfo has a null caption.
                    if (caption != null) nc.setSubText(caption);
                    // Vibration pattern: a 0 ms delay, then vibrate for 1000 ms.
                    if (b4) nc.setVibrate(new long[]{0, 1000});
                    if (b3) nc.setSound(Uri.parse(soundUri));
                    // Posting under notificationID means a later post with the same id replaces
                    // this one.
                    notifier.getNotificationManager().notify(notificationID, nc.build());
                } else {
                    // Without a local preview, the stored thumbnail URL is loaded through Glide.
                    // The notification is posted from a callback, which may run after onReceive
                    // has returned.
                    Glide.with(context).asBitmap().load(thumbUrl).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // Builds the same notification as the local branch, using the loaded
                            // thumbnail as the picture.
                            Bitmap bitmap = (Bitmap) resource;
                            Notification b;
                            NotificationCompat.Builder nc = new NotificationCompat.Builder(context, "FacebookVideoDownload");
                            nc.setContentText(title);
                            nc.setContentTitle(message);
                            nc.setLights(Color.BLUE, 1, 1);
                            nc.addAction(openAction);
                            nc.addAction(shareAction);
                            nc.setColor(context.getResources().getColor(R.color.colorPrimary));
                            nc.setAutoCancel(true);
                            nc.setContentIntent(pendingIntent);
                            nc.setChannelId("FacebookVideoDownload");
                            nc.setSmallIcon(R.drawable.ic_stat_name);
                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                            style.bigPicture(bitmap);
                            style.bigLargeIcon(null);
                            nc.setLargeIcon(bitmap);
                            nc.setStyle(style);
                            if (!isMp4) {
                                nc.addAction(setAsAction);
                            }
                            if (caption != null) nc.setSubText(caption);
                            if (b4) nc.setVibrate(new long[]{0, 1000});
                            if (b3) nc.setSound(Uri.parse(soundUri));
                            b = nc.build();
                            notifier.getNotificationManager().notify(notificationID, b);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // If the thumbnail cannot be loaded, the app logo becomes the picture
                            // instead.
                            Bitmap bitmap =
                                    BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
                            Notification b;
                            NotificationCompat.Builder nc = new NotificationCompat.Builder(context, "FacebookVideoDownload");
                            nc.setContentText(title);
                            nc.setContentTitle(message);
                            nc.setLights(Color.BLUE, 1, 1);
                            nc.addAction(openAction);
                            nc.addAction(shareAction);
                            nc.setColor(context.getResources().getColor(R.color.colorPrimary));
                            nc.setAutoCancel(true);
                            nc.setContentIntent(pendingIntent);
                            nc.setChannelId("FacebookVideoDownload");
                            nc.setSmallIcon(R.drawable.ic_stat_name);
                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                            style.bigPicture(bitmap);
                            style.bigLargeIcon(null);
                            nc.setLargeIcon(bitmap);
                            nc.setStyle(style);
                            if (!isMp4) {
                                nc.addAction(setAsAction);
                            }
                            if (caption != null) nc.setSubText(caption);
                            if (b4) nc.setVibrate(new long[]{0, 1000});
                            if (b3) nc.setSound(Uri.parse(soundUri));
                            b = nc.build();
                            notifier.getNotificationManager().notify(notificationID, b);
                        }
                    });
                }
                // Sent whichever notification branch ran, possibly before the Glide load finishes.
                // It carries the saved file path under DOWNLOAD_BROADCAST_DATA.
                Intent intent2 = new Intent("DOWNLOAD_BROADCAST_INTENT");
                intent2.putExtra("DOWNLOAD_BROADCAST_DATA", out.getPath());
                context.sendBroadcast(intent2);
                Context ct = Funimate.appContext;
                // Any exception here is only logged.
                try {
                    // The scan makes the new file visible to apps that query MediaStore;
                    // MediaScanCallback is handed the scan result.
                    MediaScannerConnection.scanFile(ct, new String[]{out.getPath()},
                            null, new MediaUtils.MediaScanCallback());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }




}
