/*
 * RecyclerView holder for a media grid cell. It looks up the picture, selection layout, options
 * button and card container once at construction so binding code can reuse them. Each lookup gives
 * null if the inflated layout lacks that id.
 */
package app.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import corps.ai.funimatedownloader.R;

public class MediaViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout selectionLayout;
    public ImageView picture;
    public CardView cardContainer;
    public ImageButton optionsButton;

    public MediaViewHolder(final View itemView) {
        super(itemView);
        picture = itemView.findViewById(R.id.picture_image);
        selectionLayout = itemView.findViewById(R.id.selection_layout);
        optionsButton = itemView.findViewById(R.id.options_button);
        cardContainer = itemView.findViewById(R.id.card_container);


    }
}
