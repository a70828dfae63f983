package app.extractor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import app.model.DownloadItem;
import app.model.MediaInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens, services and receivers: files and media, versions,
 * system services and small text and view chores.
 */
public class MediaUtils {

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Whether this device can run the ad SDK (it needs API 19 or later).
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The night mode for the "SYSTEM_DEFAULT" theme: follow the system from Android 10, else
     * follow battery saver.
     */
    public static int getLegacyStorageMode() {
        return isAndroid10OrLater() ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
    }

    public static boolean isDarkMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Flips the light status bar flag (dark icons) of the activity's window.
     */
    public static void toggleLightStatusBar(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * "default" keeps the system's language; anything else is a language code such as "en".
     */
    public static void setAppLanguage(Context context, String language) {
        Locale locale = (language == null || language.equalsIgnoreCase("default"))
                ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    /**
     * Collapses the notification shade after a notification action. Android 12 and later close it
     * by themselves and refuse this broadcast from apps.
     */
    public static void sendCloseSystemDialogs(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public static void printError(Exception e) {
        Log.e("MediaUtils", String.valueOf(e), e);
    }

    public static SpannableString underlineText(String text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        return spannable;
    }

    /**
     * Shows the icons of the popup's menu items next to their titles.
     */
    public static void addMenuIcons(Context context, PopupMenu popupMenu) {
        if (popupMenu.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        }
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour up.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * The title of a download folder: its name, "_" read as a space.
     */
    public static String getAppSourceName(String path) {
        return new File(path).getName().replace('_', ' ');
    }

    /**
     * The post id of a page link: its last path segment.
     */
    public static String extractPostId(String pageUrl) {
        return Uri.parse(pageUrl).getLastPathSegment();
    }

    /**
     * The "HD" item when there is one, else the first.
     */
    public static MediaInfo selectPreferredQuality(List<MediaInfo> items) {
        for (MediaInfo info : items) {
            if ("HD".equalsIgnoreCase(info.quality_indic)) {
                return info;
            }
        }
        return items.get(0);
    }

    /**
     * The extension with its dot, e.g. ".mp4"; "" when the name has none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The name of the file the uri points to: a content uri's display name, else the last segment
     * of its path (e.g. "123.mp4").
     */
    public static String getFileName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    public static boolean isNotImageFile(File file) {
        String extension = getFileExtension(file).toLowerCase(Locale.ROOT);
        return !(extension.equals(".jpg") || extension.equals(".jpeg") || extension.equals(".png")
                || extension.equals(".gif") || extension.equals(".webp"));
    }

    public static boolean isVideo(DownloadItem item) {
        String extension = getFileExtension(new File(item.uri.getPath())).toLowerCase(Locale.ROOT);
        return extension.equals(".mp4") || extension.equals(".3gp") || extension.equals(".mkv")
                || extension.equals(".webm");
    }

    public static DownloadItem buildMediaItem(File file) {
        DownloadItem item = new DownloadItem();
        item.uri = Uri.fromFile(file);
        item.displayName = file.getName();
        item.title = file.getName();
        item.size = file.length();
        item.timestamp = file.lastModified();
        item.path = file.getPath();
        return item;
    }

    public static DownloadItem itemFromFile(File file) {
        return buildMediaItem(file);
    }

    public static void deleteRecursive(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * A DownloadManager.STATUS_* value; -1 when the id is unknown.
     */
    public static int getDownloadStatus(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            return -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A frame of the video at path, or null when none can be read.
     */
    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * The picture embedded in an audio file (album art), or null.
     */
    public static Bitmap getEmbeddedArtwork(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();
            return art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Makes the audio file at path the phone's ringtone. The caller has checked that the app may
     * write system settings.
     */
    public static void setAsRingtone(Context context, String path) {
        Uri uri = Uri.fromFile(new File(path));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
    }

    /**
     * Scans every file in the folder at relativePath (under the external storage root), so the
     * gallery and other apps see them.
     */
    public static void scanMediaFile(Context context, String relativePath) {
        File folder = new File(Environment.getExternalStorageDirectory(), relativePath);
        File[] files = folder.listFiles();
        if (files == null || files.length == 0) return;
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        MediaScannerConnection.scanFile(context, paths, null, new MediaScanCallback());
    }

    /**
     * The task that is loading into imageView, through the AsyncDrawable it shows; else null.
     */
    public static ThumbnailTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    public static class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d("MediaUtils", "Scanned " + path + " -> " + uri);
        }
    }

    /**
     * A placeholder picture that remembers the task loading the real one into its view.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        public final WeakReference<ThumbnailTask> taskReference;

        public AsyncDrawable(Bitmap placeholder, ThumbnailTask task) {
            super(Resources.getSystem(), placeholder);
            this.taskReference = new WeakReference<>(task);
        }

        public ThumbnailTask getTask() {
            return taskReference.get();
        }
    }

    /**
     * Loads a small picture of the file at the given path (a video frame, or the decoded image)
     * off the main thread and shows it in the view if the view still waits for it.
     */
    public static class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        public final WeakReference<ImageView> imageViewReference;
        public String path;

        public ThumbnailTask(ImageView imageView) {
            this.imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        public Bitmap doInBackground(String... params) {
            path = params[0];
            if (isNotImageFile(new File(path))) {
                return createVideoThumbnail(path);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= 256 && options.outHeight / (sample * 2) >= 256) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || bitmap == null) return;
            ImageView imageView = imageViewReference.get();
            if (imageView != null && getBitmapTask(imageView) == this) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
