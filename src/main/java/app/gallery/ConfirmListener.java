/*
 * Dialog button listener that passes the item it was built with to the adapter's actions as a
 * delete request. It ignores which button was pressed, so any button it is attached to deletes.
 */
package app.gallery;

import android.content.DialogInterface;

import app.model.DownloadItem;

public final class ConfirmListener implements DialogInterface.OnClickListener {
    public final MediaAdapter adapter;
    public final DownloadItem item;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MediaAdapter adapterObj = this.adapter;
        DownloadItem confirmedItem = this.item;

        adapterObj.actions.onDeleteItem(confirmedItem);
    }

    public ConfirmListener(MediaAdapter adapterObj, DownloadItem item) {
        this.adapter = adapterObj;
        this.item = item;
    }
}
