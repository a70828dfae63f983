/*
 * Plays a list of downloaded media items back to back with ExoPlayer in full screen, using its own
 * overlay controls, a seekbar, audio focus handling and a media session for hardware and headset
 * buttons. Setup runs in lifecycle order: onAttach gets the AudioManager, onCreate reads the
 * arguments, onCreateView binds the views and button handlers, onViewCreated wires the seekbar,
 * progress ticker and toolbar and then requests focus and builds the player, and onStart creates
 * the media session. startPlayback takes audio focus before it plays and pausePlayback gives it
 * back, and the session callback, both receivers and the focus listener all route through these
 * two methods or the skip buttons. The fragment is also the player's listener, so each state
 * change updates the skip buttons, controls, session state and the shared index, and reaching the
 * end hands control back to the host activity.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.extractor.MediaUtils;
import app.listener.FragmentNavigator;
import app.model.DownloadItem;


import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.activities.MainActivity;
import corps.ai.funimatedownloader.receivers.MediaControlReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registering this fragment as the player's Player.EventListener is what ties playback states to
 * the UI, through onPlayerStateChanged and onTracksChanged.
 */
public class VideoPlayerFragment extends Fragment implements Player.EventListener {
    public static final String TAG = "VideoPlayer_Fragment";

    /**
     * Returns getActivity(), which is null while the fragment is detached, so every caller in this
     * class checks for null before using it.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Items are played in list order, and the position of an item in this list is the same as its
     * window index in the player. The list comes from the MEDIA_LIST argument and stays null if
     * that argument is missing.
     */
    public List<DownloadItem> mediaItems;
    /**
     * Built lazily by preparePlayer, released and set to null in onDestroy. Most handlers treat
     * null as "nothing to do".
     */
    public SimpleExoPlayer player;
    /**
     * Rebuilt on every preparePlayer call, with one ProgressiveMediaSource child for each entry of
     * mediaItems.
     */
    public ConcatenatingMediaSource mediaSource;
    /**
     * Assigned in onCreate only when an activity is attached. enterImmersiveMode, hideSystemUi and
     * onDestroy use it without a null check.
     */
    public Window window;
    public PlayerView playerView;
    /**
     * Runs hideTask and the 200 ms updateProgress loop. The no-argument constructor binds it to
     * the looper of the thread that creates the fragment.
     */
    public Handler handler = new Handler();
    public Runnable hideTask;
    /**
     * Window index to start from, first read from CURRENT_POSITION and then overwritten with the
     * current window index after every player state change. This lets a later preparePlayer call
     * resume at the item last reported.
     */
    public int index = 0;
    /**
     * Position in milliseconds captured in onPause and written out by onSaveInstanceState.
     */
    public long pausedPosition = 0;
    /**
     * ended makes the idle/ended handling in onPlayerStateChanged run at most once, because
     * nothing in this class sets it back to false. returnThis switches the play button and the
     * end-of-playback path to the alternative behaviour.
     */
    public boolean ended = false, returnThis = false;
    public ImageButton nextButton,
            previousButton,
            playButton,
            pauseButton;
    public ImageButton pipButton;
    public ConstraintLayout controls, space;
    public TextView startTime, endTime;
    public AppCompatSeekBar seekbar;
    public Toolbar toolbar;
    /**
     * Self-rescheduling ticker created in onViewCreated. It is stopped by removeCallbacks while
     * the user drags the seekbar and in onDestroy.
     */
    public Runnable updateProgress;
    public ProgressBar pb;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While set, the buffering spinner
     * stays hidden and a ready state does not hide the controls.
     */
    public boolean userIsSeeking = false;
    /**
     * Copy of the value put into outState by onSaveInstanceState. This class does not read it
     * back.
     */
    public Bundle savedState;
    public AudioManager audioManager;
    /**
     * Reacts to audio focus changes from the AudioManager requests made in startPlayback and
     * onViewCreated. This same listener is passed to abandonAudioFocus, so it must be the
     * identical object.
     */
    public AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                    if(player == null){
                        // With no player yet (for example, focus was refused in onViewCreated),
                        // gaining focus builds the player, which also starts playing.
                        preparePlayer();
                    }else{
                        // Restores full volume after the 0.2 duck set by the CAN_DUCK case.
                        player.setVolume(1);
                        // buffering
                        // or ready, as after a transient loss
                        if (player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY) {
                            startPlayback();
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                    // ready
                    if(player != null && player.getPlaybackState() == Player.STATE_READY) {
                        pausePlayback();
                    }
                    try {
                        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                        audioManager.abandonAudioFocus(afChangeListener);
                    }catch (Exception e){
                        MediaUtils.printError(e);
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                    pausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    // Ducking lowers the volume to 20% but keeps playing. The AUDIOFOCUS_GAIN case
                    // brings it back to 1.
                    if(player != null) {
                        player.setVolume(0.2F);
                    }
                    break;
                default:
                    Log.d(TAG, "onAudioFocusChange: "+focusChange);
            }
        }
    };

    /**
     * Filter for the broadcast sent when audio output is about to switch to the speaker.
     * noisyReceiver pauses on it.
     */
    public IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    public NoisyAudioReceiver noisyReceiver = new NoisyAudioReceiver();
    /**
     * Tracks whether noisyReceiver is registered, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public boolean noisyRegistered = false;

    /**
     * Component handed to registerMediaButtonEventReceiver in onViewCreated and unregistered on
     * focus loss and in onDestroy. It is built in onAttach.
     */
    public ComponentName mediaButtonReceiver;
    public MediaSessionCompat mediaSession;

    private MediaControlReceiver2 mediaControlReceiver = new MediaControlReceiver2();

    public VideoPlayerFragment() {
    }

    /**
     * Stops playback without releasing the player, publishes STATE_PAUSED to the session and
     * abandons focus. When player is null it does nothing, so the lifecycle methods can call it
     * before preparePlayer has run. When player is set, mediaSession and audioManager must also be
     * set.
     */
    public final void pausePlayback(){
        if(player != null) {
            player.setPlayWhenReady(false);
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            // Abandoning focus on every pause means each resume goes through startPlayback's focus
            // request again.
            audioManager.abandonAudioFocus(afChangeListener);
        }

    }

    /**
     * Playback starts only when the focus request is granted. On a refusal the call does nothing,
     * and neither the player nor the session state changes.
     */
    public void startPlayback() {
        if (player != null) {
            if (audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                player.setPlayWhenReady(true);
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);

            }
        }
    }

    /**
     * Requires mediaItems to be non-null and playerView to be bound, so it can only run after
     * onCreateView. An existing player is reused and only its source is replaced.
     */
    public final void preparePlayer(){
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext(),
                    new DefaultRenderersFactory(getContext())).setTrackSelector(
                    new DefaultTrackSelector(getContext())).setLoadControl(
                    new DefaultLoadControl()).build();
        }

        mediaSource = new ConcatenatingMediaSource();

        for (DownloadItem downloadItem : mediaItems) {
            Uri uri = downloadItem.uri;
            // Each item gets its own bandwidth meter and data source factory. The user agent
            // string is built from the app_name resource.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    Util.getUserAgent(getContext(), getString(R.string.app_name)),
                    bandwidthMeter);
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            ProgressiveMediaSource itemSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory, extractorsFactory).createMediaSource(uri);
            mediaSource.addMediaSource(itemSource);
        }

        // resetPosition and resetState are both true, so a reused player drops the old playlist
        // and position before the seek below.
        player.prepare(mediaSource,true,true);
        // C.TIME_UNSET asks for the default start position of window index. For example, index 2
        // with three items starts at the beginning of the third item.
        player.seekTo(index,C.TIME_UNSET);
        player.setPlayWhenReady(true);
        // The listener is added each time this method runs.
        player.addListener(this);

        playerView.setPlayer(player);
        // ExoPlayer's own controller is turned off. The overlay views bound in onCreateView are
        // the only controls.
        playerView.setUseController(false);

    }

    /**
     * The position is reported as unknown, at speed 1.0. The update time is taken from
     * SystemClock.elapsedRealtime(). customActionMask becomes the set of transport actions the
     * session advertises.
     */
    public final void updatePlaybackState(int state, long customActionMask){
        final List<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();

        final long currentPosition = SystemClock.elapsedRealtime();

        final PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder().setState(
                state,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                1.0F,
                currentPosition).setActions(
                customActionMask).build();

        mediaSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * Takes its action mask from getPlaybackActions, so it needs a non-null player.
     */
    public final void updatePlaybackState(int state){
        updatePlaybackState(state, getPlaybackActions());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View root = inflater.inflate(R.layout.fragment_video_player, container, false);

        playerView = root.findViewById(R.id.videoFullScreenPlayer);
        toolbar = root.findViewById(R.id.player_toolbar);
        pb = root.findViewById(R.id.spinnerVideoDetails);

        // The cast requires the toolbar's parent to be a ConstraintLayout.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();

        // The status bar height comes from the platform dimension resource status_bar_height. If
        // it is missing or the lookup throws, it is 0 and the toolbar keeps no top margin.
        int statusBarHeight = 0;
        try {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(id);
            }
        } catch (Exception e) {
            statusBarHeight = 0;
        }

        // onCreate sets FLAG_LAYOUT_NO_LIMITS, which lets content draw under the status bar. The
        // top margin moves the toolbar below the status bar.
        params.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(params);


        playButton = root.findViewById(R.id.play_button);
        pauseButton = root.findViewById(R.id.pause_button);
        startTime = root.findViewById(R.id.player_start_time);
        controls = root.findViewById(R.id.player_controls);
        space = root.findViewById(R.id.player_space);
        nextButton = root.findViewById(R.id.player_next);
        previousButton = root.findViewById(R.id.player_prev);
        seekbar = root.findViewById(R.id.seekbar);
        endTime = root.findViewById(R.id.player_end_time);
        // Both play and pause start hidden. refreshControls and onPlayerStateChanged decide later
        // which one shows.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        pipButton = root.findViewById(R.id.pip);

        pipButton.setVisibility(View.GONE);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    // If there is an earlier item, jump to its default start. On the first item,
                    // restart it at 0 ms instead. Both paths then request focus and play.
                    if (player.getPreviousWindowIndex() >= 0) {
                        player.seekTo(player.getPreviousWindowIndex(),C.TIME_UNSET);
                        updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
                                getPlaybackActions());
                    } else {
                        player.seekTo(0);
                        updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
                                getPlaybackActions());
                    }
                    startPlayback();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player != null) {
                    // On the last item the state is still published but there is no seek, so only
                    // startPlayback has any effect.
                    if (player.getNextWindowIndex() != C.INDEX_UNSET) {
                        player.seekTo(player.getNextWindowIndex(),C.TIME_UNSET);
                        updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
                                getPlaybackActions());
                    } else {
                        updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
                                getPlaybackActions());
                    }
                    startPlayback();
                }
            }
        });


        space.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty area toggles the overlay. Showing it restores the bars through
                // hideSystemUi, and hiding it re-enters immersive mode.
                if (controls.getVisibility() == View.GONE) {
                    refreshControls(VideoPlayerFragment.this);
                    hideSystemUi(VideoPlayerFragment.this);
                    // Controls hide again after 3000 ms, but hideTask acts only while
                    // player.getPlayWhenReady() is true.
                    handler.postDelayed(hideTask, 3000);
                } else {
                    hideControls();
                    enterImmersiveMode();
                }
            }
        });

        // The check at run time means a paused player keeps its controls on screen even though the
        // task was scheduled.
        hideTask = new Runnable() {
            @Override
            public void run() {
                if (player != null &&
                        player.getPlayWhenReady()) {
                    hideControls();
                    enterImmersiveMode();
                }
            }
        };

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls are refreshed after the pause, so refreshControls sees
                // getPlayWhenReady() false and shows the play button.
                pausePlayback();
                refreshControls(VideoPlayerFragment.this);
                hideSystemUi(VideoPlayerFragment.this);
            }
        });


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without returnThis, an idle or ended player is only moved to 0 ms of its current
                // item. Buffering or ready goes through startPlayback. With returnThis set, it
                // always calls startPlayback.
                if (!returnThis) {
                    if (player == null) {
                        return;
                    }
                    // restart unless buffering or ready
                    if (!(player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY)) {
                        player.seekTo(0);
                    } else {
                        startPlayback();
                    }
                } else {
                    startPlayback();
                }
            }
        });


        return root;
    }

    @Override
    public void onDestroy() {
        // The player is released before its reference is cleared, and the pending runnables are
        // removed after it. Both runnables check for a null player, so a late run does nothing.
        if (player != null) {
            player.release();
            player = null;
        }
        // Resets the decor to only LAYOUT_STABLE and removes the no-limits flag, undoing the
        // immersive flags and onCreate's window flag for the host activity.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        handler.removeCallbacks(updateProgress);
        handler.removeCallbacks(hideTask);
        if(mediaSession != null) {
            mediaSession.release();
        }
        // The guard is needed because unregisterReceiver throws for a receiver that was never
        // registered, which happens when the session's onPlay never ran.
        if (noisyRegistered && getContext() != null)
            getContext().unregisterReceiver(noisyReceiver);
        noisyRegistered = false;
        if (audioManager != null) {
            if(mediaButtonReceiver != null)
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            // After abandoning focus the listener is set to null, so a focus change after
            // destruction cannot reach a released player.
            if(afChangeListener != null) {
                audioManager.abandonAudioFocus(afChangeListener);
                afChangeListener = null;
            }
            audioManager = null;
        }
        if(playerView != null){
            playerView.destroyDrawingCache();
            playerView = null;
        }
        super.onDestroy();
    }

    /**
     * Does nothing when there is no player. Otherwise it hides the toolbar and the whole control
     * bar, including both play and pause.
     */
    public final void hideControls() {
        if (player == null) {
            return;
        }
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
    }


    public final void enterImmersiveMode() {
        // IMMERSIVE hides the status and navigation bars until the user swipes from an edge. The
        // LAYOUT_* flags keep the content laid out full size, so it does not jump when the bars
        // appear.
        int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(uiOption);
    }



    @Override
    public void onStart() {
        super.onStart();

        // A new session is created on each onStart. onDestroy releases only the session held when
        // it runs.
        // The session of an earlier onStart is released here first.
        if (mediaSession != null)
            mediaSession.release();
        // The session tag is the app's package name. Passing null for the media button component
        // and pending intent leaves button routing to the callback and the flags below.
        mediaSession = new MediaSessionCompat(getContext(), getContext().getPackageName(), null, null);

        // No MediaSessionConnector: the callback and states below drive the session.

        final List<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();
        // The initial state advertises play/pause, play, pause and both skips, before any player
        // state is known. Position and speed are 0.
        final PlaybackStateCompat initialState = new PlaybackStateCompat.Builder().setState(
                PlaybackStateCompat.STATE_NONE,
                0,
                0.0F, 0).setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE).build();
        mediaSession.setPlaybackState(initialState);

        // Both flags are needed for the session to receive media button and transport control
        // calls in its callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                Log.d(TAG, "onPlay: ");
                // The receiver is registered on every onPlay() call; onStop(), or else onDestroy(), is what
                // unregisters it.
                if (getContext() != null)
                    getContext().registerReceiver(noisyReceiver, noisyIntentFilter);
                // The flag follows registration, so it is true only when registerReceiver was
                // actually called.
                if (getContext() != null)
                    noisyRegistered = true;
                startPlayback();
            }

            @Override
            public void onPause() {
                Log.d(TAG, "onPause: ");
                pausePlayback();
            }

            @Override
            public void onSkipToPrevious() {
                Log.d(TAG, "onSkipToPrevious: ");
                // Skips go through the buttons' click handlers, so session skips and on-screen
                // skips share one seek and state path. This needs the views from onCreateView.
                previousButton.performClick();

            }

            @Override
            public void onSkipToNext() {
                Log.d(TAG, "onSkipToNext: ");
                nextButton.performClick();

            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop: ");
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered, so this relies on onPlay() having registered it first.
                if (noisyRegistered && getContext() != null)
                    getContext().unregisterReceiver(noisyReceiver);
                noisyRegistered = false;
                pausePlayback();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Log.d(TAG, "onMediaButtonEvent: " + mediaButtonEvent.getAction());
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_DOWN is handled, so one key press acts once and not again on
                // release. Events without a KeyEvent, and ACTION_UP events, return false.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keycode = event.getKeyCode();
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            nextButton.performClick();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            previousButton.performClick();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pausePlayback();
                            return true;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            startPlayback();
                            return true;

                        default:
                            Log.d(TAG, "onMediaButtonEvent: keycode:" + keycode);
                            // Keys not listed here, such as a combined play/pause key, go to
                            // MediaSessionCompat.Callback's default handling.
                            return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                }
                return false;
            }
        }, null);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback stops when the fragment is no longer visible. onResume is what starts it again.
        pausePlayback();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here because onViewCreated and the focus methods use audioManager, and onAttach runs
        // before either.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(context,MediaControlReceiver.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int c = 0;
        boolean showSave = false;
        String title = "";
        if (getArguments() != null) {
            // Arguments contract: MEDIA_LIST is the parcelable item list, and CURRENT_POSITION is
            // the start index (0 when absent). VIDEO_PLAYER_FRAGMENT_TITLE is read only if
            // present.
            mediaItems = getArguments().getParcelableArrayList("MEDIA_LIST");
            index = getArguments().getInt("CURRENT_POSITION");
            showSave = getArguments().getBoolean("SHOW_SAVE");
            if (mediaItems != null) {
                c = mediaItems.size();
            }
            Bundle b = getArguments();
            if (b.containsKey("VIDEO_PLAYER_FRAGMENT_TITLE")) {
                title = b.getString("VIDEO_PLAYER_FRAGMENT_TITLE");
            }
        }
        if (getLifecycleActivity() != null) {
            window = getLifecycleActivity().getWindow();
            // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars. onDestroy clears
            // it again.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Relies on onAttach having built both audioManager and mediaButtonReceiver.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by updateProgress, which would
                // otherwise call seekTo() on every 200 ms tick.
                if (player != null && fromUser) {
                    // A drag seeks live to the dragged millisecond position and shows it as mm:ss.
                    Log.d(TAG, "onProgressChanged: ");
                    player.seekTo(seekBar.getProgress());
                    // Minutes are taken modulo the hour and seconds modulo the minute, and hours
                    // are dropped. For example, 3,725,000 ms is 62 min minus 60 = 02 and 3725 s
                    // minus 3720 = 05, giving "02:05".
                    String videoDuration = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()))
                    );
                    startTime.setText(videoDuration);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging stops both timers, so the ticker does not move the thumb under the
                // finger. It also shows the controls and pauses. The ticker restarts when
                // onPlayerStateChanged next sees STATE_READY and posts updateProgress.
                userIsSeeking = true;
                if (hideTask != null) {
                    handler.removeCallbacks(hideTask);
                }
                if (updateProgress != null) {
                    handler.removeCallbacks(updateProgress);
                }
                refreshControls(VideoPlayerFragment.this);
                hideSystemUi(VideoPlayerFragment.this);
                pausePlayback();
                Log.d(TAG, "onStartTrackingTouch: ");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userIsSeeking = false;
                if (player != null) {
                    // Seeks to where the thumb was released, then asks for focus and playback
                    // again.
                    player.seekTo(seekBar.getProgress());
                    startPlayback();
                }
                Log.d(TAG, "onStopTrackingTouch: ");
            }
        });

        // Each run updates the labels, the seekbar range and the seekbar position, then schedules
        // itself 200 ms later. The chain ends once player is null or its callbacks are removed.
        updateProgress = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    String videoDuration = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getDuration()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getDuration())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getDuration()))
                    );
                    String position = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()))
                    );
                    startTime.setText(position);
                    endTime.setText(videoDuration);
                    // The seekbar works in milliseconds, so the range is the duration cast to int
                    // and progress is the current position.
                    seekbar.setMax((int) player.getDuration());
                    seekbar.setProgress((int) player.getCurrentPosition());
                    handler.postDelayed(updateProgress, 200);
                }
            }
        };

        toolbar.inflateMenu(R.menu.share);
        toolbar.setNavigationIcon(R.drawable.arrow_white_back);
        // The shared share menu is reused here with its set_as item hidden.
        toolbar.getMenu().findItem(R.id.set_as).setVisible(false);

        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getLifecycleActivity() != null) {
                    getLifecycleActivity().onBackPressed();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Only the share item is handled. Returning false for any other item leaves it to
                // other handlers.
                if (id != R.id.share) {
                    return false;
                }
                // Shares the current item's uri as a video/mp4 stream, with the share_text string
                // plus a fixed second line as text. FLAG_ACTIVITY_NEW_TASK is set on the share
                // intent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("video/mp4");
                String text = getResources().getString(R.string.share_text);
                String text2 = "https://play.google.com/store/apps/details?id=com.example.app";
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text + " \n " + text2);
                // getCurrentWindowIndex() is used as an index into mediaItems. This holds because
                // preparePlayer adds one child source per item, in list order, to the source the
                // player plays.
                sendIntent.putExtra(Intent.EXTRA_STREAM, mediaItems.get(player.getCurrentWindowIndex()).uri);
                // This installs a VM policy with no detections enabled, process-wide, and it stays
                // in effect after the share.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                startActivity(Intent.createChooser(sendIntent,
                        getResources().getString(R.string.share_video_via)));
                return true;
            }
        });
        // If focus is refused, no player is built here. The AUDIOFOCUS_GAIN branch of
        // afChangeListener is the other place that calls preparePlayer while player is null.
        int result = audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            preparePlayer();
        }
    }

    /**
     * Greys out and disables next on the last item and previous on the first. For example, with
     * three items at index 0, previous is disabled and next is enabled. A single item disables
     * both.
     */
    public final void updateSkipButtons() {
        if (player != null) {
            if (player.getNextWindowIndex() == C.INDEX_UNSET) {
                nextButton.setImageResource(R.drawable.ic_skip_next_black_24dp);
                nextButton.setEnabled(false);

            } else {

                nextButton.setImageResource(R.drawable.exo_controls_next);
                nextButton.setEnabled(true);
            }
        }
        if (player != null) {
            if (player.getPreviousWindowIndex() == C.INDEX_UNSET) {
                previousButton.setImageResource(R.drawable.ic_skip_prev_black_24dp);
                previousButton.setEnabled(false);
            } else {
                previousButton.setImageResource(R.drawable.exo_controls_previous);
                previousButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "onTracksChanged: ");
        // A track change is a point where the current window may have moved, so the skip buttons
        // are recomputed.
        updateSkipButtons();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Log.d(TAG, "onTimelineChanged: ");
    }

    /**
     * The action mask depends on the neighbouring items. When getPreviousWindowIndex() is -1,
     * skip-to-previous and pause are dropped. When both getPreviousWindowIndex() and
     * getNextWindowIndex() are set, all five actions are offered. When only getNextWindowIndex()
     * is -1, skip-to-next and play are dropped. A non-null player is required.
     */
    public final long getPlaybackActions(){
        if (player.getPreviousWindowIndex() == C.INDEX_UNSET) {
            return PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_PLAY;
        } else if (player.getPreviousWindowIndex() != C.INDEX_UNSET && player.getNextWindowIndex() != C.INDEX_UNSET) {
            return PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE;
        } else {
            return PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_PAUSE;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "onPlayerStateChanged: " + playbackState);
        // Publishes playWhenReady to a static field on MainActivity.
        MainActivity.playWhenReady = playWhenReady;
        updateSkipButtons();
        switch (playbackState) {
            // The numeric cases are Player.STATE_IDLE (1), STATE_BUFFERING (2), STATE_READY (3)
            // and STATE_ENDED (4).
            case 1: // idle
            case 4: // ended
                if (getLifecycleActivity() != null) {
                    // ended guards this branch, so an idle or ended state is handled once per
                    // fragment instance.
                    if (!ended) {
                        ended = true;
                        if (returnThis) {
                            pauseButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.GONE);
                            // With returnThis set, the host activity is started again with its own
                            // launch intent and FLAG_ACTIVITY_NEW_TASK.
                            getLifecycleActivity().startActivity(getLifecycleActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            audioManager.abandonAudioFocus(afChangeListener);
                        }
                        // Only the ended state hands control back to the host, and an idle state
                        // stops after the focus or returnThis step. The host must implement
                        // FragmentNavigator, or the cast throws ClassCastException.
                        if (playbackState == 4) {
                            if (player != null) {
                                index = player.getCurrentWindowIndex();
                            }
                            ((FragmentNavigator) getLifecycleActivity()).replaceFragment(VideoPlayerFragment.this,
                                    false);
                        }
                    }
                }
                break;
            case 2: // buffering
                // The buffering spinner is suppressed while dragging, because each drag step seeks
                // and can trigger buffering.
                pb.setVisibility(userIsSeeking ? View.GONE : View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case 3: // ready
                pb.setVisibility(View.GONE);
                // When playback is running and the user is not seeking, the overlay hides at once.
                // Otherwise the session gets the real playing or paused state and the play button
                // is offered.
                if (!userIsSeeking && playWhenReady) {
                    hideControls();
                    enterImmersiveMode();
                } else {
                    if (playWhenReady) {
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    } else {
                        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);

                    }
                    if (!returnThis) {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }

                }
                // Every ready state restarts the progress ticker. This is also how the ticker
                // resumes after a seekbar drag.
                handler.post(updateProgress);
                break;
        }
        if (player != null) {
            // Runs after every state change, so index always follows the item the player is on.
            index = player.getCurrentWindowIndex();
        }

    }

    /**
     * These listener callbacks only log their names.
     */
    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "onSeekProcessed: ");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged: ");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError: ");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "onShuffleModeEnabledChanged: ");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged: ");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "onPositionDiscontinuity: ");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "onRepeatModeChanged: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is read after pausing, so onSaveInstanceState, which runs after onPause,
        // writes the position the player stopped at.
        pausePlayback();
        if (player != null) {
            pausedPosition = player.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mediaSession already exists here because onStart runs before onResume, and startPlayback
        // publishes its state to the session.
        enterImmersiveMode();
        startPlayback();

    }

    /**
     * Sets only layout flags, without FULLSCREEN or HIDE_NAVIGATION, so the bars become visible
     * while the content stays laid out full size. This is the counterpart of enterImmersiveMode,
     * used when the overlay is shown.
     */
    public static void hideSystemUi(VideoPlayerFragment f) {
        f.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Shows the toolbar and control bar. Pause shows while the player wants to play and play shows
     * otherwise. Does nothing without a player.
     */
    public static void refreshControls(VideoPlayerFragment f) {
        if (f.player == null) {
            return;
        }
        if (f.player.getPlayWhenReady()) {
            f.pauseButton.setVisibility(View.VISIBLE);
            f.playButton.setVisibility(View.GONE);
        } else {
            f.pauseButton.setVisibility(View.GONE);
            f.playButton.setVisibility(View.VISIBLE);
        }
        f.toolbar.setVisibility(View.VISIBLE);
        f.controls.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same CURRENT_PLAY_POSITION value goes into the field and into the state bundle.
        savedState = new Bundle();
        savedState.putLong("CURRENT_PLAY_POSITION", pausedPosition);
        outState.putLong("CURRENT_PLAY_POSITION", pausedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.MarginLayoutParams params;

        // setMargins takes pixels. Landscape uses a 10 px side margin and no bottom margin.
        // Portrait adds a 40 px bottom margin to lift the controls.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = (ConstraintLayout.LayoutParams) controls.getLayoutParams();
            params.setMargins(10, 0, 10, 0);
        } else {
            params = (ConstraintLayout.LayoutParams) controls.getLayoutParams();
            params.setMargins(10, 0, 10, 40);
        }

        controls.setLayoutParams(params);
    }

    /**
     * Maps the media_control broadcast's control_type extra: 1 plays, 2 pauses, 3 skips next and 4
     * skips previous. A null intent, another action, or any other value (including the default 0
     * when the extra is missing) does nothing.
     */
    public class MediaControlReceiver2 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            if (!"media_control".equals(intent.getAction())) {
                return;
            }

            int controlType = intent.getIntExtra("control_type", 0);
            switch (controlType) {
                case 1:
                    startPlayback();
                    break;
                case 2:
                    pausePlayback();
                    break;
                case 3:
                    nextButton.performClick();
                    break;
                case 4:
                    previousButton.performClick();
                    break;
            }
        }
    }

    /**
     * Registered by the session's onPlay callback, and unregistered by the session's onStop or by
     * onDestroy.
     */
    public class NoisyAudioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            // Pauses when the audio-becoming-noisy broadcast arrives, so output does not switch to
            // the speaker while playing. Any other action is ignored.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pausePlayback();
        }
    }

}
