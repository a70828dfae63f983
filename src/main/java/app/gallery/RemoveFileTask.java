package app.gallery;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes a file's row from the adapter's video list and calls a_5.e for that index. If the index
 * is out of range, it falls back to a_5.b().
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
                items.remove(itemIndex);
                adapterObj.a_5.e(itemIndex, 1);
            }catch (IndexOutOfBoundsException e) {
                observer.adapter.a_5.b();
            }
        }
    }

    public RemoveFileTask(MediaAdapter.DownloadControllerListener listener, File file) {
        this.observer = listener;
        this.file = file;
    }
}
