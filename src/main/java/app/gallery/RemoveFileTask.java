package app.gallery;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes a file's row from the adapter's items and notifies its position. If the index is out of
 * range, it falls back to notifyDataSetChanged().
 */
public class RemoveFileTask implements Runnable {
    public final File file;
    public final MediaAdapter.DownloadControllerListener observer;

    @Override
    public void run() {
        MediaAdapter adapterObj = this.observer.adapter;
        int itemIndex = adapterObj.indexOfFile(file);
        // 2000 means the file is not in the list
        if (itemIndex != 2000) {
            try {
                // getVideoItems must return an ArrayList, or this cast throws.
                ArrayList<?> items = (ArrayList<?>) adapterObj.getVideoItems();
                int position = adapterObj.items.indexOf(items.get(itemIndex));
                adapterObj.items.remove(position);
                adapterObj.notifyItemRemoved(position);
            }catch (IndexOutOfBoundsException e) {
                observer.adapter.notifyDataSetChanged();
            }
        }
    }

    public RemoveFileTask(MediaAdapter.DownloadControllerListener listener, File file) {
        this.observer = listener;
        this.file = file;
    }
}
