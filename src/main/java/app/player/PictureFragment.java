/*
 * Shows the saved .jpg pictures from the download folder in a two- or four-column grid and answers
 * the adapter's item callbacks: set as, share, delete, and opening a picture in a slider fragment.
 * onCreate builds the adapter and its listener, onCreateView binds the grid and the empty
 * placeholder, and onViewCreated builds the native AdLoader. Ads are requested from onDeselectAll
 * and again from placeNativeAd while empty ad slots remain. A failed load is retried every 3
 * seconds, up to five times. onDestroy nulls the adapter and clears the handler, and the ad
 * callbacks check this so they stop after teardown.
 */
package app.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import app.common.StorageConfig;
import app.extractor.MediaUtils;
import app.gallery.MediaAdapter;
import app.listener.DownloadListener;
import app.listener.FragmentNavigator;
import app.listener.SnackbarHost;
import app.model.DownloadItem;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.widgets.CustomGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends Fragment {
    /**
     * Returns null once the fragment is detached, so every caller checks before using the
     * activity.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    /**
     * Taken from StorageConfig when the fragment is constructed; the adapter and the slider title
     * both derive from it.
     */
    public final String downloadPath = StorageConfig.absoluteDownloadPath;

    public RecyclerView recyclerView;
    public ImageView noPictureView;
    public NestedScrollView nestedScrollView;
    public MediaAdapter adapter;
    public CustomGridLayoutManager layoutManager;

    public AdLoader adLoader;
    public DownloadItem selectedMedia;

    public Handler handler;
    /**
     * Counts consecutive failed ad loads. onAdLoaded resets it, and once it reaches five the ad
     * items are removed instead of retried.
     */
    public int adFailureCount = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PreferenceManager.getDefaultSharedPreferences(context);
        context.getSharedPreferences(context.getPackageName(), 0).edit();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs the delayed ad retries on the main thread; onDestroy removes its pending callbacks.
        handler = new Handler(Looper.getMainLooper());
        adapter = new MediaAdapter(getContext(), downloadPath, ".jpg");
        adapter.setPictureMode(true);
        adapter.actions = new DownloadListener() {

            @Override
            public void onSelectionCleared() {
                updateEmptyState();
            }

            @Override
            public void onSelectionChanged(List<DownloadItem> selectedItems, boolean fragment) {
            }

            @Override
            public void onCopyLink(DownloadItem downloadItem) {
            }

            @Override
            public void onSetAsItem(DownloadItem downloadItem) {
                // Acts only on an unselected item, so it does nothing while the item is part of a
                // selection.
                if (!downloadItem.selected) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(downloadItem.uri, "image/*");
                    intent.putExtra("jpg", "image/*");
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    if (getLifecycleActivity() != null) {
                        // Offers the "Set as" chooser with the picture's uri under request code
                        // 2311.
                        getLifecycleActivity().startActivityForResult(
                                Intent.createChooser(intent, getResources().getString(R.string.set_as)), 2311);
                    }
                }
            }

            @Override
            public void onItemsRemoved(List<DownloadItem> downloadItem, int position) {
                // position indexes the full list, but the slider gets only unselected items, so
                // the index is recomputed by matching uri paths. Example: [A selected, B, C] with
                // position 2 picks C; the filtered list is [B, C], so CURRENT_POSITION is 1. If
                // the tapped item is itself selected it is absent from the filtered list, and the
                // position stays 0.
                DownloadItem item = downloadItem.get(position);
                ArrayList<DownloadItem> downloadItems_updated = new ArrayList<>();
                for (DownloadItem mediaItem : downloadItem) {

                    if (!mediaItem.selected) {
                        downloadItems_updated.add(mediaItem);
                    }
                }

                int finalPostion = 0;
                for (DownloadItem mediaItem : downloadItems_updated) {

                    if (mediaItem.uri.getPath().equalsIgnoreCase(item.uri.getPath())) {
                        finalPostion = downloadItems_updated.indexOf(mediaItem);
                    }
                }

                // SHOW_SAVE is true unless the download path contains the checked substring.
                boolean b = !downloadPath.contains("Instagram");
                String appSourceName = MediaUtils.getAppSourceName(downloadPath);
                Fragment fragment = new PictureViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PICTURE_SLIDER_FRAGMENT_TITLE", appSourceName);
                bundle.putString("PICTURE_SLIDER_FRAGMENT_EXTENSION", ".jpg");
                bundle.putBoolean("SHOW_SAVE", b);
                bundle.putBoolean("SHOW_BOTTOMSHEET", false);
                bundle.putInt("CURRENT_POSITION", finalPostion);
                bundle.putParcelableArrayList("MEDIA_LIST", downloadItems_updated);
                fragment.setArguments(bundle);
                // The activity must implement both SnackbarHost and FragmentNavigator, or these
                // casts throw ClassCastException.
                if (getLifecycleActivity() != null) {
                    ((SnackbarHost) getLifecycleActivity()).hideProgress();
                    ((FragmentNavigator) getLifecycleActivity()).showFragment(fragment, "PICTURE_SLIDER_FRAGMENT");
                }
            }

            @Override
            public void onItemLongPressed(DownloadItem downloadItem) {

            }

            // This handler deletes the item. Without the write permission it
            // only requests it and keeps the item in selectedMedia for use after the permission
            // result.
            @Override
            public void onDeleteItem(DownloadItem downloadItem) {
                selectedMedia = downloadItem;
                if (ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1281);
                } else {
                    if (getLifecycleActivity() != null) {
                        // The activity's snackbar is passed so the adapter can show its delete
                        // feedback; the placeholder is refreshed afterwards either way.
                        adapter.deleteItem(downloadItem, ((SnackbarHost) getLifecycleActivity()).getSnackbar());
                    }
                    updateEmptyState();
                }
            }

            @Override
            public void onShareItem(DownloadItem downloadItem) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("image/jpeg");
                String shareText = getResources().getString(R.string.share_text);
                // The shared text ends with the app's store page link, built from the package
                // name.
                String storeLink = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("android.intent.extra.TEXT", shareText + " " + storeLink);
                intent.putExtra("android.intent.extra.STREAM", downloadItem.uri);
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                if (getLifecycleActivity() != null) {
                    getLifecycleActivity().startActivityForResult(
                            Intent.createChooser(intent, getResources().getString(R.string.share_image_via)), 1024);
                }
            }

            @Override
            public void onItemRenamed(DownloadItem downloadItem) {
            }

            @Override
            public void onCopyDownloadLink(DownloadItem downloadItem) {
            }

            @Override
            public void onSelectAll() {
                // Refreshes the placeholder visibility after a select-all.
                updateEmptyState();
            }

            @Override
            public void onDeselectAll() {
                Log.d("FunimatePicture_Fragment", "requestAd: ");
                // Clearing the selection is the point where a new native ad is requested.
                loadAd();
            }
        };

    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_tik_tok, viewGroup, false);
        recyclerView = inflate.findViewById(R.id.tiktok_recycler);
        noPictureView = inflate.findViewById(R.id.no_picture);
        nestedScrollView = inflate.findViewById(R.id.picture_nested);
        // Starts with two columns; onConfigurationChanged switches to four in landscape.
        layoutManager = new CustomGridLayoutManager(getContext(), 2);
        layoutManager.scrollCallback = new CustomGridLayoutManager.ScrollCallback() {};
        // Not of a fixed size: the grid sits inside a NestedScrollView and grows and shrinks as
        // pictures come and go.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Called right after binding, so the placeholder matches the items the adapter already
        // holds.
        updateEmptyState();
        try {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        } catch (Exception ex) {
            MediaUtils.printError(ex);
            ex.printStackTrace();
        }
        return inflate;
    }

    public final void loadAd() {
        // Requires adLoader, which onViewCreated builds. It skips while a request is still
        // running, so overlapping callers do not stack requests, and it never loads ads for
        // premium users.
        if (adLoader.isLoading() || Funimate.settings.isPremium()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    public final void updateEmptyState() {
        // Before onCreateView runs, or after onDestroy nulls the adapter, there is nothing to
        // toggle, so the call is a no-op.
        if (noPictureView != null && adapter != null) {
            if (adapter.getVideoItems().isEmpty()) {
                noPictureView.setVisibility(View.VISIBLE);
                nestedScrollView.setVisibility(View.GONE);
            } else {
                noPictureView.setVisibility(View.GONE);
                nestedScrollView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Each loaded ad is handed to placeNativeAd, which fills one slot. The listener drives
            // the retry cycle below.
            adLoader = new AdLoader.Builder(view.getContext(), getString(R.string.native_banner))
                    .forNativeAd(this::placeNativeAd)
                    .withAdListener(new AdListener(){

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            // After onDestroy the adapter and handler are gone: nothing to retry.
                            if (adapter == null) {
                                return;
                            }
                            // Traced from zero: each failure while the count is below five
                            // schedules loadAd three seconds later and bumps the count when the
                            // retry runs. After five retries the count is 5, so the sixth
                            // consecutive failure removes the ad items instead.
                            if(adFailureCount < 5) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryLoadAd(PictureFragment.this);
                                        adFailureCount++;
                                    }
                                }, 3000);
                            } else {
                                adapter.removeAdItems();
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adFailureCount = 0;
                        }
                    }).build();

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * The delete that asked for the storage permission goes ahead with selectedMedia once it is
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The second onDeleteItem call now passes the permission check and deletes the item kept
        // in selectedMedia. A denial or an empty result leaves the item in place.
        if (requestCode == 1281 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && selectedMedia != null) {
            adapter.actions.onDeleteItem(selectedMedia);
        }
    }

    public static void retryLoadAd(PictureFragment fragment) {
        fragment.loadAd();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    
    /**
     * Walks the visible children of the grid. Tag "view" marks a picture cell, "AD_LOADED" marks a
     * filled ad cell, and any other tag is an ad slot candidate.
     */
    public void placeNativeAd(NativeAd nativeAd) {
        // Fill the first visible ad slot that has no ad yet
        try {
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                final View x = this.layoutManager.getChildAt(i);
                if(x != null) {
                    try {
                        if (!x.getTag().toString().equalsIgnoreCase("view")) {
                            if (!x.getTag().toString().equalsIgnoreCase("AD_LOADED")) {
                                // A candidate is filled only when the entry at index i in
                                // adapter.items is selected and the cell has a native ad
                                // container. The first such cell takes the ad and is retagged, so
                                // one ad fills exactly one slot.
                                if(adapter.items.get(i).selected) {
                                    TemplateView templateView = x.findViewById(R.id.native_ad_container);
                                    if (templateView != null) {
                                        templateView.setNativeAd(nativeAd);
                                        templateView.setVisibility(View.VISIBLE);
                                        x.setTag("AD_LOADED");
                                        break;
                                    }
                                }

                            }
                        }
                    } catch (Exception ignore) {
                        // A cell without a tag throws here on toString; catching it per cell lets
                        // the walk continue with the next child.
                        ignore.printStackTrace();
                    }
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        // Request another ad while empty ad slots remain
        try {

            // The second pass uses the same test as the first. If another unfilled slot remains, a
            // further ad is requested, so slots fill one ad at a time until none is left.
            boolean b = false;
            for (int i = 0; i < layoutManager.getChildCount(); i++) {

                View x = layoutManager.getChildAt(i);
                if (x != null) {
                    try {
                        if (!"view".equalsIgnoreCase(x.getTag().toString())
                                && !"AD_LOADED".equalsIgnoreCase(x.getTag().toString())) {
                            if(adapter.items.get(i).selected) {
                                b = true;
                                break;
                            }
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }

            }
            if (b) {
                loadAd();
            }
        } catch (Exception ignore) { ignore.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Landscape shows four columns and every other orientation shows two.
        this.layoutManager.setSpanCount(configuration.orientation == 2 ? 4 : 2);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order matters. The adapter is released and detached from the grid, then set to
        // null so a late ad failure returns early. The handler's pending retries are removed
        // before the handler itself is dropped.
        adapter.release();
        if(recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
