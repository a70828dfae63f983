/*
 * Builds a readable size label for one video row from the content length reported when its media
 * link is opened, using the long getter on API 24 and up and the int getter below that.
 */
package app.gallery;

import android.app.Activity;
import android.os.Build;

import app.model.MediaInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs on its own thread. It opens the media URL, stores a size label under the row position, and
 * then sets that label on the holder from the UI thread.
 * A holder recycled for another row by then keeps its label.
 */
public class FileSizeLoader implements Runnable {
    public final VideoAdapter adapter;
    public final MediaInfo info;
    public final int position;
    public final VideoViewHolder holder;

    @Override
    public void run() {
        try {
            URL url = new URL(this.info.mediaLink);
            URLConnection connection = url.openConnection();
            connection.connect();
            StringBuilder builder;
            Activity activity;
            if (Build.VERSION.SDK_INT >= 24) {
                // Integer division truncates: 5,767,168 bytes is 5632 KB and 5 MB, shown as "5
                // MB"; 900,000 bytes is 878 KB and 0 MB, shown as "878 KB"; an unknown length of
                // -1 gives "0 KB".
                long kilobytes = connection.getContentLengthLong() / 1024L;
                long megabytes = kilobytes / 1024L;
                builder = new StringBuilder();
                final String sizeText = builder.append(megabytes > 0L ? megabytes : kilobytes).append(megabytes > 0L ? " MB" : " KB").toString();
                adapter.durations.put(this.position, sizeText);
                activity = (Activity) adapter.context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.getAdapterPosition() == position)
                        holder.size.setText(("Size | " + sizeText));
                    }
                });
            } else {
                // The int getter reports -1 for lengths above Integer.MAX_VALUE bytes, so such
                // files read as "0 KB" on older devices.
                int kilobytes = connection.getContentLength() / 1024;
                int megabytes = kilobytes / 1024;
                builder = new StringBuilder();

                final String sizeText = builder.append(megabytes > 0 ? megabytes : kilobytes).append(megabytes > 0 ? " MB" : " KB").toString();
                adapter.durations.put(this.position, sizeText);
                activity = (Activity) adapter.context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.getAdapterPosition() == position)
                        holder.size.setText(("Size | " + sizeText));
                    }
                });
            }
            // Only HTTP connections have disconnect(); other connection types are left as they
            // are.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        } catch (IOException e) {
            // A malformed link or a failed connect lands here, so nothing is cached and the row
            // keeps whatever label it had.
            e.printStackTrace();
        }

    }

    public FileSizeLoader(VideoAdapter adapter, MediaInfo info, int position, VideoViewHolder holder) {
        this.adapter = adapter;
        this.info = info;
        this.position = position;
        this.holder = holder;
    }
}
