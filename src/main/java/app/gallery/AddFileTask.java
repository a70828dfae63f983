/*
 * Adds a newly seen file to the gallery list, but only when the adapter does not already hold it.
 * The file first gets its own watcher from the adapter's directory scanner. A row built from the
 * file then goes to the top of the list, and for non-premium users a selected placeholder row may
 * follow. Finally the adapter's actions are told that the selection is cleared.
 */
package app.gallery;

import android.util.Log;

import corps.ai.funimatedownloader.initialize.Funimate;

import app.extractor.MediaUtils;
import app.model.DownloadItem;
import app.observer.DirectoryWatcher;

import java.io.File;
import java.util.List;

public class AddFileTask implements Runnable {
    public final File file;
    public final MediaAdapter.DownloadControllerListener observer;

    @Override
    public void run() {
        MediaAdapter adapterObj = this.observer.adapter;
        File file = this.file;

        int itemIndex = adapterObj.indexOfFile(file);
        // 2000 means the file is not in the list yet
        if (itemIndex == 2000) {
            adapterObj = this.observer.adapter;
            file = this.file;

            DirectoryWatcher watcher = adapterObj.scanner;
            if (watcher != null) {
                List<DirectoryWatcher.FileItemWatcher> observers = watcher.fileWatchers;
                if (observers != null) {
                    // The new watcher for this file's path uses the scanner's mask and is
                    // appended, so get(size - 1) starts exactly that one.
                    observers.add(watcher.new FileItemWatcher(file.getPath(), watcher.mask));
                    observers.get(observers.size() - 1).startWatching();
                }
            }
            Log.d("MediaAdapter", "addNewFile: " + file.getPath());
            adapterObj.items.add(0, MediaUtils.itemFromFile(file));
            // Only position 0 is reported, so the list animates the one new row instead of
            // rebinding everything.
            adapterObj.notifyItemInserted(0);
            adapterObj = this.observer.adapter;
            boolean isNotPremium = ! Funimate.settings.isPremium();
            // non-premium users get an extra entry at the top on every tenth item
            if ((adapterObj.items.size() % 10) == 0 && isNotPremium) {
                // If the count after insertion is a multiple of ten, a DownloadItem with selected
                // set goes above the new row, so 9 items become 10 and then 11.
                DownloadItem ad = new DownloadItem();
                ad.selected = true;
                adapterObj.items.add(0, ad);
                adapterObj.notifyItemInserted(0);
            }
            try {
                // A failing callback is printed and swallowed, so the rows already inserted stay
                // in place.
                this.observer.adapter.actions.onSelectionCleared();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AddFileTask(MediaAdapter.DownloadControllerListener listener, File file) {
        this.observer = listener;
        this.file = file;
    }
}
