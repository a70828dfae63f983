package app.observer;

import android.os.FileObserver;

import app.gallery.MediaAdapter.DownloadControllerListener;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//OBSERVER CLASS
public class DirectoryWatcher extends FileWatcher {
    public int mask;
    public String folderPath;
    public List<FileItemWatcher> fileWatchers;
    public FolderWatcher folderWatcher;
    public ScanListener listener;
    public String extension;

    public boolean whatsAppOnly = false;

    /**
     * When extension is null, only .mp4 and .jpg files are picked up.
     */
    public DirectoryWatcher(String path, String extension) {
        super(path, FileObserver.ALL_EVENTS);
        folderPath = path;
        mask = FileObserver.ALL_EVENTS;
        this.extension = extension;
    }



    @Override
    public void onFileEvent(int event, String filePath) {}

    /**
     * This watcher never registers itself with FileWatcher. Events arrive only through the
     * per-file watchers and the folder watcher created here.
     */
    @Override
    public void startWatching() {
        if (fileWatchers == null) fileWatchers = new ArrayList<>();
        File file = new File(folderPath);
        File[] children;
        // The name match is case-insensitive, so "whatsapp" and "WhatsApp" both pass. extension is
        // ignored in this mode.
        if (whatsAppOnly)
            children = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return (filename.toLowerCase().contains("WhatsApp".toLowerCase()));
                }

            });

        else {
            children = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File ff) {
                    String path = ff.getAbsolutePath();
                    // The comparison keeps the dot and is case-sensitive: "a.MP4" gives ".MP4",
                    // which does not match ".mp4".
                    // A path with no dot has no extension to compare.
                    if (path.lastIndexOf(".") < 0) return false;
                    String ext = path.substring(path.lastIndexOf("."));
                    if (extension == null)
                        return (ext.equals(".mp4") || ext.equals(".jpg"));
                    else
                        return (ext.equals(extension));
                }
            });
        }
        // listFiles returns null for a missing or unreadable folder, and nothing is watched then.
        if (children == null) return;
        // Watchers are created in sorted order, so fileWatchers follows that order.
        Arrays.sort(children, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

        // Create observers
        for (int i = 0; i < children.length; i++)
            if (children[i].isDirectory() ||
                    children[i].getName().equals(".") ||
                    children[i].getName().equals("..")) continue;
            else fileWatchers.add(new FileItemWatcher(
                    children[i].getPath(), mask));

        for (int i = 0; i < fileWatchers.size(); i++)
            fileWatchers.get(i).startWatching();

        folderWatcher = new FolderWatcher(folderPath, mask);
        folderWatcher.startWatching();
    }


    /**
     * listener is cleared here, so it must be set again before the next startWatching.
     */
    @Override
    public void stopWatching() {
        if (fileWatchers == null) return;

        for (int i = 0; i < fileWatchers.size(); i++)
            fileWatchers.get(i).stopWatching();

        fileWatchers.clear();
        fileWatchers = null;
        // Soft delete listener
        listener = null;

        if (folderWatcher != null) {
            folderWatcher.stopWatching();
            folderWatcher = null;
        }
    }

    public interface ScanListener {
    }



    /**
     * Reports only the deletion of its own file, using its stored path. listener must implement
     * DownloadControllerListener.
     */
    public class FileItemWatcher extends FileWatcher {
        public String path;

        public FileItemWatcher(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onFileEvent(int event, String filePath) {
            // DELETE is what a watcher of a single file gets on hosts that watch its folder.
            if(event == FileObserver.DELETE_SELF || event == FileObserver.DELETE) {
                ((DownloadControllerListener) listener).itemDeleted(new File(path));
            }
        }
    }

    public class FolderWatcher extends FileWatcher {
        public String path;

        public FolderWatcher(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onFileEvent(int event, String filePath) {
            // Only exact CLOSE_WRITE or CREATE events with a name of this watcher's extension are
            // reported (a file seen twice is added once). The name is appended to
            // path without a separator, so folderPath needs a trailing slash: "/d/" + "a.mp4"
            // gives "/d/a.mp4".
            if((event == FileObserver.CLOSE_WRITE || event == FileObserver.CREATE) && filePath != null
                    && (extension == null ? filePath.endsWith(".mp4") || filePath.endsWith(".jpg")
                    : filePath.endsWith(extension))) {
                ((DownloadControllerListener) listener).itemCreated(new File(path + filePath));
            }
        }
    }
}
