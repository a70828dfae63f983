/*
 * Opens a media file handed over by an ACTION_VIEW intent and picks the screen from the MIME type
 * prefix: audio goes to a music player, images to a picture viewer, and video to one of two player
 * fragments chosen by whether the device runs Android O or later. Each handler builds a
 * DownloadItem from the Uri's path, sets the Uri on it, and removes other visible media fragments.
 * It then either reuses a fragment already held under its tag or adds a new one with arguments.
 * The tag strings are the state shared across the class: back handling, leaving the app and
 * picture-in-picture all look fragments up by the same tags. When the activity is destroyed it may
 * start a foreground notification service.
 */
package corps.ai.funimatedownloader.activities;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.Display;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.services.NotificationService;

import app.common.StorageConfig;
import app.extractor.MediaUtils;
import app.listener.FragmentNavigator;
import app.listener.Refreshable;
import app.model.DownloadItem;
import app.player.MusicPlayerFragment;
import app.player.PictureViewFragment;
import app.player.PlayerFragment;
import app.player.PlayerFragment2;

import java.io.File;

public class MediaActivity extends AppCompatActivity implements Refreshable, FragmentNavigator {
    /**
     * Set in onCreate before any intent is handled; every handler and both add and remove helpers
     * go through this manager.
     */
    public FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in force when the activity's views are
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        fragmentManager = getSupportFragmentManager();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only a VIEW intent that carries a MIME type is handled, and the type prefix picks the
        // screen: "video/mp4", for example, goes to handleVideoIntent. Any other action, a missing
        // type or an unknown prefix closes the activity at once.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if (type.startsWith("audio/")) {
                handleAudioIntent(intent);
            } else if (type.startsWith("image/")) {
                handleImageIntent(intent);
            } else if (type.startsWith("video/")) {
                handleVideoIntent(intent);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Runs when the activity already exists and receives a new intent. Dispatch matches
        // onCreate, but an unmatched action or type is ignored and the current screen stays open.
        super.onNewIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if (type.startsWith("audio/")) {
                handleAudioIntent(intent);
            } else if (type.startsWith("image/")) {
                handleImageIntent(intent);
            } else if (type.startsWith("video/")) {
                handleVideoIntent(intent);
            }
        }
    }

    /**
     * Plays a video. The file path from the intent's Uri becomes a DownloadItem, and its uri field
     * is then set to the intent Uri itself. On Oreo or later the PLAYER_FRAGMENT tag holds a
     * PlayerFragment2; earlier versions use PLAYER_LOWER_FRAGMENT with PlayerFragment.
     */
    public final void handleVideoIntent(Intent intent) {
        Uri media = intent.getData();
        // A missing Uri, or one without a path, shows an error toast and hands a back press to the
        // dispatcher instead of opening anything.
        if (media != null && media.getPath() != null) {
            DownloadItem mediaItem = MediaUtils.buildMediaItem(new File(media.getPath()));
            mediaItem.uri = media;
            // Visible image and music screens are removed first, so the player is the only media
            // screen shown.
            Fragment sliderFragment = fragmentManager.findFragmentByTag("SLIDER_FRAGMENT");
            if (sliderFragment != null && sliderFragment.isVisible()) {
                removeFragment(sliderFragment);
            }
            Fragment musicFragment = fragmentManager.findFragmentByTag("MUSIC_FRAGMENT");
            if (musicFragment != null && musicFragment.isVisible()) {
                removeFragment(musicFragment);
            }
            Fragment pictureSliderFragment = fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT");
            if (pictureSliderFragment != null && pictureSliderFragment.isVisible()) {
                removeFragment(pictureSliderFragment);
            }
            Fragment playerFragment;
            String tag;
            if (MediaUtils.isOreoOrLater()) {
                playerFragment = fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
                // An existing player under the tag is reused: it gets the new item and title and
                // prepares again, and the method returns without adding a fragment.
                if (playerFragment instanceof PlayerFragment2) {
                    PlayerFragment2 player = (PlayerFragment2) playerFragment;
                    player.mediaItem = mediaItem;
                    player.titleView.setText(MediaUtils.getFileName(this, mediaItem.uri));
                    player.preparePlayer();
                    return;
                } else {
                    // Otherwise a new player is made that starts at position 0 with PLAY_ALONE
                    // set, and it is added under its tag further down.
                    playerFragment = new PlayerFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putInt("CURRENT_POSITION", 0);
                    bundle.putParcelable("MEDIA", mediaItem);
                    bundle.putBoolean("PLAY_ALONE", true);
                    playerFragment.setArguments(bundle);
                    tag = "PLAYER_FRAGMENT";
                }
            } else {
                // The pre-Oreo path mirrors the one above with PlayerFragment, but sets no title
                // on reuse.
                playerFragment = fragmentManager.findFragmentByTag("PLAYER_LOWER_FRAGMENT");
                if (playerFragment instanceof PlayerFragment) {
                    PlayerFragment player = (PlayerFragment) playerFragment;
                    player.media = mediaItem;
                    player.preparePlayer();
                    return;
                } else {
                    playerFragment = new PlayerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("CURRENT_POSITION", 0);
                    bundle.putParcelable("MEDIA", mediaItem);
                    bundle.putBoolean("PLAY_ALONE", true);
                    playerFragment.setArguments(bundle);
                    tag = "PLAYER_LOWER_FRAGMENT";
                }
            }
            // Reached only when a new player was created; addFragment also records it on the back
            // stack.
            addFragment(playerFragment, tag);
        } else {
            Toast.makeText(this, R.string.error_playing_video, Toast.LENGTH_LONG).show();
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Plays audio in MusicPlayerFragment after removing any visible image screen or video player
     * under either tag. An existing music fragment is reused by giving it the new item, showing
     * the title and initialising its player again.
     */
    public final void handleAudioIntent(Intent intent) {
        Uri media = intent.getData();
        if (media != null && media.getPath() != null) {
            DownloadItem mediaItem = MediaUtils.buildMediaItem(new File(media.getPath()));
            mediaItem.uri = media;
            Fragment sliderFragment = fragmentManager.findFragmentByTag("SLIDER_FRAGMENT");
            if (sliderFragment != null && sliderFragment.isVisible()) {
                removeFragment(sliderFragment);
            }
            Fragment playerFragment = fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
            if (playerFragment != null && playerFragment.isVisible()) {
                removeFragment(playerFragment);
            }
            Fragment playerLowerFragment = fragmentManager.findFragmentByTag("PLAYER_LOWER_FRAGMENT");
            if (playerLowerFragment != null && playerLowerFragment.isVisible()) {
                removeFragment(playerLowerFragment);
            }
            Fragment pictureSliderFragment = fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT");
            if (pictureSliderFragment != null && pictureSliderFragment.isVisible()) {
                removeFragment(pictureSliderFragment);
            }
            Fragment musicFragment = fragmentManager.findFragmentByTag("MUSIC_FRAGMENT");
            if (musicFragment instanceof MusicPlayerFragment) {
                MusicPlayerFragment player = (MusicPlayerFragment) musicFragment;
                player.mediaItem = mediaItem;
                player.showTitle();
                player.initPlayer();
            } else {
                musicFragment = new MusicPlayerFragment();
                Bundle bundle = new Bundle();
                // URL is stored as null; the local file reaches the player through the MEDIA
                // argument.
                bundle.putString("URL", null);
                bundle.putInt("CURRENT_POSITION", 0);
                bundle.putParcelable("MEDIA", mediaItem);
                bundle.putBoolean("PLAY_ALONE", true);
                musicFragment.setArguments(bundle);
                addFragment(musicFragment, "MUSIC_FRAGMENT");
            }
        } else {
            Toast.makeText(this, R.string.error_playing_music, Toast.LENGTH_LONG).show();
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Shows an image in PictureViewFragment under the SLIDER_FRAGMENT tag after removing visible
     * music, video and PICTURE_SLIDER fragments. An existing viewer just switches to the new item
     * through showMedia.
     */
    public final void handleImageIntent(Intent intent) {
        Uri media = intent.getData();
        if (media != null && media.getPath() != null) {
            DownloadItem mediaItem = MediaUtils.buildMediaItem(new File(media.getPath()));
            mediaItem.uri = media;
            Fragment musicFragment = fragmentManager.findFragmentByTag("MUSIC_FRAGMENT");
            if (musicFragment != null && musicFragment.isVisible()) {
                removeFragment(musicFragment);
            }
            Fragment playerFragment = fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
            if (playerFragment != null && playerFragment.isVisible()) {
                removeFragment(playerFragment);
            }
            Fragment playerLowerFragment = fragmentManager.findFragmentByTag("PLAYER_LOWER_FRAGMENT");
            if (playerLowerFragment != null && playerLowerFragment.isVisible()) {
                removeFragment(playerLowerFragment);
            }
            Fragment pictureSliderFragment = fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT");
            if (pictureSliderFragment != null && pictureSliderFragment.isVisible()) {
                removeFragment(pictureSliderFragment);
            }
            Fragment sliderFragment = fragmentManager.findFragmentByTag("SLIDER_FRAGMENT");
            if (sliderFragment instanceof PictureViewFragment) {
                PictureViewFragment viewPager = (PictureViewFragment) sliderFragment;
                viewPager.showMedia(mediaItem);
            } else {
                sliderFragment = new PictureViewFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("MEDIA", mediaItem);
                bundle.putBoolean("PLAY_ALONE", true);
                sliderFragment.setArguments(bundle);
                addFragment(sliderFragment, "SLIDER_FRAGMENT");
            }
        } else {
            Toast.makeText(this, R.string.error_open_file, Toast.LENGTH_LONG).show();
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Refreshable callback; here its only action is to show an interstitial ad through Funimate.
     */
    @Override
    public void refresh() {
        Funimate.showInterstitialAd(this);
    }

    /**
     * Back releases a video player's resources before closing: on Oreo or later a PlayerFragment2
     * under PLAYER_FRAGMENT, below Oreo a PlayerFragment under PLAYER_LOWER_FRAGMENT. The SDK test
     * in each condition means only the player matching the running version is handled. Every path
     * calls finish, so back closes the activity rather than popping the fragment back stack.
     */
    @Override
    public void onBackPressed() {
        PictureViewFragment pictureViewFragment;
        Fragment pictureSliderFragment;
        Fragment playerFragment;
        Fragment playerLowerFragment;
        playerFragment = fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
        playerLowerFragment = fragmentManager.findFragmentByTag("PLAYER_LOWER_FRAGMENT");
        if (playerFragment instanceof PlayerFragment2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlayerFragment2 playerFragment2 = (PlayerFragment2) playerFragment;
            if (playerFragment2.player != null)
            playerFragment2.player.release();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playerFragment2.audioManager.abandonAudioFocusRequest(playerFragment2.audioFocusRequest);
            } else {
                playerFragment2.audioManager.abandonAudioFocus(playerFragment2.audioFocusListener);
            }
            removeFragment(playerFragment);
            finish();
        }
        if (playerLowerFragment instanceof PlayerFragment && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PlayerFragment playerFragment2 = (PlayerFragment) playerLowerFragment;
            // Release and focus abandonment are skipped when getLifecycleActivity returns null;
            // the fragment is removed and the activity finished either way.
            if (playerFragment2.getLifecycleActivity() != null) {
                if (playerFragment2.player != null)
                playerFragment2.player.release();
                playerFragment2.audioManager.abandonAudioFocus(playerFragment2.audioFocusListener);
            }
            removeFragment(playerLowerFragment);
            finish();
        }
        pictureSliderFragment = fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT");
        // A picture slider that is added and visible shows an interstitial ad just before the
        // activity closes.
        if (pictureSliderFragment instanceof PictureViewFragment &&
                pictureSliderFragment.isAdded() && pictureSliderFragment.isVisible()) {
            pictureViewFragment = (PictureViewFragment) pictureSliderFragment;
            Funimate.showInterstitialAd(this);
            finish();
            return;
        }
        finish();
    }

    /**
     * ContextCompat.startForegroundService uses startForegroundService on O and later and
     * startService before that, so this one call covers both cases.
     */
    @Override
    public void onDestroy() {
        boolean isServiceRunning = MediaUtils.isServiceRunning(this, NotificationService.class);
        // The NotificationService intent is passed on only when run in background is on and the service is
        // not already running.
        if (!isServiceRunning && StorageConfig.runInBackground) {
            Intent intent = new Intent(this, NotificationService.class);
            ContextCompat.startForegroundService(this, intent);
        }
        super.onDestroy();
    }

    /**
     * Called when the user leaves the activity, for example with Home. Image screens return early,
     * and every other screen may enter picture-in-picture.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Fragment pictureSliderFragment;
        Fragment sliderFragment;
        pictureSliderFragment = fragmentManager.findFragmentByTag("PICTURE_SLIDER_FRAGMENT");
        if (pictureSliderFragment != null && pictureSliderFragment.isVisible()) {
            return;
        }
        sliderFragment = fragmentManager.findFragmentByTag("SLIDER_FRAGMENT");
        if (sliderFragment != null && sliderFragment.isVisible()) {
            return;
        }
        // Anything else, including the music screen, goes on to try picture-in-picture unless a
        // visible video player is missing or getPlayWhenReady() is false.
        if (MediaUtils.isOreoOrLater()) {
            Fragment playerFragment = fragmentManager.findFragmentByTag("PLAYER_FRAGMENT");
            if (playerFragment instanceof PlayerFragment2 && playerFragment.isVisible()) {
                PlayerFragment2 playerFragment2 = (PlayerFragment2) playerFragment;
                if (playerFragment2.player == null || !playerFragment2.player.getPlayWhenReady()) {
                    return;
                }
            }
        } else {
            Fragment playerFragment = fragmentManager.findFragmentByTag("PLAYER_LOWER_FRAGMENT");
            if (playerFragment instanceof PlayerFragment && playerFragment.isVisible()) {
                PlayerFragment playerFragment2 = (PlayerFragment) playerFragment;
                if (playerFragment2.player == null || !playerFragment2.player.getPlayWhenReady()) {
                    return;
                }
            }
        }
        PackageManager packageManager = getPackageManager();
        // Picture-in-picture is tried only when the device declares the feature; any exception
        // from entering it is printed and ignored.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPicture();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the system for picture-in-picture with the aspect ratio of the full display, a Rational
     * of width over height: a 1080 by 2340 pixel screen, for example, gives 1080/2340. Below Oreo
     * it does nothing, and failures thrown by enterPictureInPictureMode are printed and ignored.
     */
    public final void enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            int width = displaySize.x;
            int height = displaySize.y;
            Rational ratio = new Rational(width, height);
            PictureInPictureParams.Builder pictureInPictureBuilder = new PictureInPictureParams.Builder();
            pictureInPictureBuilder.setAspectRatio(ratio).build();
            try {
                enterPictureInPictureMode(pictureInPictureBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showFragment(Fragment f, String tag) {

    }

    /**
     * A navigator request to replace a fragment is answered with the back handling, which ends in
     * finish rather than showing f.
     */
    @Override
    public void replaceFragment(Fragment f, boolean showInterstitial) {
        onBackPressed();
    }

    /**
     * Removes the fragment without a back stack entry. commitAllowingStateLoss lets this run even
     * after state has been saved, but the change can be lost if the activity is later restored.
     */
    public void removeFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed2() {
        onBackPressed();
    }

    @Override
    public void popBackStack() {

    }

    @Override
    public void clearFragments() {

    }

    /**
     * Adds the fragment into media_container and records the transaction on the back stack. Unlike
     * removeFragment it uses commit, which throws if called after the activity's state has been
     * saved.
     */
    public final void addFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.media_container, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
