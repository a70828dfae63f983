/*
 * Posts a high-priority notification for a found video. Its tap and its action buttons all send
 * broadcasts to the BroadCast receiver, each carrying the notification id and a marker extra that
 * names the action. showVideoNotification derives that id from the media link, builds one
 * PendingIntent per action and reads the sound, vibration and auto-download settings from shared
 * preferences. nextNotificationId supplies a fresh request code for each PendingIntent, and
 * getNotificationManager lazily creates the manager that posts the notification.
 */
package app.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.model.MediaInfo;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.receivers.BroadCast;

public class VideoNotifier extends ContextWrapper {
    public Context context;
    public NotificationManagerCompat notificationManager;

    public VideoNotifier(Context baseContext) {
        super(baseContext);
        this.context = baseContext;
    }

    public void showVideoNotification(Bitmap bitmap, MediaInfo mediaInfo, Bundle bundle) {
        Context baseContext;
        String str = mediaInfo.mediaLink;
        String title = mediaInfo.title;
        int parseInt;
        try {
            parseInt = Integer.parseInt(str.split("/")[3]);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                parseInt = Integer.parseInt(str.split("/")[3].substring(0, 7));
            } catch (Exception e2) {
                e2.printStackTrace();
                try {
                    parseInt = Integer.parseInt(str.split("/")[5].substring(0, 7));
                } catch (Exception e3) {
                    e3.printStackTrace();
                    parseInt = 17171;
                }
            }
        }
        Intent intent2 = new Intent(this.context, BroadCast.class);
        intent2.putExtra("NOTIFICATION_ID", parseInt);
        intent2.putExtra("FACEBOOK_PAGE_URL", mediaInfo.pageUrl);
        intent2.putExtra("FACEBOOK_SELECTION_INTENT", "FACEBOOK_SELECTION_INTENT");
        // Each PendingIntent gets its own request code from nextNotificationId, so the three
        // broadcasts stay distinct and FLAG_UPDATE_CURRENT cannot overwrite one intent's extras
        // with another's.
        PendingIntent broadcast = PendingIntent.getBroadcast(this.context, nextNotificationId(), intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action viewAction = new NotificationCompat.Action.Builder(R.drawable.ic_done_24dp, getResources().getString(R.string.view), broadcast).build();
        baseContext = this.context;
        SharedPreferences sharedPreferences = baseContext.getSharedPreferences(baseContext.getPackageName(), 0);
        sharedPreferences.edit();
        Intent intent3 = new Intent(this, BroadCast.class);
        intent3.putExtra("DOWNLOAD_SERVICE_BUNDLE", bundle);
        intent3.putExtra("NOTIFICATION_ID", parseInt);
        intent3.putExtra("FACEBOOK_DOWNLOAD_INTENT", "FACEBOOK_DOWNLOAD_INTENT");
        PendingIntent broadcast2 = PendingIntent.getBroadcast(this.context, nextNotificationId(), intent3, 134217728);
        NotificationCompat.Action downloadAction = new NotificationCompat.Action.Builder(R.drawable.ic_file_download_24dp, getResources().getString(R.string.download), broadcast2).build();
        Intent intent4 = new Intent(this, BroadCast.class);
        intent4.putExtra("DOWNLOAD_SERVICE_BUNDLE", bundle);
        intent4.putExtra("NOTIFICATION_ID", parseInt);
        intent4.putExtra("TIKTOK_AUTO_DOWNLOAD_INTENT", "TIKTOK_AUTO_DOWNLOAD_INTENT");
        PendingIntent broadcast3 = PendingIntent.getBroadcast(this.context, nextNotificationId(), intent4, 134217728);
        NotificationCompat.Action autoDownloadAction = new NotificationCompat.Action.Builder(R.drawable.ic_baseline_power_settings_new_24, this.context.getString(R.string.auto_download), broadcast3).build();
        SharedPreferences a5 = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Sound and vibration stay on unless the user turned them off in the default preferences.
        boolean z = a5.getBoolean("play_sound", true);
        boolean z2 = a5.getBoolean("vibration", true);
        Uri defaultUri = RingtoneManager.getDefaultUri(2);
        String uri = defaultUri.toString();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "FacebookVideoDownload");
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setSubText(mediaInfo.title);
        builder.setContentTitle(getString(R.string.instagram_video_found));
        builder.setContentText(mediaInfo.caption);
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        // This later call replaces the caption set above, so the title is the content text shown.
        builder.setContentText(title);
        builder.setContentIntent(broadcast);
        builder.setAutoCancel(true);
        builder.setLights(Color.BLUE, 1, 1);
        builder.setChannelId("FacebookVideoDownload");
        builder.setLargeIcon(bitmap);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        if (z2) {
            builder.setVibrate(new long[]{0, 1000});
        }
        if (z) {
            builder.setSound(Uri.parse(uri));
        }
        // Reposting under the same id updates the notification without sounding or vibrating
        // again.
        builder.setOnlyAlertOnce(true);
        // The auto-download action is offered only while AUTO_DOWNLOAD is false in the
        // package-named preferences, and it is placed before view and download.
        if (!sharedPreferences.getBoolean("AUTO_DOWNLOAD", false)) {
            builder.addAction(autoDownloadAction);
        }
        builder.addAction(viewAction);
        builder.addAction(downloadAction);
        // The link-derived id is the notify id, so a second notification for the same link
        // replaces the first.
        getNotificationManager().notify(parseInt, builder.build());
    }


    /**
     * Created on first use and then reused for later posts.
     */
    public NotificationManagerCompat getNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = NotificationManagerCompat.from(this);
        }
        return this.notificationManager;
    }

    /**
     * A persistent counter kept in the preferences file named after Activity's simple name. The
     * first call returns 1, the next 2, and so on across restarts. apply writes to disk in the
     * background but updates the in-memory value at once, so the three calls in
     * showVideoNotification get consecutive values.
     */
    public int nextNotificationId() {
        Class<Activity> cls = Activity.class;
        SharedPreferences sharedPreferences = getSharedPreferences(cls.getSimpleName(), 0);
        int i = sharedPreferences.getInt("NOTIFICATION_NUMBER", 0) + 1;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("NOTIFICATION_NUMBER", i).apply();
        return i;
    }

}
