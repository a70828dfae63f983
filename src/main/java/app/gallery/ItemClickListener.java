/*
 * Handles a tap on a picture row's options button by posting a MenuRunnable to that button's
 * queue, so the picture popup menu for the stored row opens after the click has finished.
 */
package app.gallery;

import android.view.View;

import app.viewholder.MediaViewHolder;
import app.model.DownloadItem;

public class ItemClickListener implements View.OnClickListener {
    public final DownloadItem item;
    public final MediaAdapter adapter;
    public final MediaViewHolder holder;

    public ItemClickListener(MediaAdapter parentAdapter, MediaViewHolder viewHolder, DownloadItem downloadItem) {
        this.adapter = parentAdapter;
        this.holder = viewHolder;
        this.item = downloadItem;
    }

    @Override
    public void onClick(View view) {
        this.holder.optionsButton.post(new MenuRunnable(this));
    }
}
