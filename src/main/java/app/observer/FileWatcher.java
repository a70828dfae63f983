/*
 * Shares one android FileObserver among the FileWatcher instances that watch the same File. The
 * static observersByFile map, locked on itself, groups the watchers for each file. The first
 * startWatching for a file creates the observer and later calls reuse it. Each event is delivered
 * to every watcher in the set whose eventMask overlaps the event bits. stopWatching removes a
 * watcher and stops the shared observer once the set is empty.
 */
package app.observer;

import android.os.FileObserver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class FileWatcher {
    public final static HashMap<File, Set<FileWatcher>> observersByFile = new HashMap<>();
    public final File file;
    public final int eventMask;
    public FileObserver observer;

    public FileWatcher(String path, int mask) {
        file = new File(path);
        eventMask = mask;
    }

    public abstract void onFileEvent(int event, String filePath);

    public void startWatching() {
        synchronized (observersByFile) {
            if (!observersByFile.containsKey(file))
                observersByFile.put(file,
                        new HashSet<FileWatcher>());

            final Set<FileWatcher> observers = observersByFile.get(file);

            try {
                // Reuses the observer of a watcher already in the set. A new observer is built
                // with the path alone, so it gets FileObserver's default all-events mask and
                // filtering is left to each watcher's eventMask.
                observer = observers.size() > 0 ?
                        observers.iterator().next().observer :
                        new FileObserver(file.getPath()) {
                            @Override
                            public void onEvent(int event,
                                                String filePath) {
                                try {
                                    // Starts and stops change the set under the same lock.
                                    synchronized (observersByFile) {
                                    for (FileWatcher fw :
                                            observers)
                                        if ((fw.eventMask &
                                                event) != 0)
                                            fw.onFileEvent(event, filePath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
                                }
                            }
                        };
                observer.startWatching();
                // The watcher joins the set only if startWatching did not throw; an exception is
                // logged to Crashlytics and the watcher stays out of the set.
                observers.add(this);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
            }
        }
    }

    public void stopWatching() {
        synchronized (observersByFile) {
            final Set<FileWatcher> observers = observersByFile.get(file);
            if (observers == null) return;

            try {
                if (observer == null) return;
                observers.remove(this);
                // The observer stops only when the last watcher leaves. The empty set stays in the
                // map and is picked up by the next startWatching for this file.
                if (observers.size() == 0) observer.stopWatching();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.getLocalizedMessage());
            }

            observer = null;
        }
    }

    @Override
    public void finalize() {stopWatching();}
}
