/*
 * RecyclerView adapter for a list of MediaInfo entries. Binding a row fills its text labels and
 * loads the thumbnail through a Glide RequestManager created on first use. It also starts two
 * background jobs: a DurationLoadTask reads the duration with MediaMetadataRetriever, and a
 * FileSizeLoader thread fetches the size. The play button opens the media link in MediaActivity
 * through a VIEW intent, which requires host to be a MainActivity.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.activities.MediaActivity;

import app.extractor.MediaUtils;
import app.model.MediaInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {
    /**
     * Size labels such as "5 MB", keyed by adapter position and written by FileSizeLoader threads.
     */
    public HashMap<Integer, String> durations = new HashMap<Integer, String>();
    public List<MediaInfo> items;
    public RequestManager requestManager;
    public Context context;
    /**
     * playVideo casts this to MainActivity, so it must be set to one before any play button is
     * tapped; the constructor does not set it.
     */
    public ActivityHost host;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        VideoViewHolder holder = (VideoViewHolder) viewHolder;
        MediaInfo item = this.items.get(position);
        String title;
        // The Glide manager is tied to the adapter's context and reused for every later bind.
        if (this.requestManager == null) {
            this.requestManager = Glide.with(this.context);
        }
        if (item != null) {
            title = item.title;
            // "N_A" marks a missing title, and the row then shows item.title instead.
            if (!title.equals("N_A")) {
                holder.title.setText(title);
            } else {
                holder.title.setText(title);
            }
        }

        // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk, so a
        // rebound row reloads from cache.
        this.requestManager.asDrawable().load(item.thumbnailUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumbnail);
        // These fixed texts are replaced further down once the quality and format labels are
        // built.
        holder.quality.setText(("HD"));
        holder.format.setText(("MP4"));

        try {
            // The username label also shows the item title; any failure is printed and the bind
            // goes on.
            title = item.title;
            TextView usernameView = holder.username;
            usernameView.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.playButton.setOnClickListener((view) -> playVideo(item, view));

        // Only a weak reference to the label is held, so a pending task does not keep a discarded
        // view alive.
        DurationLoadTask durationTask = new DurationLoadTask(new WeakReference<TextView>(holder.duration));
        // The label keeps its latest task, so an older task for a recycled row writes nothing.
        holder.duration.setTag(durationTask);
        durationTask.execute(item.mediaLink);
        String quality = this.context.getString(R.string.quality);
        // With a quality string of "Quality" and a quality_indic of "720p", the label reads
        // "Quality | 720p".
        String quality2 = (quality + " | ") + item.quality_indic;
        holder.quality.setText(quality2);

        String format = this.context.getString(R.string.format);
        // A downloadType of "mp4" with a format string of "Format" gives "Format | MP4".
        String format2 = ((format + " | ") + item.downloadType.toUpperCase());
        holder.format.setText(format2);

        (new Thread(new FileSizeLoader(this, item, position, holder))).start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.youtube_item, parent, false);
        return new VideoViewHolder(view);
    }

    public class DurationLoadTask extends AsyncTask<String, Integer, String> {
        public String path;

        public final WeakReference<TextView> textView;

        @Override
        public String doInBackground(String... paths) {
            // The header-map overload accepts a network URL; the empty map adds no request
            // headers.
            path = paths[0];
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(path, new HashMap<String, String>());
                // The duration comes back as a decimal string of milliseconds, or null if the
                // source has none.
                return metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release runs on success and on failure alike, so the retriever's native
                // resources are freed every time.
                try { metadataRetriever.release(); } catch (Exception e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        public void onPostExecute(String duration) {
            super.onPostExecute(duration);
            try {
                TextView textView = this.textView.get();
                // If the label was already collected, get() returns null and the resulting
                // exception is caught below.
                if (textView.getTag() != this) return;
                if(duration == null){
                    // INVISIBLE keeps the label's space, so the row layout does not shift when no
                    // duration is found.
                    textView.setVisibility(View.INVISIBLE);
                }else{
                    // A result such as "125000" is parsed as 125000 ms; text that is not a number
                    // throws and is caught below.
                    String formatted = MediaUtils.formatDuration(Long.parseLong(duration));
                    textView.setText(formatted);
                    textView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public DurationLoadTask(WeakReference<TextView> textView) {
            super();
            this.textView = textView;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void playVideo(MediaInfo item, View view) {
        Activity activity = (MainActivity) this.host;

        Intent intent = new Intent(activity, MediaActivity.class);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");

        // The package plus the explicit class keep this VIEW intent inside the app, and the mp4
        // MIME type travels with the data URI.
        intent.setPackage(activity.getPackageName());
        intent.setDataAndType(Uri.parse(item.mediaLink), mimeType);
        intent.setFlags(268435456);
        intent.setAction("android.intent.action.VIEW");
        intent.addFlags(1);
        activity.startActivity(intent);

    }

    public interface ActivityHost {
    }

    /**
     * The caller's list is held as given, so later changes to it show up after a notify call.
     */
    public VideoAdapter(Context context, List<MediaInfo> dataSet) {
        this.context = context;
        this.items = dataSet;
        new ArrayList<Integer>();
    }
}
