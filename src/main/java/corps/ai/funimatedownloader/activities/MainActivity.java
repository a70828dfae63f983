/*
 * Runs the main screen. A link field's button starts a ListeningExtractTask, lists the videos it
 * finds, saves the preferred one and starts DownloadService for it. The downloads screen and the
 * other screens stack as fragments in home_container. onCreate posts the downloads screen and the
 * rating check to the main handler, opens the billing connection and may start
 * NotificationService. Each other screen is added above the downloads with its own back stack
 * entry, and the back paths keep the first entry. The many listener interfaces let fragments and
 * adapters call back into this activity.
 */
package corps.ai.funimatedownloader.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.services.DownloadService;
import corps.ai.funimatedownloader.services.NotificationService;

import app.common.StorageConfig;
import app.extractor.ListeningExtractTask;
import app.extractor.MediaUtils;
import app.gallery.VideoAdapter;
import app.listener.DismissListener;
import app.listener.FileActionListener;
import app.listener.FragmentNavigator;
import app.listener.MessageListener;
import app.listener.RefreshListener;
import app.listener.Refreshable;
import app.listener.SelectionModeListener;
import app.listener.SnackbarHost;
import app.main.AdFullScreenCallback;
import app.main.AdLoadCallback;
import app.main.ShowDownloadFragmentTask;
import app.model.MediaInfo;
import app.player.AboutFragment;
import app.player.PromoFragment;
import app.player.RatingDialogFragment;
import app.player.SettingsFragment;
import app.player.VideoPlayerFragment2;
import app.player.WebLoginFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a link field whose download button extracts the link and hands the video to
 * DownloadService, and the downloads screen in home_container.
 */
public class MainActivity extends AppCompatActivity implements Refreshable, FragmentNavigator, SelectionModeListener,
        SnackbarHost, FileActionListener, RefreshListener, DismissListener, MessageListener, VideoAdapter.ActivityHost {
    public static boolean themeChanged = false;
    /**
     * Set to ask for a rebuilt downloads screen; onResume clears it before posting
     * ShowDownloadFragmentTask, so each request rebuilds once.
     */
    public static boolean refreshDownloads = false;
    public static boolean playWhenReady = false;

    public FragmentManager fragmentManager;
    /**
     * Tasks posted here run on the UI thread after the current lifecycle callback returns, in the
     * order they were posted.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BillingClient billingClient;
    public int billingRetryCount = 0;
    public EditText linkInput;
    public VideoAdapter videoAdapter;
    /**
     * The list behind videoAdapter; each successful extraction clears and refills it in place, so
     * the adapter always keeps this same list object.
     */
    public final List<MediaInfo> foundItems = new ArrayList<>();

    /**
     * Gives AdFullScreenCallback the activity the interstitial shows over.
     */
    public static class AdCallbackOwner {
        public final MainActivity activity;

        public AdCallbackOwner(MainActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        linkInput = findViewById(R.id.link_input);
        videoAdapter = new VideoAdapter(this, foundItems);
        videoAdapter.host = this;
        RecyclerView foundList = findViewById(R.id.found_list);
        foundList.setLayoutManager(new LinearLayoutManager(this));
        foundList.setAdapter(videoAdapter);
        // The link is trimmed first, so spaces around a pasted link never reach the task.
        findViewById(R.id.download_button).setOnClickListener(view -> extract(linkInput.getText().toString().trim()));

        // Posting instead of running now lets onCreate finish before the downloads screen and the
        // rating check run, the screen first.
        handler.post(new ShowDownloadFragmentTask(this));
        handler.post(new RateRunnable(this));
        // This listener ignores purchase updates; premium is set from queryPurchasesAsync in
        // onBillingReady.
        billingClient = BillingClient.newBuilder(this).setListener((result, purchases) -> { })
                .enablePendingPurchases().build();
        billingClient.startConnection(new AdLoadCallback(this));
        // NotificationService starts only when the setting asks for it and it is not already
        // running; ContextCompat uses startForegroundService from Oreo and startService before it.
        if (StorageConfig.runInBackground && !MediaUtils.isServiceRunning(this, NotificationService.class)) {
            ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "View" action of the video-found notification leaves its link here.
        String notificationUrl = Funimate.settings.prefs.getString("TIKTOK_NOTIFICATION_URL", null);
        // The stored link is cleared after it is read, so it fills the field once and not on every
        // resume.
        if (notificationUrl != null) {
            linkInput.setText(notificationUrl);
            Funimate.settings.clearTikTokNotificationUrl();
        }
        if (refreshDownloads) {
            refreshDownloads = false;
            handler.post(new ShowDownloadFragmentTask(this));
        }
    }

    public void extract(String link) {
        // Both listener callbacks hide the progress again through hideProgress.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ListeningExtractTask task = new ListeningExtractTask();
        task.listener = extractListener;
        // The link goes in as the task's only parameter, and its result comes back through
        // extractListener.
        task.execute(new String[]{link});
    }

    public final ListeningExtractTask.ResultListener extractListener = new ListeningExtractTask.ResultListener() {
        @Override
        public void onSuccess2(List<MediaInfo> items) {
            hideProgress();
            foundItems.clear();
            foundItems.addAll(items);
            videoAdapter.notifyDataSetChanged();
            // The same bundle as NotificationService.enquee.
            MediaInfo item = MediaUtils.selectPreferredQuality(items);
            item.fileName = MediaUtils.extractPostId(item.pageUrl) + ".mp4";
            // The download starts only when saveItem returns true; otherwise the item is listed
            // but nothing is fetched.
            if (Funimate.settings.saveItem(item)) {
                startDownload(item.mediaLink, item.fileName);
            }
        }

        @Override
        public void onError(Exception exception) {
            hideProgress();
            Toast.makeText(MainActivity.this, R.string.failed_to_process, Toast.LENGTH_SHORT).show();
        }
    };

    public void startDownload(String url, String fileName) {
        Bundle bundle = new Bundle();
        // The key YOUTUBE_DOWNLOAD_URL carries the file name, and MEDIA carries the link followed
        // by "|".
        bundle.putString("YOUTUBE_DOWNLOAD_URL", fileName);
        bundle.putString("MEDIA", url + "|");
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("DOWNLOAD_SERVICE_BUNDLE", bundle);
        startService(intent);
    }

    public static void onBillingReady(MainActivity activity) {
        // Premium follows what the store says.
        activity.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
            boolean purchased = false;
            for (Purchase purchase : purchases) {
                purchased |= purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            }
            Funimate.settings.setPremium(purchased);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id opens its screen through showFragment, whose tag also names the back stack
        // entry. The rating prompt is a dialog fragment shown without a back stack entry.
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            showFragment(new SettingsFragment(), "SETTINGS_FRAGMENT");
        } else if (id == R.id.menu_about) {
            showFragment(new AboutFragment(), "ABOUT_FRAGMENT");
        } else if (id == R.id.menu_premium) {
            showFragment(new PromoFragment(), "PROMO_FRAGMENT");
        } else if (id == R.id.menu_login) {
            showFragment(new WebLoginFragment(), "LOGIN_FRAGMENT");
        } else if (id == R.id.menu_rate) {
            new RatingDialogFragment().show(fragmentManager, "RATING_FRAGMENT");
        } else {
            // Ids not handled here go to the superclass so its default handling still applies.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The downloads screen is the first back stack entry: back there leaves the app.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving while the list player is shown and playing moves it to picture-in-picture, the
        // way its pip button does.
        Fragment fragment = fragmentManager.findFragmentByTag("VIDEO_PLAYER_FRAGMENT");
        // isVisible is false while the player is hidden under another screen, so only a shown
        // player enters picture-in-picture.
        if (fragment instanceof VideoPlayerFragment2 && fragment.isVisible()) {
            VideoPlayerFragment2 videoPlayer = (VideoPlayerFragment2) fragment;
            if (videoPlayer.player != null && videoPlayer.player.getPlayWhenReady()
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                // performClick runs the button's own handler, so picture-in-picture starts through
                // the same code as a tap.
                videoPlayer.pipButton.performClick();
            }
        }
    }

    /**
     * Unlike the tagged overload, this only shows an already added fragment and adds no back stack
     * entry.
     */
    public void showFragment(Fragment fragment) {
        // Another screen on top of the downloads (Settings, when a new theme recreates the activity)
        // keeps them hidden: going back shows them.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            fragmentManager.beginTransaction().show(fragment).commit();
        }
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // Hiding the downloads instead of removing them keeps their fragment and state alive;
        // popping this entry reverses the hide and shows them unchanged.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment downloads = fragmentManager.findFragmentByTag("DOWNLOAD_CONTAINER_FRAGMENT");
        if (downloads != null) {
            transaction.hide(downloads);
        }
        transaction.add(R.id.home_container, fragment, tag);
        // The tag is also the back stack entry's name, which replaceFragment pops back to.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public void replaceFragment(Fragment fragment, boolean isSubFragment) {
        // Pops every entry down to and including the one named after this fragment's tag, closing
        // that screen and any screen added above it.
        fragmentManager.popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed2() {
        popBackStack();
    }

    @Override
    public void popBackStack() {
        // At least one entry is always kept so the downloads screen stays; with one entry or none,
        // nothing happens.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void clearFragments() {
        // Flag 0 pops the entries above the one named DOWNLOAD_CONTAINER_FRAGMENT but keeps that
        // entry, which returns to the downloads screen.
        fragmentManager.popBackStack("DOWNLOAD_CONTAINER_FRAGMENT", 0);
    }

    @Override
    public void refresh() {
        // The callback is attached before the ad shows, so AdFullScreenCallback can reach this
        // activity through AdCallbackOwner; with no ad loaded this step is skipped and
        // showInterstitialAd is still called.
        if (Funimate.getInterstitialAd() != null) {
            Funimate.getInterstitialAd().setFullScreenContentCallback(new AdFullScreenCallback(new AdCallbackOwner(this)));
        }
        Funimate.showInterstitialAd(this);
    }

    @Override
    public void onRefresh() {
        handler.post(new ShowDownloadFragmentTask(this));
    }

    @Override
    public void onSelectionModeChanged(boolean selectionModeActive) {
        // The link bar stays hidden for as long as selection mode lasts and shows again when it
        // ends.
        findViewById(R.id.link_bar).setVisibility(selectionModeActive ? View.GONE : View.VISIBLE);
    }

    @Override
    public Snackbar getSnackbar() {
        // Returned unshown and with empty text, anchored to home_container.
        return Snackbar.make(findViewById(R.id.home_container), "", Snackbar.LENGTH_SHORT);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onFileSelected(MediaInfo fileInfo) {
        // The thumbnail is downloaded as "<postId>.jpg", stored first under that name like the video.
        fileInfo.fileName = MediaUtils.extractPostId(fileInfo.pageUrl) + ".jpg";
        // As with videos, the thumbnail download starts only when saveItem returns true.
        if (Funimate.settings.saveItem(fileInfo)) {
            startDownload(fileInfo.thumbnailUrl, fileInfo.fileName);
        }
    }

    @Override
    public void onPathSelected(String path) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the app name, and its text is the path itself.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), path));
        Toast.makeText(this, R.string.link_copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDismiss2() {
        // The language is applied to the resources before recreate, so the rebuilt activity loads
        // its strings in that language.
        MediaUtils.setAppLanguage(this, Funimate.settings.getLanguage());
        recreate();
    }

    @Override
    public void showMessage(String title, String message) {
        // Title and message are joined with one space into a single short toast.
        Toast.makeText(this, title + " " + message, Toast.LENGTH_SHORT).show();
    }
}
