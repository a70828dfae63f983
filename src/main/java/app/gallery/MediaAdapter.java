/*
 * Feeds a RecyclerView with the media files of one folder: the constructor lists the matching
 * files newest first and mixes in ad rows, then a DirectoryWatcher keeps the list in step by
 * posting its file events to the main thread. Each row is an ad, picture or video holder, chosen
 * by getItemViewType and filled by onBindViewHolder, which also wires taps, popup menus and
 * long-press selection. Menu choices, deletions and selection changes go out through the actions
 * listener, which must be set before any row is bound. selectedItems holds the multi-select state
 * shared by binding, selectItems, deleteSelectedItems and clearSelection. release stops the
 * watcher and drops the list, and the adapter cannot be used after it.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;


import com.google.android.material.snackbar.Snackbar;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.initialize.Funimate;

import app.viewholder.MediaViewHolder;
import app.viewholder.NativeAdViewHolder;
import app.viewholder.VideoViewHolder;
import app.listener.DownloadListener;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.observer.DirectoryWatcher;
import app.common.StorageConfig;
import app.common.VideoNotifier;
import app.model.DownloadItem;
import app.model.MediaInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Media rows and ad rows in display order. An ad row is a DownloadItem whose selected flag is
     * true, and every position-based method indexes this list with the ads included.
     */
    public List<DownloadItem> items;
    public Context context;
    /**
     * Receives row taps, menu choices and selection changes. onBindViewHolder calls it on every
     * bind, so it must be set before the list is shown.
     */
    public DownloadListener actions;
    public DirectoryWatcher scanner;
    /**
     * Compared with the text from a file's last dot onward, so it must include the dot, as in
     * ".mp4". Null makes the folder filter accept only .mp4 files.
     */
    public final String extension;
    /**
     * Bound to the main looper, so list changes coming from watcher callbacks run on the UI
     * thread.
     */
    public Handler uiHandler;
    /**
     * Looks up stored MediaInfo by file name when a video row is bound.
     */
    public final PrefsStore infoReader;
    /** The rows chosen in the multi-select mode (by a long press, or select all). */
    public final List<DownloadItem> selectedItems = new ArrayList<>();
    public boolean pictureMode;

    public MediaAdapter(Context context, String path, String extension) {
        this.extension = extension;
        this.context = context;
        this.items = new ArrayList<>();
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.infoReader = new PrefsStore(context);
        new VideoNotifier(context);
        // The folder is created first, so it exists before the watcher starts and before it is
        // listed below.
        new File(path).mkdirs();
        this.scanner = new DirectoryWatcher(path, extension);
        this.scanner.startWatching();
        this.scanner.listener = new DownloadControllerListener(this);

        File dir = new File(path);
        boolean adEnabled;
        if (dir.exists()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String absPath = pathname.getAbsolutePath();
                    String fileExt;
                    try {
                        // A path with no dot gives lastIndexOf -1, and substring(-1) throws. The
                        // catch then rejects the file, so "/dl/clip" is skipped.
                        fileExt = absPath.substring(absPath.lastIndexOf("."));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Both comparisons are case sensitive, so "clip.MP4" is rejected.
                    if (extension == null) {
                        return fileExt.equals(".mp4");
                    }
                    return fileExt.equals(extension);
                }
            });
            // Ad rows are mixed in only for users who are not premium.
            adEnabled = !Funimate.settings.isPremium();
            if (files != null && files.length > 0) {
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                // count counts files, not rows. With ads on, 25 files give ad rows at positions 0,
                // 11 and 22, for 28 rows in all.
                int count = 0;
                for (File f : files) {
                    // An ad placeholder goes before every tenth file
                    if (count % 10 == 0 && adEnabled) {
                        DownloadItem adItem = new DownloadItem();
                        // Setting selected to true is what marks this as an ad row for
                        // getItemViewType, getVideoItems, deleteItem and removeAdItems.
                        adItem.selected = true;
                        this.items.add(adItem);
                        notifyItemInserted(this.items.size() - 1);
                    }
                    count++;
                    this.items.add(MediaUtils.buildMediaItem(f));
                    notifyItemInserted(this.items.size() - 1);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's timestamp plus its size, so 1000 + 24 gives 1024. Any exception,
        // such as a position outside the list, gives 0.
        long result = 0;
        try {
            long timestamp = this.items.get(position).timestamp;
            long size = this.items.get(position).size;
            result = timestamp + size;
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Ad rows give type 2. Other rows are typed by their path: 1 for video, 0 for picture.
        if (this.items.get(position).selected) {
            viewType = 2;
        } else {
            String path = this.items.get(position).uri.getPath();
            // Only the last four characters of the path are checked, case sensitively. "/a/b.mp4"
            // gives 1, while "/a/b.jpg" and "/a/b.MP4" give 0.
            if (path.substring(path.length() - 4).equals(".mp4")) {
                viewType = 1;
            } else {
                viewType = 0;
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 2) {
            // Ad rows use the image variant of the layout when the extension contains "jpg", and
            // the plain variant otherwise, including when it is null.
            View adView = LayoutInflater.from(this.context).inflate(
                    this.extension != null &&
                    this.extension.contains("jpg") ? R.layout.tester_image : R.layout.tester,
                    parent, false);
            holder = new NativeAdViewHolder(adView);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item, parent, false);
            holder = new MediaViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
            holder = new VideoViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DownloadItem item = this.items.get(position);
        if (holder instanceof NativeAdViewHolder) {
            NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;
            // The ad row is reset only when its tag is set to something other than "AD_LOADED"
            // (compared in any case). The tag then becomes adNotLoadedTag and the listener is told
            // to deselect all. A null tag leaves the row untouched.
            if (adHolder.itemView.getTag() != null
                    && !"AD_LOADED".equalsIgnoreCase(adHolder.itemView.getTag().toString())) {
                adHolder.itemView.setTag(StorageConfig.adNotLoadedTag);
                this.actions.onDeselectAll();
            }
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // Stored info is keyed by the file name taken from the row's uri.
            MediaInfo info = this.infoReader.findItem(MediaUtils.getFileName(this.context, item.uri));
            if (info != null) {
                // A row reused from a file without stored info has its name row hidden.
                videoHolder.username.setVisibility(View.VISIBLE);
                try {
                    // Shows the second word of the title, so "New clip" gives "clip". A one-word
                    // title throws here, and the catch shows the whole title.
                    videoHolder.username.setText(info.title.split(" ")[1]);
                } catch (Exception e) {
                    videoHolder.username.setText(info.title);
                    e.printStackTrace();
                }
                videoHolder.caption.setText(info.caption);
                // The thumbnail from the local file comes first. Only when it is null does Glide
                // load info.thumbnailUrl, with every cache layer on disk.
                Bitmap thumb = MediaUtils.createVideoThumbnail(item.uri.getPath());
                if (thumb != null) {
                    videoHolder.image.setImageBitmap(thumb);
                } else {
                    Glide.with(this.context).asDrawable().load(info.thumbnailUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(videoHolder.image);
                }
            } else {
                // With no stored info, the row shows the file's own thumbnail or the logo and
                // hides the name, and the caption shows the file name.
                Bitmap thumb = MediaUtils.createVideoThumbnail(item.uri.getPath());
                try {
                    if (thumb != null) {
                        videoHolder.image.setImageBitmap(thumb);
                    } else {
                        videoHolder.image.setImageResource(R.drawable.logo);
                    }
                    videoHolder.username.setVisibility(View.GONE);
                    videoHolder.caption.setText(String.valueOf(MediaUtils.getFileName(this.context, item.uri)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            holder.itemView.setOnClickListener(view -> {
                // Passes the row's position when tapped (rows move as files come and go).
                this.actions.onItemsRemoved(this.items, this.items.indexOf(item));
            });
            videoHolder.optionsButton.setOnClickListener(view -> showPopupMenu(item, view));
            // The overlay is set on every bind because holders are recycled and may still show the
            // state of another row.
            videoHolder.selectionLayout.setVisibility(this.selectedItems.contains(item) ? View.VISIBLE : View.GONE);
            // A long press selects the row and opens the multi-select mode.
            holder.itemView.setOnLongClickListener(view -> {
                // The contains check keeps repeated long presses from adding the same row twice.
                // Returning true consumes the press, so no click follows it.
                if (!this.selectedItems.contains(item)) {
                    this.selectedItems.add(item);
                }
                videoHolder.selectionLayout.setVisibility(View.VISIBLE);
                this.actions.onSelectionChanged(this.selectedItems, true);
                return true;
            });
        } else {
            MediaViewHolder mediaHolder = (MediaViewHolder) holder;
            Context ctx = this.context;
            String path = item.uri.getPath();
            ImageView imageView = mediaHolder.picture;

            boolean execute = true;
            // A thumbnail task may already be attached to this recycled ImageView.
            MediaUtils.ThumbnailTask existingTask = MediaUtils.getBitmapTask(imageView);
            if (existingTask != null) {
                // A task for the same path is left running and no new one starts. A task for
                // another path is cancelled. A task whose path is null is neither reused nor
                // cancelled.
                if (existingTask.path != null) {
                    if (existingTask.path.equals(path)) {
                        execute = false;
                    } else {
                        existingTask.cancel(true);
                    }
                }
            }
            if (execute) {
                MediaUtils.ThumbnailTask task = new MediaUtils.ThumbnailTask(imageView);
                Bitmap placeholder = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
                // The drawable is built from the launcher icon and the new task before the task
                // starts on this row's path.
                MediaUtils.AsyncDrawable drawable = new MediaUtils.AsyncDrawable(placeholder, task);
                imageView.setImageDrawable(drawable);
                task.execute(path);
            }

            mediaHolder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadItem val = item;
                    // For a non-ad row, the listener gets the whole list and the row's index
                    // looked up at tap time.
                    if (!val.selected) {
                        MediaAdapter.this.actions.onItemsRemoved(MediaAdapter.this.items,
                                MediaAdapter.this.items.indexOf(val));
                    }
                }
            });
            // Picture rows get their menu through ItemClickListener and MenuRunnable, not through
            // showPopupMenu.
            mediaHolder.optionsButton.setOnClickListener(new ItemClickListener(this, mediaHolder, item));
        }
        // Runs after every bind, for every row type.
        this.actions.onSelectAll();
    }

    public void deleteItem(DownloadItem item, Snackbar snackbar) {
        // When the file is already gone, nothing happens: no row is removed and no snackbar is
        // shown.
        File file = new File(item.uri.getPath());
        if (file.exists()) {
            boolean found = false;
            int position = 0;
            Iterator<DownloadItem> iter = this.items.iterator();
            while (true) {
                if (!iter.hasNext()) {
                    break;
                }
                DownloadItem gridItem = iter.next();
                // Matches the first non-ad row whose path equals the item's path, ignoring case.
                if (!gridItem.selected &&
                        gridItem.uri.getPath().equalsIgnoreCase(item.uri.getPath())) {
                    position = this.items.indexOf(gridItem);
                    this.items.remove(gridItem);
                    found = true;
                    // The loop breaks right after the removal, so the iterator is not advanced
                    // over the changed list, which would throw a ConcurrentModificationException.
                    break;
                }
            }
            if (found) {
                notifyItemRemoved(position);
            }
            // The file is deleted even when no row matched.
            file.delete();
            snackbar.setDuration(Snackbar.LENGTH_LONG);
            snackbar.setText(this.context.getResources().getString(R.string.deleted));
            snackbar.show();
        }
    }

    // Returns 2000 when the file is not among the media items
    public int indexOfFile(File file) {
        // The index counts only media rows, as getVideoItems does. With items [ad, A, B], the file
        // of B gives 1, not 2. The list is rebuilt at each step, and any exception ends the
        // search.
        int index = 0;
        while (true) {
            try {
                if (index >= getVideoItems().size()) {
                    break;
                }
                if (getVideoItems().get(index).uri.getPath().equals(Uri.fromFile(file).getPath())) {
                    return index;
                }
                index++;
            } catch (Exception e) {
                break;
            }
        }
        return 2000;
    }

    public List<DownloadItem> getVideoItems() {
        // Builds a fresh list each call, in display order, so changing it leaves items untouched.
        ArrayList<DownloadItem> videos = new ArrayList<>();
        for (DownloadItem item : this.items) {
            if (!item.selected) {
                videos.add(item);
            }
        }
        return videos;
    }

    public boolean handleMenuItem(DownloadItem item, MenuItem menuItem) {
        // Always returns false, whichever entry was chosen.
        switch (menuItem.getItemId()) {
            case R.id.copy_download_link:
                actions.onCopyDownloadLink(item);
                try {
                    // If the context is not a MainActivity, the cast throws. The catch logs it,
                    // and the copy or share still happens. For copy_link the ad comes before the
                    // copy; for this entry and share it comes after.
                    Funimate.showInterstitialAd((MainActivity) context);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.copy_link:
                try {
                    Funimate.showInterstitialAd((MainActivity) context);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                actions.onCopyLink(item);
                break;
            case R.id.delete:
                // Deletion asks first. "No" uses the shared DismissListener, and "yes" hands the
                // adapter and item to ConfirmListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                String message = context.getString(R.string.are_you_sure);
                builder.setMessage(message + "?");
                builder.setIcon(R.drawable.ic_warning_red_24dp);
                builder.setNegativeButton(context.getString(R.string.no), DismissListener.instance);
                builder.setPositiveButton(context.getString(R.string.yes), new ConfirmListener(this, item));
                builder.show();
                break;
            case R.id.download_thumb:
                // The download_thumb entry goes to onItemLongPressed, and open_facebook goes to
                // onItemRenamed.
                this.actions.onItemLongPressed(item);
                break;
            case R.id.open_facebook:
                this.actions.onItemRenamed(item);
                break;
            case R.id.share:
                this.actions.onShareItem(item);
                try {
                    Funimate.showInterstitialAd((MainActivity) context);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return false;
    }


    public void showPopupMenu(DownloadItem item, View view) {
        // Used by the options button of video rows. Choices are routed to handleMenuItem for the
        // same item.
        PopupMenu popupMenu = new PopupMenu(this.context, view);
        popupMenu.getMenuInflater().inflate(R.menu.facebook_menu, popupMenu.getMenu());
        MediaUtils.addMenuIcons(this.context, popupMenu);
        popupMenu.setOnMenuItemClickListener(menuItem -> handleMenuItem(item, menuItem));
        popupMenu.show();
    }

    public void removeAdItems() {
        // Each pass first checks for any ad row, then removes the first one found and breaks out,
        // because continuing a for-each loop after a removal would throw. Three ad rows take three
        // removing passes and one final check.
        boolean hasAd = true;
        while (hasAd) {
            hasAd = false;
            for (DownloadItem gridItem : this.items) {
                if (gridItem.selected) {
                    hasAd = true;
                    break;
                }
            }
            if (hasAd) {
                for (DownloadItem gridItem : this.items) {
                    // The index is taken before the removal, so notifyItemRemoved gets the row's
                    // old position.
                    int index = this.items.indexOf(gridItem);
                    if (gridItem.selected) {
                        try {
                            this.items.remove(gridItem);
                            notifyItemRemoved(index);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void setPictureMode(boolean pictureMode) {
        this.pictureMode = pictureMode;
    }

    public DownloadItem getItemAt(int position) {
        return this.items.get(position);
    }

    /**
     * Selects every media row (ad rows are left out).
     */
    public void selectItems() {
        // Replaces any earlier selection. It neither redraws rows nor calls the listener.
        this.selectedItems.clear();
        this.selectedItems.addAll(getVideoItems());
    }

    /**
     * Deletes the file of every selected row and removes the rows, as deleteItem does for one.
     */
    public void deleteSelectedItems(Snackbar snackbar) {
        // Iterates over a copy. The selection still holds its items after this call.
        for (DownloadItem item : new ArrayList<>(this.selectedItems)) {
            deleteItem(item, snackbar);
        }
    }

    /**
     * Empties the selection, redraws the rows and tells the listener that the selection ended.
     */
    public void clearSelection() {
        this.selectedItems.clear();
        // A full redraw makes every bound row re-evaluate its selection overlay, which now hides.
        notifyDataSetChanged();
        this.actions.onSelectionChanged(this.selectedItems, false);
    }

    /**
     * Receives the watcher's file events (on the watcher's thread) and hands each to the list on
     * the main thread: a new file through AddFileTask, a deleted one through RemoveFileTask.
     */
    public static class DownloadControllerListener implements DirectoryWatcher.ScanListener {
        public final MediaAdapter adapter;

        public DownloadControllerListener(MediaAdapter adapter) {
            this.adapter = adapter;
        }

        public void itemCreated(File file) {
            // Watcher callbacks only post tasks here, so every change to items happens on the main
            // thread.
            this.adapter.uiHandler.post(new AddFileTask(this, file));
        }

        public void itemDeleted(File file) {
            this.adapter.uiHandler.post(new RemoveFileTask(this, file));
        }
    }

    public void release() {
        // Watching stops before uiHandler is cleared, since each watcher event is posted through
        // it.
        this.scanner.stopWatching();
        this.context = null;
        this.actions = null;
        this.uiHandler = null;
        List<DownloadItem> list = this.items;
        if (list != null) {
            for (DownloadItem item : list) {
            }
            this.items.clear();
            // With items null, getItemCount and binding would throw, so release must be the last
            // call on the adapter.
            this.items = null;
        }
        this.scanner = null;
    }
}
