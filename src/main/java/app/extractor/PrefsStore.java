/*
 * Stores app state in Android SharedPreferences: the package-named file held in prefs, written
 * through one shared editor, and the default preferences that getPrefs opens on each call for
 * language and theme. The saved media list and download ids live in the package file as Gson JSON,
 * so findItem and saveItem decode the whole list on every call, and saveItem writes it back whole.
 */
package app.extractor;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.MediaInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PrefsStore {


    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public final Context context;

    public PrefsStore(Context context) {
        this.context = context;
        // prefs is always null in a new instance, so each construction opens the package file and
        // the one editor that every write method here uses.
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }


    /**
     * Gson returns null for the missing key, so an empty mutable list is returned instead; stored
     * text that is not a JSON media array makes fromJson throw.
     */
    public List<MediaInfo> getTikTokList(){
        Gson gson = new Gson();
        String data = prefs.getString("TIKTOK_LIST", null);
        List<MediaInfo> list =  gson.fromJson(data,new TypeToken<List<MediaInfo>>() {}.getType());
        if(list == null)
            list = new ArrayList<>();
        return list;
    }

    public List<Long> getDownloadIds(){
        Gson gson = new Gson();
        String data = prefs.getString("DOWNLOAD_IDS", null);
        List<Long> list =  gson.fromJson(data,new TypeToken<List<Long>>() {}.getType());
        if(list == null)
            list = new ArrayList<>();
        return list;
    }

    public MediaInfo findItem(String fileName){
        // Decided before trimming, which drops the extension: a dashed name containing "mp4" is
        // rebuilt with ".mp4", any other dashed name with ".jpg".
        boolean isVideo = fileName.contains("mp4");
        try{
            // Example: "abc-123.mp4" is cut at its first dash to "abc" and becomes "abc.mp4"; a
            // name without a dash is searched unchanged.
            if (fileName.contains("-")){
                fileName = fileName.substring(0,fileName.indexOf("-"));
                fileName = fileName + (isVideo ? ".mp4" : ".jpg");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        List<MediaInfo> list = getTikTokList();
        // The first entry whose file name equals the key ignoring case, or whose page URL contains
        // it, wins; null when none does.
        for (MediaInfo info: list) {
            if (info.fileName.equalsIgnoreCase(fileName))
                return info;
            else if (info.pageUrl.contains(fileName))
                return info;
        }
        return null;
    }

    public boolean saveItem(MediaInfo wish) {

        Gson gson = new Gson();

        List<MediaInfo> list = getTikTokList();
        boolean replace = false;
        for (MediaInfo info : list) {
            if (info.quality_indic.equals("HD"))
                replace = info.mediaLink.equalsIgnoreCase(wish.mediaLink);
            else
                replace = info.mediaLink.equalsIgnoreCase(wish.mediaLink);
            // A thumbnail's entry keeps its video's link under its own file name, so the names
            // must match too; the matched entry then leaves, and each file is stored once.
            replace = replace && info.fileName.equalsIgnoreCase(wish.fileName);
            if (replace){
                // Inserting at the old index pushes the old entry one slot right before it is
                // removed, so the new item takes its place; breaking at once keeps the for-each
                // loop off the changed list.
                list.add(list.indexOf(info), wish);
                list.remove(info);
                break;
            }
        }
        // replace holds the last checked entry's result, so it is false after a full pass without
        // a match or on an empty list.
        if (!replace){
            list.add(wish);
        }

        String data2 = gson.toJson(list,new TypeToken<List<MediaInfo>>() {}.getType());
        editor.putString("TIKTOK_LIST", data2);
        // commit writes synchronously and its success flag is returned; the setters below use
        // apply, which writes in the background and reports nothing.
        return editor.commit();
    }


    public Long getDownloadId(String fileName) {
        if (prefs.contains(fileName))
            return prefs.getLong(fileName, 0);
        else
            return 0L;
    }


    public void clearTikTokNotificationUrl(){
        editor.remove("TIKTOK_NOTIFICATION_URL").apply();
    }

    public boolean isPremium(){
        return prefs.getBoolean("PREMIUM",false);
    }



    public boolean isRunBackground() {
        return prefs.getBoolean("RUN_BACKGROUND",false);
    }

    public String getLanguage() {
        SharedPreferences preferences = getPrefs();
        return preferences.getString("language","default");
    }

    public String getAppTheme() {
        return getPrefs().getString("app_theme","SYSTEM_DEFAULT");
    }



    public SharedPreferences.Editor getEditor() {
        return this.editor;
    }


    public void setOpenOfficialAppWarning(boolean flag){
        editor.putBoolean("OPEN_OFFICIAL_APP_WARNING",flag).apply();
    }

    public void setPremium(boolean premium) {
        editor.putBoolean("PREMIUM",premium).apply();
    }

    public void removeKey(String key) {
        editor.remove(key);
        editor.apply();
    }
    
    public boolean isAutoDownload() {
        return prefs.getBoolean("AUTO_DOWNLOAD",false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Keeps the site's session cookie after a web login.
     */
    public void putCookieKey(String cookie) {
        editor.putString("COOKIE", cookie).apply();
    }

    public boolean isDownloadThumb() {
        return prefs.getBoolean("DOWNLOAD_THUMB",false);
    }

    /**
     * The default preferences file is separate from the one in prefs, so language and theme are
     * read from a different store than the other keys.
     */
    public SharedPreferences getPrefs(){
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
