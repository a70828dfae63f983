/*
 * Queues media downloads with the system DownloadManager, working on a background thread. Each
 * request arrives as a Bundle, either through an Intent to onStartCommand or as a Message from a
 * bound client through the messenger. Both paths go to the one DownloadHandler, which handles them
 * one at a time. The handler reads the media URL and file name from the bundle and skips files
 * already present. It then builds and enqueues the request and adds the new download id to a JSON
 * list kept in PrefsStore. onCreate must run first, because it builds the thread, the handler and
 * the messenger.
 */
package corps.ai.funimatedownloader.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.common.StorageConfig;
import app.common.VideoNotifier;
import app.extractor.LongListTypeToken;
import app.extractor.PrefsStore;
import app.model.MediaInfo;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class DownloadService extends Service {

    /**
     * System download manager, fetched in onCreate and used by the handler to enqueue each
     * request.
     */
    public DownloadManager downloadManager;

    /**
     * Wraps the handler, so bound clients feed the same background queue as onStartCommand.
     */
    public Messenger messenger;
    public DownloadHandler handler;
    public Looper serviceLooper;
    public PrefsStore downloadStore;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // Its looper runs handleMessage, so downloads are set up in arrival order, off the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // The instance is not stored; only its construction with the application context is used.
        new VideoNotifier(getApplicationContext());
        downloadStore=new PrefsStore(getApplicationContext());

        downloadManager = (DownloadManager) getSystemService (DOWNLOAD_SERVICE);
        serviceLooper = thread.getLooper();
        handler = new DownloadHandler(serviceLooper);
        messenger = new Messenger(handler);

    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // If the system restarts this sticky service, the intent can be null; the resulting
            // exception is caught below and only a toast is shown.
            final Bundle bundle = intent.getBundleExtra("DOWNLOAD_SERVICE_BUNDLE");
            Message message = handler.obtainMessage();
            // arg1 carries startId, but handleMessage does not read it.
            message.arg1 = startId;
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_process), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    public final class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            String msgs ;
            try{
                msgs= bundle.getString("MEDIA").substring(0,bundle.getString("MEDIA").indexOf("|"));
            }catch (Exception e){
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_process), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            // Despite the key name, senders put the file name here, for example "abc.mp4".
            final String filename=bundle.getString("YOUTUBE_DOWNLOAD_URL");

            final String root = StorageConfig.relativeDownloadPath;

            File myDir = new File(root);

            if(!myDir.exists()){

                // mkdir creates only the last path element, and its result is ignored.
                myDir.mkdir();
            }

            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(msgs));

            try{
                // If this throws, for instance because the public Downloads directory can't be
                // used, the catch logs to Crashlytics and drops the request.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"Funimate_Downloader/"+filename);

                final File externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Funimate_Downloader/"+filename);

                // A file with the same name already in Downloads/Funimate_Downloader is treated as
                // done, and nothing is enqueued.
                if (externalFile.exists()) {

                    Toast.makeText(Funimate.appContext,"File Already Downloaded",Toast.LENGTH_SHORT).show();
                    return;
                }



            }catch (Exception e){
                FirebaseCrashlytics.getInstance().log("Error setting download request destination in DownloadService");
                FirebaseCrashlytics.getInstance().sendUnsentReports();
                e.printStackTrace();
                return;
            }

            MediaInfo item=null;
            // Case-insensitive linear search of the saved items by link; the first match supplies
            // the title and description, and no match leaves the system defaults.
            for(MediaInfo item2:downloadStore.getTikTokList()){
                if(item2.mediaLink.equalsIgnoreCase(msgs)){
                    item=item2;
                    break;
                }
            }

            if (item!=null){
                request.setTitle(item.title);
                request.setDescription(item.caption);
            }
            // Any name containing "mp4" counts as a video ("abc.mp4"); everything else is labelled
            // as a jpg image.
            boolean isVideo=filename.contains("mp4");

            request.allowScanningByMediaScanner();

            String mimeExtension="jpg";

            if (isVideo){

                mimeExtension="mp4";
            }

            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeExtension));

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // setRequiresCharging exists only from API 24.
            if (Build.VERSION.SDK_INT >= 24){
                request.setRequiresCharging(false);
            }

            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);

            // Enqueue tasks here
            long downloadId = downloadManager.enqueue(request);
            // Save downloadId into the stored JSON list of download ids

            List<Long> currentIds=downloadStore.getDownloadIds();
            // If the new id is already in the list, it is moved to the end: [5, 7] with id 5
            // becomes [5, 7, 5] and then [7, 5], because remove drops the first match. Otherwise
            // the id is appended, so ids never repeat.
            boolean rev=false;

            for(Long idq:currentIds){
                if (idq==downloadId){
                    currentIds.add(downloadId);
                    currentIds.remove(idq);
                    rev=true;
                    break;
                }
            }
            if (!rev){currentIds.add(downloadId);}

            // The whole list is rewritten as JSON under DOWNLOAD_IDS; apply writes it
            // asynchronously.
            Type type=new LongListTypeToken(downloadStore).getType();
            String json=new Gson().toJson(currentIds,type);
            downloadStore.editor.putString("DOWNLOAD_IDS",json).apply();

        }



    }
}
