/*
 * Plays one downloaded media item full screen through an ExoPlayer instance and ties it to audio
 * focus, a media session and the fragment's own on-screen controls. onCreate reads the item and
 * the play-alone mode from the arguments or the saved state, and onCreateView wires the buttons.
 * onViewCreated then builds the media session, requests focus, sets up the seek bar and the
 * progress runnable, and prepares the player if focus is granted and playAlone is set. Buttons,
 * media keys, focus changes, broadcasts and lifecycle callbacks all go through play() and pause(),
 * and both also update the session's playback state. onPlayerStateChanged drives the spinner and
 * the controls from the player state, starts the progress loop, and shows the resume offer on the
 * first ready state after each preparePlayer call.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.receivers.MediaControlReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import app.listener.FragmentNavigator;
import app.listener.Refreshable;
import app.common.StorageConfig;
import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.model.DownloadItem;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen player for one DownloadItem. Of the Player.EventListener callbacks only
 * onPlayerStateChanged acts; the others are
 * left empty on purpose.
 */
public class PlayerFragment extends Fragment implements Player.EventListener {

    private static final String TAG = "PlayerLowerAPI_Fragment";

    private final BroadcastReceiver br = new ControlReceiver();
    /**
     * Timeline window index that play() seeks to after playback has ended; nothing in this class
     * changes it from 0, so a restart goes to the first window's default position.
     */
    public int mediaWindowIndex = 0;
    /**
     * Runs progressUpdater and hideControlsRunnable; onDestroy removes both callbacks from it.
     */
    public Handler handler = new Handler();
    private final IntentFilter intentFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            super.handleMessage(msg);
        }
    };
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ImageButton pauseButton;
    public ImageButton pipButton;
    public ImageButton playButton;
    public TextView startTimeText;
    public TextView endTimeText;
    public AppCompatSeekBar seekBar;
    public ProgressBar loadingSpinner;
    public ConstraintLayout playerSpaceLayout;
    public ImageButton closeButton;
    public ConstraintLayout controlsLayout;
    public ImageButton shareButton;
    /**
     * Created in onAttach; offerResume reads a saved position from it, keyed by the media file
     * name.
     */
    public PrefsStore positionStore;
    /**
     * Built in onViewCreated and released there when the view is created again, and in onDestroy.
     * updatePlaybackState writes to it, so play() and pause() with a live player need
     * onViewCreated to have run first.
     */
    public MediaSessionCompat mediaSession;
    /**
     * Assigned in onViewCreated; once posted, it refreshes the time texts and the seek bar and
     * reposts itself every 200 ms while a player exists.
     */
    public Runnable progressUpdater;
    public TextView titleText;
    public DownloadItem media;
    /**
     * preparePlayer registers this fragment as a player listener only while this is false.
     */
    public boolean listenerAdded = false;
    public AudioManager audioManager;
    /**
     * Component for MediaControlReceiver, built in onAttach. onViewCreated hands it to the media
     * session and registers it for media buttons; focus loss and onDestroy unregister it.
     */
    public ComponentName mediaButtonReceiver;
    /**
     * True after onPlayerStateChanged() sees state 1 or 4, false after 2 or 3. play() reads it
     * to decide whether to seek before resuming.
     */
    public boolean playbackEnded = false;
    /**
     * Created in onCreateView; a tap on the player space that shows the controls posts it with a
     * 4000 ms delay.
     */
    public Runnable hideControlsRunnable;
    /**
     * Read from the "PLAY_ALONE" argument. When true, the player is prepared as soon as focus is
     * granted, the title and close button are shown, and the end of playback leaves the fragment.
     */
    public boolean playAlone = false;
    /**
     * Set by preparePlayer and cleared by the next ready state, so offerResume runs at most once
     * per prepare.
     */
    public boolean resumeOfferPending = false;
    /**
     * True while the user drags the seek bar, so the buffering state keeps the spinner hidden
     * during the drag.
     */
    public boolean seekTracking = false;
    public Window window;
    public View decorView;
    /**
     * Passed to every requestAudioFocus and abandonAudioFocus call, so these focus changes all
     * arrive here.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");

                    if (player != null) {
                        player.setVolume(1f);

                        // Playback only resumes if the player was buffering; a gain while ready or
                        // paused just restores full volume.
                        if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                            play();
                        }
                    } else {
                        // With no player, a gain only builds one through createPlayer; nothing is
                        // prepared or attached to the view here.
                        createPlayer();
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");

                    // Pauses only while ready, then drops the media button registration and the
                    // focus request, so playing again needs the fresh focus request that play()
                    // makes.
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        pause();
                    }

                    try {
                        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                        audioManager.abandonAudioFocus(audioFocusListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                    // pause() also abandons the focus request, so resuming after a transient loss
                    // goes through a new request in play().
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

                    if (player != null) {
                        // Lower the volume, keep playing
                        player.setVolume(0.2f);
                    }

                    break;
                default:
                    Log.d(TAG, "onAudioFocusChange: " + focusChange);
                    break;
            }
        }
    };
    public boolean returnToActivityOnEnd = false;

    public PlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Returns null while the fragment is not attached, which is why callers check it before each
     * cast or launch.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    // Share downloaded file
    public static void shareMedia(PlayerFragment playerFragment) {

        // The host activity must implement Refreshable, or this cast throws ClassCastException.
        if (playerFragment.getLifecycleActivity() != null) {
            ((Refreshable) playerFragment.getLifecycleActivity()).refresh();
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/");

        String shareText = playerFragment.getResources().getString(R.string.share_text);
        // Appends a store listing address built from the app's package name to the share text.
        shareText += " \n " + "https://play.google.com/store/apps/details?id=" + playerFragment.getContext().getPackageName();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        // The item's uri is attached as the stream to share.
        intent.putExtra(Intent.EXTRA_STREAM, playerFragment.media.uri);

        String title = null;
        // Check if its video or image
        if (MediaUtils.isNotImageFile(new File(playerFragment.media.uri.getPath()))) {
            // MediaUtils.isNotImageFile looks at the file at the uri's path and picks the video or
            // the image chooser title; the MIME type stays "video/" in both cases.
            title = playerFragment.getResources().getString(R.string.share_video_via) + "?";
        } else {
            // Share image via
            title = playerFragment.getResources().getString(R.string.share_image_via) + "?";
        }

        // An empty VmPolicy.Builder enables no checks, so the policy that was active before is
        // replaced process-wide before the chooser starts.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (playerFragment.getLifecycleActivity() != null) {
            // The chooser is launched from the host activity with request code 1024, so that
            // activity receives any result.
            playerFragment.getLifecycleActivity().startActivityForResult(
                    Intent.createChooser(intent, title), 1024
            );
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {

    }

    /**
     * Switches on the raw ExoPlayer state values (1 idle, 2 buffering, 3 ready, 4 ended). An
     * exception from any branch is caught by the outer try, and the fragment then asks the host,
     * which must implement FragmentNavigator, to replace it.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        try {

            switch (playbackState) {
                case 3: // ready
                    loadingSpinner.setVisibility(View.GONE);

                    // Hide play button and hide play controls from screen
                    hideControls();

                    // Make the video full screen
                    hideSystemUi();

                    playbackEnded = false;
                    // Every ready transition posts the updater again; from then on it reposts
                    // itself every 200 ms.
                    handler.post(progressUpdater);
                    // The percentage check in offerResume needs the duration, which the player
                    // only knows once it is ready, so the deferred offer runs here.
                    if (resumeOfferPending) {
                        resumeOfferPending = false;
                        offerResume();
                    }
                    break;

                case 2: // buffering
                    // Show loading spinner
                    loadingSpinner.setVisibility(seekTracking ? View.GONE : View.VISIBLE);

                    // Hide play and pause buttons
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    // Clearing the flag here means play() only restarts from the beginning until
                    // the player buffers or becomes ready again.
                    playbackEnded = false;
                    break;

                case 1: // idle
                case 4: // ended
                    try {
                        // Idle and ended are handled the same way; the flag makes the next play()
                        // seek back to the start before resuming.
                        playbackEnded = true;
                        loadingSpinner.setVisibility(View.GONE);

                        // Show play button and hide pause button
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);

                        // Focus is released whenever the player goes idle or ends; play() requests
                        // it again.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                audioManager.abandonAudioFocus(audioFocusListener);
                            } else {
                                audioManager.abandonAudioFocus(audioFocusListener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // In play-alone mode the player is released and the fragment is left,
                        // either through the navigator or by relaunching the host's own intent.
                        // Nulling the player afterwards turns later play() and pause() calls into
                        // no-ops and makes the next preparePlayer build a new player.
                        if (playAlone) {
                            if (player != null) {
                                player.release();
                            }

                            if (getLifecycleActivity() != null) {
                                // returnToActivityOnEnd chooses between replacing this fragment
                                // and restarting the activity's intent with
                                // FLAG_ACTIVITY_NEW_TASK.
                                if (!returnToActivityOnEnd) {
                                    ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
                                } else {
                                    getLifecycleActivity().startActivity(getLifecycleActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }
                            player = null;
                        } else {
                            // When embedded, the player is kept and the controls, system bars and
                            // play button are shown, so the item can be replayed from the start.
                            if (getLifecycleActivity() != null) {
                                if (!returnToActivityOnEnd) {
                                    showControls();
                                    showSystemUi();
                                    pauseButton.setVisibility(View.GONE);
                                    playButton.setVisibility(View.VISIBLE);
                                } else {
                                    getLifecycleActivity().startActivity(getLifecycleActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (getLifecycleActivity() != null) {
                ((FragmentNavigator) getLifecycleActivity()).replaceFragment(PlayerFragment.this, false);
            }

        }

        Log.d(TAG, "onPlayerStateChanged: " + playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Built from the attaching context so offerResume can read saved positions later.
        positionStore = new PrefsStore(context);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Created here because onViewCreated, which always runs after onAttach, passes it to the
        // media session.
        mediaButtonReceiver = new ComponentName(context, MediaControlReceiver.class);
    }

    /**
     * Both orientations keep 10 px side margins; landscape drops the bottom margin to 0 and
     * portrait sets it to 40 px, because setMargins takes pixels.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {


        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The controls layout's parent must be a ConstraintLayout, or this cast throws
            // ClassCastException.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
            layoutParams.setMargins(10, 0, 10, 0);

            controlsLayout.setLayoutParams(layoutParams);

        } else {

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
            layoutParams.setMargins(10, 0, 10, 40);

            controlsLayout.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The item comes from the "MEDIA" argument; if "PLAY_ALONE" is absent, playAlone stays
        // false.
        if (getArguments() != null) {
            media = getArguments().getParcelable("MEDIA");

            if (getArguments().containsKey("PLAY_ALONE")) {
                playAlone = getArguments().getBoolean("PLAY_ALONE");
            }
        }

        // A saved item, written by onSaveInstanceState, takes precedence over the argument.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("MEDIA")) {
                media = savedInstanceState.getParcelable("MEDIA");
            }
        }

        if (playAlone) {
            if (getLifecycleActivity() != null) {
                // window is set here and, for every mode, below; the flag only in playAlone mode.
                // showSystemUi, hideSystemUi and onDestroy dereference it.
                window = getLifecycleActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        // The window is recorded for every mode because showSystemUi, hideSystemUi and onDestroy
        // use it without a null check.
        if (getLifecycleActivity() != null) {
            decorView = getLifecycleActivity().getWindow().getDecorView();
            window = getLifecycleActivity().getWindow();
        }
    }

    /**
     * Looks up the views by id. Play, pause and picture-in-picture start hidden; play and pause
     * only appear later through the state and control methods.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_player, container, false);

        playerView = root.findViewById(R.id.videoFullScreenPlayer);
        loadingSpinner = root.findViewById(R.id.spinnerVideoDetails);
        shareButton = root.findViewById(R.id.player_share);
        playButton = root.findViewById(R.id.play_button);
        pauseButton = root.findViewById(R.id.pause_button);
        startTimeText = root.findViewById(R.id.player_start_time);
        titleText = root.findViewById(R.id.title);
        controlsLayout = root.findViewById(R.id.player_controls);
        playerSpaceLayout = root.findViewById(R.id.player_space);
        seekBar = root.findViewById(R.id.seekbar);
        closeButton = root.findViewById(R.id.close_video);
        endTimeText = root.findViewById(R.id.player_end_time);
        pipButton = root.findViewById(R.id.pip);

        // The picture-in-picture button stays hidden; nothing in this class makes it visible
        // again.
        pipButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);

        // Play-alone mode shows the file name from MediaUtils.getFileName, so media must be
        // non-null here.
        if (playAlone) {
            titleText.setVisibility(View.VISIBLE);
            String name = MediaUtils.getFileName(getContext(), media.uri);
            titleText.setText(name);
        }

        // Taps toggle the controls. Showing them also schedules the auto-hide 4000 ms later, and
        // hiding them cancels any pending auto-hide.
        playerSpaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsLayout.getVisibility() == View.GONE) {
                    // show controls
                    showControls();

                    // Show menu buttons
                    showSystemUi();

                    handler.postDelayed(hideControlsRunnable, 4000);
                } else {
                    // hide controls
                    hideControls();

                    // Hide  app menu buttons
                    hideSystemUi();

                    handler.removeCallbacks(hideControlsRunnable);
                }
            }
        });

        closeButton.setVisibility(playAlone ? View.VISIBLE : View.GONE);
        // Releases the player and abandons focus while the fragment is attached.
        closeButton.setOnClickListener((v) -> {
            if (getLifecycleActivity() != null) {
                if (player != null)
                    player.release();

                audioManager.abandonAudioFocus(audioFocusListener);
            }
        });

        // Auto-hide acts only while the player is set to play, so paused controls stay on screen.
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    return;
                } else if (player.getPlayWhenReady()) {
                    hideControls();

                    // Hide  app menu buttons
                    hideSystemUi();
                }
            }
        };

        // pause() runs first, so showControls sees getPlayWhenReady false and shows the play
        // button instead of the pause button.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
                showControls();
                showSystemUi();
            }
        });

        // play() asks for focus again, because pause() abandoned it.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMedia(PlayerFragment.this);
            }
        });

        return root;
    }

    /**
     * Releases the player, resets the window's system UI, cancels both handler callbacks, then
     * releases the session and unregisters the media button receiver. window must have been set in
     * onCreate, or the first window call throws.
     */
    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();

            player = null;
        }

        // Leaving only LAYOUT_STABLE clears the fullscreen and immersive flags that hideSystemUi
        // set; clearing FLAG_LAYOUT_NO_LIMITS undoes the flag that onCreate added in play-alone
        // mode.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Removing the callback ends the progress loop even if a player still existed.
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(hideControlsRunnable);

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (audioManager != null) {
            if (mediaButtonReceiver != null) {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            }

            audioManager = null;
        }

        if (playerView != null) {
            playerView.destroyDrawingCache();
            playerView = null;
        }

        super.onDestroy();
    }

    /**
     * StorageConfig.isEnabled decides what happens when the host pauses: if false, playback pauses
     * and the controls and bars are shown; if true, playback continues in fullscreen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!StorageConfig.isEnabled) {
            showSystemUi();
            pause();
            showControls();
        } else {
            play();
            hideSystemUi();
            hideControls();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enters fullscreen, routes the volume keys to the music stream, and resumes only a
        // player that already exists.
        hideSystemUi();

        if (getLifecycleActivity() != null) {
            getLifecycleActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        if (player != null) {
            play();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the item so onCreate can restore it when the fragment is recreated.
        outState.putParcelable("MEDIA", media);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping always pauses, even when onPause kept playback running.
        pause();
    }

    /**
     * Depends on audioManager and mediaButtonReceiver, which onAttach sets.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A view created again drops the session of the one before.
        if (mediaSession != null) {
            mediaSession.release();
        }

        // The session gets mediaButtonReceiver as its media button receiver component.
        mediaSession = new MediaSessionCompat(getContext(), getContext().getPackageName(), mediaButtonReceiver, null);

        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
        ).build());

        // The session declares that it handles both transport controls and media buttons.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        mediaSession.setActive(true);

        // Callback for session events. onMediaButtonEvent handles play and pause keys directly,
        // and the session's transport callbacks below route to the same play() and pause().
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Log.d(TAG, "onMediaButtonEvent: " + mediaButtonEvent.getAction());
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down events are handled, so one press acts once. Intents without a key
                // event and key-up events return false.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                } else {

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            play();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pause();
                            return true;
                        default:
                            Log.d(TAG, "onMediaButtonEvent: keycode:" + event.getKeyCode());
                            break;
                    }
                }

                // Any other key code goes to the default MediaSessionCompat.Callback handling.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                Log.d(TAG, "onPause: ");
                pause();
            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop: ");

                // A null context means the fragment is detached, so the stop request is ignored.
                if (getContext() == null) {
                    return;
                }

                pause();
            }

            @Override
            public void onPlay() {
                Log.d(TAG, "onPlay: ");
                if (getContext() == null) {
                    return;
                }

                play();
            }
        }, null);

        // The receiver is registered before focus is requested. Playback is prepared here only if
        // focus is granted and playAlone is set; otherwise nothing is prepared.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (playAlone) {
                preparePlayer();
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The updater's own setProgress calls report fromUser
                // false, so they do not loop back into seeks.
                if (player != null && fromUser) {
                    seekTracking = fromUser;
                    showControls();
                    Log.d(TAG, "onProgressChanged: ");
                    player.seekTo(seekBar.getProgress());

                    // Formats minutes within the hour and seconds within the minute, and drops
                    // hours. For example, 3725000 ms gives 62 − 60 = 2 minutes and 3725 − 3720 = 5
                    // seconds, so the text is "02:05".
                    String start = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()))
                    );

                    startTimeText.setText(start);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag cancels the auto-hide, shows the controls and bars, and pauses,
                // which also gives up focus.
                seekTracking = true;

                if (hideControlsRunnable != null) {
                    handler.removeCallbacks(hideControlsRunnable);
                }

                showControls();
                showSystemUi();
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the player seeks to the final progress and play() takes focus back.
                seekTracking = false;


                if (player != null) {
                    player.seekTo(seekBar.getProgress());
                    play();
                }
            }
        });

        // Despite its name, start holds the formatted duration and goes to endTimeText, while
        // current goes to startTimeText. The seek bar's max and progress are kept in milliseconds,
        // cast to int.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    String start = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getDuration()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getDuration())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getDuration()))
                    );

                    String current = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()))
                    );

                    startTimeText.setText(current);
                    endTimeText.setText(start);

                    seekBar.setMax((int) player.getDuration());
                    seekBar.setProgress((int) player.getCurrentPosition());

                    // The loop ends when the player is null or onDestroy removes the callback.
                    handler.postDelayed(progressUpdater, 200);
                }
            }
        };
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Create the player
     */
    public final void createPlayer() {
        try {

            // An existing player is kept as it is. Otherwise a player is built with the default
            // renderers, track selector and load control; if building throws, the fragment asks
            // the navigator to replace it.
            if (player != null) {
                // do not create a new player because one already exists
            } else if (getLifecycleActivity() != null) {

                player = new SimpleExoPlayer.Builder(getLifecycleActivity(),
                        new DefaultRenderersFactory(getLifecycleActivity()))
                        .setTrackSelector(new DefaultTrackSelector())
                        .setLoadControl(new DefaultLoadControl()).build();
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (getLifecycleActivity() != null) {
                ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
            }
        }
    }

    /**
     * Prepare the player with the media and offer to continue from the saved position
     */
    public void preparePlayer() {

        // If the fragment is not added, it asks to be replaced when an activity still exists and
        // then returns without preparing.
        if (!isAdded() || getLifecycleActivity() == null) {
            if (getLifecycleActivity() != null) {
                try {
                    ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        }

        // Create the player first if it doesn't exists
        if (player == null) {
            createPlayer();
        }

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // The data source names itself with a user agent built from the app name and reports to a
        // new bandwidth meter.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        getLifecycleActivity(),
                        Util.getUserAgent(getLifecycleActivity(),
                                getString(R.string.app_name)),
                        bandwidthMeter);

        // This is the MediaSource representing the media to be played.
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                new DefaultExtractorsFactory()).setContinueLoadingCheckIntervalBytes(
                ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES).createMediaSource(MediaItem.fromUri(media.uri));

        // Prepare the player with the source.
        if (player == null) {
            createPlayer();
        }
        // With resetPosition and resetState true, playback starts from the default position; a
        // saved position is only restored through offerResume.
        player.prepare(videoSource, true, true);

        if (!listenerAdded) {
            player.addListener(this);
        }

        // Start playback
        player.setPlayWhenReady(true);

        // The player view uses no built-in controller; this fragment's own controls and seek bar
        // drive playback.
        try {
            playerView.setPlayer(player);
            playerView.setUseController(false);
        } catch (Exception pe) {
            pe.printStackTrace();

            if (getLifecycleActivity() != null) {
                try {
                    ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // The resume offer waits for the duration, known once the player is ready.
        resumeOfferPending = true;

    }

    /**
     * Runs once the player first reaches the ready state after preparePlayer, when the duration
     * is known.
     */
    public void offerResume() {
        // The position is read from the store, keyed by the file name, and turned into a
        // percentage of the duration. For example, 300000 ms of 600000 ms gives 50, which is above
        // 40, so the offer is shown; 100000 ms gives about 16.7, so it is not.
        long position = positionStore.getDownloadId(MediaUtils.getFileName(getContext(), media.uri));
        double progress = ((double) position / (double) player.getDuration()) * 100.00;

        if (progress > 40.00 && position != 0) {
            if (getLifecycleActivity() != null) {
                // The snackbar is anchored on the player view and made with the short duration,
                // then switched to long before it is shown. The yes action passes the fragment and
                // the saved position to GalleryActionClickListener.
                Snackbar snack = Snackbar.make(playerView, null, Snackbar.LENGTH_SHORT);
                snack.setText(R.string.continue_playback);

                snack.setAction(snack.getContext().getText(R.string.yes), new GalleryActionClickListener(this, position));

                snack.setDuration(Snackbar.LENGTH_LONG);

                snack.addCallback(new GallerySnackbarCallback(this));

                snack.show();
            }
        }
    }

    /**
     * Make system UI visible back again.
     */
    public final void showSystemUi() {
        // Show menu bar
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Hide the action bars and make the video fullscreen.
     */
    public final void hideSystemUi() {

        // The fullscreen and hide-navigation flags hide both bars. SYSTEM_UI_FLAG_IMMERSIVE keeps
        // them hidden while the user interacts, until a swipe from the edge brings them back.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        // Hide the app menu bars
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN

                        // Immersive mode
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Hide the controls
     */
    public final void hideControls() {
        // With no player the controls are left unchanged, so taps before preparation do nothing to
        // them.
        if (player == null) {
            return;
        }

        // Hide pause button
        pauseButton.setVisibility(View.GONE);

        playButton.setVisibility(View.GONE);

        // Hide controls
        controlsLayout.setVisibility(View.GONE);

        if (playAlone) {
            closeButton.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Show the media playback controls
     */
    public final void showControls() {
        if (player == null) {
            return;
        }

        // The button shown always offers the opposite of the current play-when-ready intent.
        if (player.getPlayWhenReady()) {
            // Set the pause button visible as the video should play now
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else {
            // Set the play button visible so you can play the video
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }

        // Show controls
        controlsLayout.setVisibility(View.VISIBLE);

        if (playAlone) {
            closeButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the state with an unknown position and speed 1, and offers only the play and pause
     * actions.
     */
    public final void updatePlaybackState(int state) {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE)
                .build());
    }

    /**
     * Request audio focus and start playback
     */
    public void play() {

        if (player != null) {
            // Focus is requested on every play; if the request is denied, nothing changes.
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                // Once onPlayerStateChanged() has seen state 1 or 4, playing again first seeks
                // to window mediaWindowIndex's default position (C.TIME_UNSET). The flag is cleared
                // only when onPlayerStateChanged() later sees state 2 or 3, not here.
                if (playbackEnded) {
                    // Restart the player
                    player.seekTo(mediaWindowIndex, C.TIME_UNSET);

                }

                // Start playback
                player.setPlayWhenReady(true);

                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
        }
    }

    public void pause() {
        // Pause the playback
        if (player != null) {
            // Each pause also abandons focus, so every resume goes back through play()'s focus
            // request.
            player.setPlayWhenReady(false);

            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            audioManager.abandonAudioFocus(audioFocusListener);

        }
    }

    /**
     * Reacts only to "media_control" intents. A control_type of 1 plays, 2 pauses, and 3
     * relaunches the host's intent and then shares the item; a missing extra reads as 0 and, like
     * any other value, does nothing.
     */
    public class ControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"media_control".equals(intent.getAction())) {
                return;
            }

            int control = intent.getIntExtra("control_type", 0);
            switch (control) {
                case 1:
                    play();
                    break;

                case 2:
                    pause();
                    break;

                case 3:
                    if (getLifecycleActivity() == null) {
                        break;
                    }

                    // The host's intent is started with FLAG_ACTIVITY_NEW_TASK because a broadcast
                    // receiver's context may not be an activity.
                    getLifecycleActivity().startActivity(getLifecycleActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    shareMedia(PlayerFragment.this);
                    break;
            }

        }
    }

}
