/*
 * Callbacks a media list uses to tell its host about item actions: share, rename, delete, copy
 * link, set-as and long press. It also reports selection changes, select-all, deselect-all and
 * batch removal with an int message.
 */
package app.listener;

import app.model.DownloadItem;

import java.util.List;

//Media files Manager Listener
public interface DownloadListener {
    void onShareItem(DownloadItem downloadItem);
    void onItemLongPressed(DownloadItem downloadItem);
    void onSelectionCleared();
    void onSelectionChanged(List<DownloadItem> downloadItems, boolean clicked);
    void onCopyDownloadLink(DownloadItem downloadItem);
    void onItemsRemoved(List<DownloadItem> downloadItems, int message);
    void onSetAsItem(DownloadItem downloadItem);
    void onDeleteItem(DownloadItem downloadItem);
    void onCopyLink(DownloadItem downloadItem);
    void onItemRenamed(DownloadItem downloadItem);
    void onSelectAll();
    void onDeselectAll();
}
