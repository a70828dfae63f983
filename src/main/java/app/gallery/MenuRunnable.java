/*
 * Opens the picture popup menu for the row stored in an ItemClickListener, adding the menu icons
 * and routing choices to a MenuItemClickListener that keeps this runnable for access to the item.
 */
package app.gallery;

import androidx.appcompat.widget.PopupMenu;

import corps.ai.funimatedownloader.R;

import app.extractor.MediaUtils;

public class MenuRunnable implements Runnable {
    public final ItemClickListener clickListener;

    public MenuRunnable(ItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void run() {
        // Anchored on the whole row view rather than on the options button that was tapped.
        PopupMenu popupMenu = new PopupMenu(this.clickListener.adapter.context, this.clickListener.holder.itemView);
        popupMenu.getMenuInflater().inflate(R.menu.recycler_picture_menu, popupMenu.getMenu());
        MediaUtils.addMenuIcons(this.clickListener.adapter.context, popupMenu);
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));
        popupMenu.show();
    }
}
