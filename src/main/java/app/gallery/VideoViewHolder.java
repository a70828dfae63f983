/*
 * Holds the views of one youtube_item row. Each view is looked up by id once, when the holder is
 * created, so that VideoAdapter's binding and the FileSizeLoader callback can set them directly.
 */
package app.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import corps.ai.funimatedownloader.R;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView quality;
    public ImageView thumbnail;
    /**
     * Kept as a plain View because only its click listener is used.
     */
    public View playButton;
    public TextView format;
    public TextView size;
    public TextView duration;
    public TextView username;

    public VideoViewHolder(View view) {
        super(view);
        this.title = (TextView) view.findViewById(R.id.title);
        this.playButton = view.findViewById(R.id.play);
        this.duration = (TextView) view.findViewById(R.id.duration);
        this.username = (TextView) view.findViewById(R.id.username);
        this.format = (TextView) view.findViewById(R.id.format);
        this.size = (TextView) view.findViewById(R.id.size);
        this.quality = (TextView) view.findViewById(R.id.quality);
        this.thumbnail = (ImageView) view.findViewById(R.id.image);
    }
}
