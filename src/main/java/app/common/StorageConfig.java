/*
 * Holds process-wide static settings: the app's download folder under the public Downloads
 * directory, once as a relative path and once as an absolute one, plus mutable flags that other
 * classes read and set at run time.
 */
package app.common;

import android.os.Environment;

public class StorageConfig {
    public static boolean isAdShown;

    static {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Environment.getExternalStorageDirectory().getAbsolutePath();
        Environment.getExternalStorageDirectory().getAbsolutePath();
        Environment.getExternalStorageDirectory().getAbsolutePath();
        String instagramPath = Environment.getExternalStorageDirectory() + "/StatusSaverInstagram/";
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Both forms end in a slash, so a file name can be appended directly; the absolute form is
     * fixed when the class loads.
     */
    public static final String relativeDownloadPath = Environment.DIRECTORY_DOWNLOADS + "/Funimate_Downloader/";
    public static final String absoluteDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Funimate_Downloader/";

    public static final Object adNotLoadedTag = "AD_NOT_LOADED";
    public static boolean runInBackground = false;
    public static boolean isSaveEnabled = false;
    public static boolean autoDownload = false;
    public static boolean isEnabled = true;

}
