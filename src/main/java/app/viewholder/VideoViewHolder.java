/*
 * RecyclerView holder for a video row. It looks up the image, username, caption, duration text,
 * options button and selection layout once when created. Binding then only sets values on these
 * cached views, and any id missing from the inflated layout leaves its field null.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import corps.ai.funimatedownloader.R;

// VIEWHOLDER CLASS
public class VideoViewHolder extends RecyclerView.ViewHolder {

    public TextView duration, username, caption;
    public ImageView image;
    public ImageButton optionsButton;
    public RelativeLayout selectionLayout;

    public VideoViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        username = itemView.findViewById(R.id.username);
        caption = itemView.findViewById(R.id.caption);
        optionsButton = itemView.findViewById(R.id.options_button);
        duration = itemView.findViewById(R.id.duration);
        selectionLayout = itemView.findViewById(R.id.selection_layout);
    }
}
