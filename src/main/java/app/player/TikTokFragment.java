/*
 * Lists downloaded .mp4 files from StorageConfig.absoluteDownloadPath in a RecyclerView through a
 * MediaAdapter, and handles that adapter's item callbacks. The lifecycle order matters: onAttach
 * makes the PrefsStore, onCreate makes the adapter, onCreateView finds the views, and
 * onViewCreated wires the layout manager, the DownloadListener and the ad loader to them.
 * Selecting items starts a contextual action mode, and the mode callback and the listener share
 * actionMode and inSelectionMode to start and end it. Per-item actions look up saved MediaInfo by
 * file name and pass the result to the host activity, which is cast to SelectionModeListener,
 * SnackbarHost, FileActionListener, FragmentNavigator and Refreshable, so a host lacking one of
 * these throws ClassCastException. Native ads fill empty slots in the attached rows one at a time,
 * with delayed retries after a failed load.
 */
package app.player;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.snackbar.Snackbar;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.widgets.CustomLinearLayoutManager;

import app.common.StorageConfig;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.gallery.MediaAdapter;
import app.listener.DownloadListener;
import app.listener.FileActionListener;
import app.listener.FragmentNavigator;
import app.listener.Refreshable;
import app.listener.SelectionModeListener;
import app.listener.SnackbarHost;
import app.model.DownloadItem;
import app.model.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TikTokFragment extends Fragment {
    /**
     * getActivity() returns null while the fragment is not attached, so every caller checks the
     * result before casting it to a host interface.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * only carries delayed ad retries, and onDestroy drops any still pending.
     */
    public final Handler handler = new Handler();
    /**
     * Non-null only from onCreateActionMode until the start of onDestroyActionMode;
     * onSelectionChanged uses it to finish an open mode.
     */
    @Nullable
    public ActionMode actionMode;
    public RecyclerView recyclerView;
    public CustomLinearLayoutManager layoutManager;
    public MediaAdapter adapter;
    public PrefsStore preferenceStore;
    public ImageView emptyImage;
    public NestedScrollView nestedScrollView;
    public AdLoader adLoader;
    /**
     * Mirrors the last selected flag passed to onSelectionChanged, so the action mode is started
     * only on a change from false to true.
     */
    public boolean inSelectionMode = false;
    /**
     * Retries run only while this is below 5, and starting at 5 means a failure before any
     * successful load removes ad rows at once. After onAdLoaded resets it to 0, failures at counts
     * 0 to 4 each post a retry that then adds one, so the sixth failure in a row reaches 5 and
     * removes the ad rows.
     */
    public int adRetryCount = 5;
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(@NonNull ActionMode mode, Menu menu) {
            // The context_menu entries (share, delete, select all) become the action bar buttons
            // handled in onActionItemClicked.
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);

            // Kept so that onSelectionChanged can finish this mode when the selection empties.
            actionMode = mode;
            if (getLifecycleActivity() != null) {
                ((SelectionModeListener) getLifecycleActivity()).onSelectionModeChanged(true);
            }

            // getChildAt walks only the rows now attached to the RecyclerView, not every adapter
            // position.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {


                View view = layoutManager.getChildAt(i);
                if (view != null) {
                    // A row without an options_button gives null from findViewById, and the
                    // NullPointerException is caught for that row alone so the loop goes on.
                    try {
                        ImageButton optionButton =
                                view.findViewById(R.id.options_button);


                        optionButton.setVisibility(View.GONE);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // Returning true lets the framework show the action mode; false would cancel it.
            return true;
        }

        // Positive-button handler of the delete dialog; the host must implement SnackbarHost,
        // whose snackbar is passed to the adapter for the delete.
        private void onConfirmDelete(DialogInterface dialogInterface, int i) {


            adapter.deleteSelectedItems(((SnackbarHost) getLifecycleActivity()).getSnackbar());
            adapter.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed and need not be redrawn.
            return false;
        }

        @SuppressLint("IntentReset")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            // Share sends every selected item in one ACTION_SEND_MULTIPLE intent, with the
            // share_text string and a store link built from this package name as EXTRA_TEXT.
            switch (item.getItemId()) {
                case R.id.share:

                    final ArrayList<Uri> multipleFileUris = new ArrayList<>();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    // A wildcard type lets any receiver that accepts multiple streams be offered,
                    // whatever the files' types.
                    shareIntent.setType("*/*");

                    String shareText = getResources().getString(R.string.share_text);
                    StringBuilder finalshareText = new StringBuilder();
                    finalshareText.append(shareText).append(" ").append("https://play.google.com/store/apps/details?id=").append(getContext().getPackageName());

                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            finalshareText.toString());

                    // With no adapter nothing is started; otherwise every uri in selectedItems
                    // goes into EXTRA_STREAM.
                    if (adapter != null) {
                        for (DownloadItem selected : adapter.selectedItems) {
                            multipleFileUris.add(selected.uri);
                        }
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, multipleFileUris);

                        if (getLifecycleActivity() != null) {
                            // Started from the fragment, so the result for request code 1024 comes
                            // to this fragment's onActivityResult, which asks the host to refresh.
                            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share_video_via)), 1024);
                        }
                    }
                    // Falls through to return false; the action mode stays open after sharing.
                    break;

                case R.id.delete:

                    // Delete asks first; only the positive button reaches onConfirmDelete, the
                    // negative one just closes the dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    String areYouSureText = getString(R.string.are_you_sure) + "?";
                    alertDialog.setMessage(areYouSureText);
                    alertDialog.setIcon(R.drawable.ic_warning_red_24dp);
                    alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        dialog.dismiss();
                    });

                    alertDialog.setPositiveButton(getString(R.string.yes), this::onConfirmDelete);
                    alertDialog.show();

                    return true;

                case R.id.select_all:

                    // Posted to the fragment view's message queue, so the rows change on a later
                    // main-thread pass instead of inside the menu click.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < layoutManager.getChildCount(); i++) {


                                // Looks up adapter positions 0 to childCount-1; a position with no
                                // attached view returns null and is skipped.
                                View view = layoutManager.findViewByPosition(i);
                                if (view != null) {
                                    try {
                                        RelativeLayout selection =
                                                view.findViewById(R.id.selection_layout);
                                        ImageButton optionButton =
                                                view.findViewById(R.id.options_button);

                                        selection.setVisibility(View.VISIBLE);
                                        optionButton.setVisibility(View.GONE);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // Marks the items as selected in the adapter after the attached rows
                            // have been changed.
                            adapter.selectItems();
                        }
                    });


            }
            // Share and select all reach here, as does any menu id not matched above.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Cleared first: the mode is finishing, and finishing it again from here would call
            // this method again without end.
            actionMode = null;
            // adapter is null after onDestroy and adapter.actions before onViewCreated; the catch
            // keeps either case from stopping the rest of the teardown.
            try {
                // Passes a null list with selected false. The listener set in onViewCreated
                // ignores the list and, with no active mode, only records the change.
                adapter.actions.onSelectionChanged(null, false);
                // Empties the list that share and delete read, so a new mode starts with nothing
                // selected.
                adapter.selectedItems.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getLifecycleActivity() != null) {
                ((SelectionModeListener) getLifecycleActivity()).onSelectionModeChanged(false);
            }


            if (actionMode != null) {
                actionMode.finish();
            }

            // Undoes onCreateActionMode and select all on the attached rows: the selection overlay
            // is hidden and the options button shown again.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {


                View view = layoutManager.getChildAt(i);
                if (view != null) {
                    try {
                        RelativeLayout selection =
                                view.findViewById(R.id.selection_layout);
                        ImageButton optionButton =
                                view.findViewById(R.id.options_button);

                        selection.setVisibility(View.GONE);

                        optionButton.setVisibility(View.VISIBLE);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
    };

    /**
     * Called by the AdLoader for each loaded native ad. Row tags mark what a row is: "view" is a
     * content row, "AD_LOADED" is a filled ad slot, and any other tag is a slot still empty; the
     * ad goes only where the adapter item at that position also has selected set. A row with a
     * null tag throws on toString() and is skipped by the inner catch.
     */
    public void showNativeAd(NativeAd nativeAd) {

        boolean showAd = false;

        // Put the ad into the first ad slot that has no ad yet
        try {

            // First pass: the ad goes into the first qualifying row with a native_ad_container,
            // which is then tagged "AD_LOADED" so later ads pass over it.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {


                View view = layoutManager.findViewByPosition(i);
                if (view != null) {
                    try {

                        if (!view.getTag().toString().equalsIgnoreCase("view")) {

                            if (!view.getTag().toString().equalsIgnoreCase("AD_LOADED")) {
                                if (adapter.getItemAt(i).selected) {
                                    TemplateView templateView = view.findViewById(R.id.native_ad_container);

                                    if (templateView != null) {
                                        templateView.setNativeAd(nativeAd);
                                        templateView.setVisibility(View.VISIBLE);
                                        view.setTag("AD_LOADED");
                                        break;
                                    }

                                }
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load another ad while empty ad slots remain
        try {
            // Second pass: if another empty qualifying slot is still attached, one more ad is
            // requested. For example, with rows tagged view, ad, ad, the first ad fills position
            // 1, this pass finds position 2 and loads again, the next ad fills 2, and the chain
            // stops.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View view = layoutManager.findViewByPosition(i);
                if (view != null) {
                    try {

                        if (!"view".equalsIgnoreCase(view.getTag().toString()) && !"AD_LOADED".equalsIgnoreCase(view.getTag().toString())) {
                            if (adapter.getItemAt(i).selected) {
                                showAd = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (showAd) {
                loadNativeAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Vertical and not reversed, so position 0 is at the top.
        layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);


        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 14 off-screen rows as views before they go back to the shared recycled pool.
        recyclerView.setItemViewCacheSize(14);
        // The adapter from onCreate and the RecyclerView from onCreateView must both exist by now.
        recyclerView.setAdapter(adapter);


        // Replaces any earlier listener; the adapter calls these methods for item events, and
        // onDestroyActionMode calls onSelectionChanged directly.
        adapter.actions = new DownloadListener() {
            @Override
            public void onShareItem(DownloadItem item) {
                Uri contentUri = item.uri;
                // The MIME type is looked up from the mp4 extension, and a null result falls back
                // to "video/" below, overriding the first setType.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                String shareText = getResources().getString(R.string.share_text);
                String storeLink = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + " " + storeLink);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setType(mimeType == null ? "video/" : mimeType);
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                if (getLifecycleActivity() != null) {
                    // Started from the activity rather than the fragment, so this result goes to
                    // the activity's onActivityResult, unlike the multi-share.
                    getLifecycleActivity().startActivityForResult(Intent.createChooser(shareIntent,
                            getResources().getString(R.string.share_video_via)), 1024);
                }
            }

            // Keys the PrefsStore lookup by the file name of the item's uri; with a match, the
            // host gets the MediaInfo and a rewarded ad is shown, otherwise a snackbar reports
            // failed_to_copy_link.
            @Override
            public void onItemLongPressed(DownloadItem item) {
                Uri contentUri = item.uri;
                String uid = MediaUtils.getFileName(getContext(), contentUri);
                MediaInfo entry = preferenceStore.findItem(uid);

                if (entry != null) {

                    if (getLifecycleActivity() != null) {
                        ((FileActionListener) getLifecycleActivity()).onFileSelected(entry);
                        Funimate.showRewardedAd(getLifecycleActivity());
                    }

                } else {

                    Snackbar.make(getView(), R.string.failed_to_copy_link, Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSelectionCleared() {
                updateEmptyState();
            }

            // The first selection (inSelectionMode false, selected true) starts the action mode.
            // Deselecting with a mode open finishes it, and onDestroyActionMode then calls back
            // here with false while actionMode is already null, so only inSelectionMode is updated
            // and the call does not repeat.
            @Override
            public void onSelectionChanged(List<DownloadItem> items, boolean selected) {
                if (!inSelectionMode && selected) {
                    if (getLifecycleActivity() != null) {
                        getLifecycleActivity().startActionMode(actionModeCallback);
                    }
                } else if (actionMode != null && !selected) {
                    actionMode.finish();
                }

                inSelectionMode = selected;

            }


            // Same lookup as a long press, but the host receives entry.mediaLink through
            // onPathSelected.
            @Override
            public void onCopyDownloadLink(DownloadItem item) {
                Uri contentUri = item.uri;
                String uid = MediaUtils.getFileName(getContext(), contentUri);
                MediaInfo entry = preferenceStore.findItem(uid);

                if (entry != null) {

                    if (getLifecycleActivity() != null) {
                        ((FileActionListener) getLifecycleActivity()).onPathSelected(entry.mediaLink);
                    }

                } else {
                    Snackbar.make(getView(), R.string.failed_to_copy_link, Snackbar.LENGTH_SHORT).show();
                }

            }

            // Opens a player fragment on the unselected items, starting at the item found at
            // position. Example: items A (selected), B, C with position 2 give the list [B, C] and
            // index 1. Matching is by a case-insensitive uri path compare, the last match wins,
            // and the index stays 0 when nothing matches.
            @Override
            public void onItemsRemoved(List<DownloadItem> items, int position) {

                try {
                    DownloadItem item = items.get(position);
                    ArrayList<DownloadItem> mItems = new ArrayList<>();
                    Fragment fragment;
                    int menuPosition = 0;
                    for (DownloadItem mitem : items) {
                        if (!mitem.selected) {
                            mItems.add(mitem);

                        }
                    }
                    for (DownloadItem mitem : mItems) {

                        if (mitem.uri.getPath().equalsIgnoreCase(item.uri.getPath())) {
                            menuPosition = mItems.indexOf(mitem);

                        }
                    }
                    // Both branches pass the same bundle keys; when MediaUtils.isOreoOrLater() is
                    // true the player is VideoPlayerFragment2 under tag VIDEO_PLAYER_FRAGMENT,
                    // otherwise VideoPlayerFragment under VIDEO_PLAYER_LOWER_FRAGMENT.
                    if (MediaUtils.isOreoOrLater()) {
                        fragment = new VideoPlayerFragment2();
                        Bundle bundle = new Bundle();

                        bundle.putBoolean("SHOW_SAVE", false);


                        bundle.putInt("CURRENT_POSITION", menuPosition);
                        bundle.putString("VIDEO_PLAYER_FRAGMENT_TITLE", "");
                        bundle.putParcelableArrayList("MEDIA_LIST", mItems);

                        fragment.setArguments(bundle);

                        if (getLifecycleActivity() != null) {
                            ((FragmentNavigator) getLifecycleActivity()).showFragment(fragment, "VIDEO_PLAYER_FRAGMENT");
                        }
                    } else {
                        fragment = new VideoPlayerFragment();
                        Bundle bundle = new Bundle();

                        bundle.putBoolean("SHOW_SAVE", false);


                        bundle.putInt("CURRENT_POSITION", menuPosition);
                        bundle.putString("VIDEO_PLAYER_FRAGMENT_TITLE", "");
                        bundle.putParcelableArrayList("MEDIA_LIST", mItems);

                        fragment.setArguments(bundle);

                        if (getLifecycleActivity() != null) {
                            ((FragmentNavigator) getLifecycleActivity()).showFragment(fragment, "VIDEO_PLAYER_LOWER_FRAGMENT");
                        }
                    }


                } catch (Exception e) {
                    // An out-of-range position or a uri with no path ends here; the adapter is
                    // told to redraw its whole list.
                    e.printStackTrace();
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception f) {
                        f.printStackTrace();
                    }
                }


            }

            @Override
            public void onSetAsItem(DownloadItem item) {
                // Acts only on unselected items; the uri path is wrapped back into a file: Uri and
                // offered through an ACTION_ATTACH_DATA chooser.
                if (!item.selected) {

                    String path = item.uri.getPath();
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                    intent.putExtra("jpg", "image/*");
                    Intent chooser = Intent.createChooser(intent,
                            getContext().getResources().getString(R.string.set_as));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    startActivity(chooser);
                }
            }

            @Override
            public void onDeleteItem(DownloadItem item) {
                if (getLifecycleActivity() != null) {
                    // Deletes one item with the host's snackbar, and only while the fragment is
                    // attached.
                    adapter.deleteItem(item, ((SnackbarHost) getLifecycleActivity()).getSnackbar());
                }
            }

            // Same lookup as above, but the host receives entry.pageUrl.
            @Override
            public void onCopyLink(DownloadItem item) {
                Uri contentUri = item.uri;
                String uid = MediaUtils.getFileName(getContext(), contentUri);
                MediaInfo entry = preferenceStore.findItem(uid);

                if (entry != null) {

                    if (getLifecycleActivity() != null) {
                        ((FileActionListener) getLifecycleActivity()).onPathSelected(entry.pageUrl);
                    }

                } else {
                    Snackbar.make(getView(), R.string.failed_to_copy_link, Snackbar.LENGTH_SHORT).show();
                }
            }

            // Opens entry.pageUrl with ACTION_VIEW, pinned to a specific package when it is
            // installed. If no activity handles it, an unpinned intent is tried; if that also
            // fails, or no entry is found, a snackbar reports failed_to_open_in_tiktok.
            @Override
            public void onItemRenamed(DownloadItem item) {

                Uri contentUri = item.uri;
                String uid = MediaUtils.getFileName(getContext(), contentUri);
                MediaInfo entry = preferenceStore.findItem(uid);

                if (entry != null) {
                    Uri uri = Uri.parse(entry.pageUrl);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);


                    if (MediaUtils.isPackageInstalled(getContext(), "com.avcrbt.funimate")) {
                        intent.setPackage("com.avcrbt.funimate");
                    }
                    // The page opens as its own document task, and the opened activity is not kept
                    // in the back stack once left.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {

                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent browserIntent =
                                new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException noViewer) {
                            Snackbar.make(getView(), R.string.failed_to_open_in_tiktok, Snackbar.LENGTH_SHORT).show();
                        }
                    }

                } else {

                    Snackbar.make(getView(), R.string.failed_to_open_in_tiktok, Snackbar.LENGTH_SHORT).show();
                }
            }


            @Override
            public void onSelectAll() {
                updateEmptyState();
                updateEmptyState();
            }

            // Clearing the whole selection triggers a new native ad request.
            @Override
            public void onDeselectAll() {
                loadNativeAd();
            }
        };
        // Sets the empty image or the list for the adapter's current contents before any event
        // arrives.
        updateEmptyState();


        // The loader is only built here; ads are requested through loadNativeAd, called from
        // onDeselectAll, from retries and from the showNativeAd chain.
        try {
            adLoader = new AdLoader.Builder(view.getContext(), getString(R.string.native_banner))
                    .forNativeAd(this::showNativeAd)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            // After onDestroy the adapter is gone: nothing to retry or remove.
                            if (adapter == null) {
                                return;
                            }
                            // Each retry waits 3000 ms on the handler, which onDestroy clears.
                            if (adRetryCount < 5) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryAdLoad(TikTokFragment.this);
                                        adRetryCount++;
                                    }
                                }, 3000);
                            } else {
                                // Once retries run out, the ad rows are taken out of the list.
                                adapter.removeAdItems();
                            }

                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // A success resets the budget, so a later run of failures gets its
                            // retries again.
                            adRetryCount = 0;
                        }
                    })
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void retryAdLoad(TikTokFragment fragment) {
        fragment.loadNativeAd();
    }

    /**
     * Shows the empty image when the adapter holds no video items and the scroll view otherwise;
     * before the views and adapter exist, or after onDestroy, nothing changes.
     */
    public final void updateEmptyState() {
        if (emptyImage != null && adapter != null) {

            if (adapter.getVideoItems().isEmpty()) {
                emptyImage.setVisibility(View.VISIBLE);
                nestedScrollView.setVisibility(View.GONE);
            } else {
                emptyImage.setVisibility(View.GONE);
                nestedScrollView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Requests nothing while a load is already running or when the settings report a premium user;
     * adLoader must already be built by onViewCreated.
     */
    public final void loadNativeAd() {
        if (!adLoader.isLoading()) {

            if (!Funimate.settings.isPremium()) {

                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Any result, including the share chooser's request 1024, makes the host reload its content.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (getLifecycleActivity() != null) {
            ((Refreshable) getLifecycleActivity()).refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Made on attach, so the listener lookups have a PrefsStore before any item event.
        preferenceStore = new PrefsStore(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view exists, since onViewCreated attaches it to the RecyclerView.
        adapter = new MediaAdapter(TikTokFragment.this.getContext(), StorageConfig.absoluteDownloadPath, ".mp4");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View parent = inflater.inflate(R.layout.fragment_tik_tok, container, false);
        emptyImage = parent.findViewById(R.id.no_picture);
        nestedScrollView = parent.findViewById(R.id.picture_nested);
        recyclerView = parent.findViewById(R.id.tiktok_recycler);


        return parent;
    }

    /**
     * Nulling the adapter is what onAdFailedToLoad checks; removing the handler's messages drops
     * any pending ad retry.
     */
    @Override
    public void onDestroy() {

        if (adapter != null) {

            adapter.release();
            adapter = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is made here only when the field is null, with the same path and extension
        // as in onCreate.
        if (adapter == null && getContext() != null)
            adapter = new MediaAdapter(getContext(), StorageConfig.absoluteDownloadPath, ".mp4");

    }
}
