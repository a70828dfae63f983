/*
 * Exercises the app's broadcast handling by firing the PendingIntents it attaches to notifications
 * and by sending a boot broadcast, then reads what Robolectric recorded: started activities and
 * services, toasts, posted notifications and stored preferences. post() builds the "video found"
 * notification through VideoNotifier from a fixed MediaInfo and bundle, so each of its actions can
 * be sent and its effect checked after the main looper is idled. Each test's actions clear the
 * notification they came from before the next post, which lets post() read back the first posted
 * notification.
 */
package corps.ai.funimatedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.common.StorageConfig;
import app.common.VideoNotifier;
import app.extractor.PrefsStore;
import app.model.MediaInfo;

import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.services.DownloadService;
import corps.ai.funimatedownloader.services.NotificationService;

/**
 * BroadCast's branches: the "video found" notification's View and Auto-download
 * actions, the service notification's hide tap, and the boot broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadCastTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void viewAndAutoDownloadActions() throws Exception {
        Notification notification = post();
        // Action 1 is View: it removes the notification and opens MainActivity.
        notification.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent is replayed to build MainActivity, which fills the link field with the
        // MediaInfo's page URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("https://www.funimate.com/video/31", ((TextView) activity.findViewById(R.id.link_input)).getText().toString());
        // After View the stored notification link key is gone from the preferences.
        assertFalse(new PrefsStore(app).prefs.contains("TIKTOK_NOTIFICATION_URL"));

        // Action 0 is Auto-download: it turns auto download on and starts DownloadService with the
        // bundle given to post().
        post().actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(new PrefsStore(app).isAutoDownload());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The bundle reaches DownloadService unchanged, its file name value included.
        assertEquals("31.mp4", download.getBundleExtra("DOWNLOAD_SERVICE_BUNDLE").getString("YOUTUBE_DOWNLOAD_URL"));
        // Auto download on: the action is no longer offered.
        assertEquals(2, post().actions.length);
    }

    @Test
    public void hideTapAndBoot() throws Exception {
        // The foreground notification is taken from a created NotificationService; its content
        // intent is the hide tap.
        Notification running = shadowOf(Robolectric.buildService(NotificationService.class).create().get()).getLastForegroundNotification();
        running.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("OreoForegroundNotification", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // The tap opens the system settings of the service's notification channel and explains
        // with a toast.
        assertEquals(app.getString(R.string.hide_service_notification), ShadowToast.getTextOfLatestToast());

        // Boot with "run in background" on: the View link is forgotten and the watcher starts.
        StorageConfig.runInBackground = true;
        // A link is stored so the boot handling can be seen clearing it.
        new PrefsStore(app).editor.putString("TIKTOK_NOTIFICATION_URL", "https://www.funimate.com/video/31").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(new PrefsStore(app).prefs.getString("TIKTOK_NOTIFICATION_URL", null));
        // The boot broadcast starts NotificationService because runInBackground is on.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Posts the "video found" notification as NotificationService does. */
    Notification post() {
        // The View action later yields pageUrl, and the bundle's MEDIA value is the media link
        // followed by "|".
        MediaInfo item = new MediaInfo();
        item.title = "Lee";
        item.caption = "Hop";
        item.mediaLink = "https://cdn.example/31.mp4";
        item.pageUrl = "https://www.funimate.com/video/31";
        Bundle bundle = new Bundle();
        bundle.putString("YOUTUBE_DOWNLOAD_URL", "31.mp4");
        bundle.putString("MEDIA", item.mediaLink + "|");
        new VideoNotifier(app).showVideoNotification(null, item, bundle);
        // get(0) is the new notification only because every earlier one was cleared by its action,
        // which the tests assert before posting again.
        return shadowOf(notifications).getAllNotifications().get(0);
    }
}
