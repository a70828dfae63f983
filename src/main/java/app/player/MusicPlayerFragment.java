/*
 * Plays one downloaded audio file with ExoPlayer inside a fragment, and ties that player to audio
 * focus, a media session, on-screen controls and a native ad. onCreate reads the media item and an
 * optional artwork address from the arguments or saved state. onAttach fetches the audio service
 * and the media-button component, and onViewCreated builds the ad loader, session, artwork and
 * focus request; the player itself is built only once focus is granted. pausePlayback and
 * resumePlayback are the shared entry points for the buttons, session callbacks, focus changes,
 * the broadcast receiver and the lifecycle hooks, and each keeps the play flag, button visibility
 * and session state in step. onDestroy stores the last position and releases the session,
 * media-button registration and player.
 */
package app.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;


import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.snackbar.Snackbar;

import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;
import corps.ai.funimatedownloader.receivers.MediaControlReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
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

import app.extractor.MediaUtils;
import app.extractor.PrefsStore;
import app.listener.FragmentNavigator;
import app.listener.Refreshable;
import app.model.DownloadItem;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;


/**
 * The fragment registers itself as the player's event listener in prepareMedia, so the state
 * callbacks below drive the spinner, buttons and progress loop. The host activity must implement
 * Refreshable and FragmentNavigator, because share, initPlayer and the close button cast it to
 * those types without checking.
 */
public class MusicPlayerFragment extends Fragment implements Player.EventListener {

    /**
     * Monitor taken only around the initPlayer call in the API 26+ focus branch of onViewCreated.
     */
    public final Object lock = new Object();
    public TemplateView adView;
    /**
     * Artwork address read from the "URL" argument in onCreate and handed to Glide in
     * onViewCreated; it may stay null.
     */
    public String url = null;
    public ProgressBar spinner;
    public AppCompatSeekBar seekBar;
    public TextView startTimeText, endTimeText, artistText, titleText;
    /**
     * The audio file to play, restored from saved state or the "MEDIA" argument. Its uri feeds the
     * media source, the share intent, the ringtone path, the title text and the key under which
     * onDestroy stores the position.
     */
    public DownloadItem mediaItem;
    /**
     * Null until focus is granted and initPlayer runs, and null again after the close button or
     * onDestroy, which is why nearly every caller checks it first.
     */
    public SimpleExoPlayer player;
    public ImageButton pauseButton, playButton, closeButton, ringtoneButton, shareButton;
    /**
     * Window that resumePlayback seeks to when restarting after idle or ended; 0 is the first and
     * only window of the single-item source that prepareMedia builds.
     */
    public int windowIndex = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs progressUpdater and
     * onDestroy removes that callback.
     */
    public Handler handler = new Handler();
    public Runnable progressUpdater;
    public ConstraintLayout controlsLayout;
    /**
     * Set true when the player reaches idle or ended and false on buffering or ready.
     * resumePlayback reads it to restart the track from the window's default position instead of
     * continuing from the current one.
     */
    public boolean isPlaying = false;
    public ImageView albumArt;
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    /**
     * Component of MediaControlReceiver, set in onAttach. onViewCreated passes it to the session
     * constructor and registers it for media buttons, so onAttach must have run first; onDestroy
     * and a permanent focus loss unregister it.
     */
    public ComponentName mediaReceiverName;

    {
        new MediaReceiverBroadcastReceiver();
        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    }

    /**
     * True while the user drags the seek bar; it keeps the buffering spinner and the idle/ended
     * button swap from showing in the middle of a drag.
     */
    public boolean userSeeking = false;
    public MediaSessionCompat mediaSession;
    /**
     * Also the handler on which API 26+ focus callbacks are delivered, through the focus request
     * built in onViewCreated, and on which failed ad loads are retried after a delay.
     */
    public Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Count of delayed ad reloads since the last successful load; retries stop once it reaches 5,
     * and onAdLoaded resets it to 0.
     */
    public int adRetryCount;
    /**
     * One listener serves both focus styles: the API 26+ AudioFocusRequest and the older
     * requestAudioFocus calls in resumePlayback and onViewCreated, so either path ends in the same
     * switch.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pause only when the player is ready
                    if (player != null && player.getPlaybackState() == Player.STATE_READY)
                        pausePlayback();
                    // A permanent loss also gives up focus and the media-button registration; any
                    // exception from these calls is printed and the switch still breaks normally.
                    try {
                        audioManager.unregisterMediaButtonEventReceiver(mediaReceiverName);
                        audioManager.abandonAudioFocus(focusListener);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pause the playback
                    pausePlayback();

                    break;
                // With setWillPauseWhenDucked(true) on API 26+, the system reports ducking here
                // instead of lowering the volume itself, so the player volume is lowered by hand
                // and restored on the next gain.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null)
                        player.setVolume(0.2f);
                    // Reduce the volume to 20%
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Restore the volume and resume while buffering
                    // or ready, as after a transient loss. A delayed grant builds the player.
                    if (player != null) {
                        player.setVolume(1.0f);
                        if (player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY) resumePlayback();
                    }
                    else initPlayer();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Read only in onPlayerStateChanged: when true, reaching idle or ended starts the host
     * activity's own intent again with FLAG_ACTIVITY_NEW_TASK.
     */
    public boolean restartOnReady = false;
    public AdLoader adLoader;
    /**
     * File name without its extension, set by showTitle and reused as the session metadata title.
     * If the name has no dot, substring(0, -1) throws, the exception is caught, and the previous
     * value is kept.
     */
    public String title = "";

    /**
     * Thin wrapper over getActivity(); every caller treats a null result as detached and skips its
     * work.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public static void share(MusicPlayerFragment context) {

        if (context.getLifecycleActivity() != null) {
            ((Refreshable) context.getLifecycleActivity()).refresh();
        }

        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND, null);

        shareIntent.setType("audio/*");
        String shareMessaage = context.getResources().getString(R.string.share_text);
        String appStoreLink = "https://play.google.com/store/apps/details?id=" + context.getContext().getPackageName();
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessaage + appStoreLink);

        shareIntent.putExtra(Intent.EXTRA_STREAM, context.mediaItem.uri);

        final String chooserTitle = context.getResources().getString(R.string.share_music_via) + "?";

        // An empty builder installs a VM policy with no checks. This drops StrictMode's file-URI
        // exposure detection, so a file-scheme stream URI in the intent does not trigger that
        // check when the chooser starts.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        StrictMode.setVmPolicy(builder.build());

        // The chooser is started from the activity with request code 1024, so any result is
        // delivered to the activity rather than to this fragment.
        if (context.getLifecycleActivity() != null)
            context.getLifecycleActivity().
                    startActivityForResult(
                            Intent.createChooser(shareIntent, chooserTitle
                            ), 1024);

    }

    /**
     * Builds a progressive media source for mediaItem.uri over a default data source, which reads
     * local and network URIs, then hands it to the player. It requires mediaItem and an attached
     * activity, because the data source factory and createPlayer both use the activity.
     */
    public final void prepareMedia() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getLifecycleActivity(),
                        Util.getUserAgent(getLifecycleActivity(), getString(R.string.app_name)),
                        bandwidthMeter);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES).createMediaSource(MediaItem.fromUri(mediaItem.uri));
        if (player == null)
            createPlayer();

        // The two true flags reset position and state, so each call starts the file from the
        // beginning rather than from where an earlier preparation stopped.
        player.prepare(mediaSource, true, true);
        // Registers this fragment for state callbacks each time media is prepared.
        player.addListener(this);
        // Playback begins as soon as the player reaches ready, which arrives as state 3 in
        // onPlayerStateChanged and starts the progress loop.
        player.setPlayWhenReady(true);
    }

    /**
     * Does nothing below API 23. Without the WRITE_SETTINGS grant it shows an instructions dialog
     * whose OK button and dismissal are handled by WriteSettingsClickListener and
     * InstructionsDismissListener, and returns. With the grant it passes the path part of the uri
     * to MediaUtils.setAsRingtone and confirms with a snackbar when the view still exists.
     */
    public void setRingtone(View v) {

        if (getLifecycleActivity() != null && getLifecycleActivity() != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getContext())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(R.string.instructions_screen);

                // set dialog message
                builder
                        .setMessage(R.string.instructions).setPositiveButton(R.string.okay, new WriteSettingsClickListener(this));

                builder.setOnDismissListener(new InstructionsDismissListener(this));
                // create and show alert dialog
                builder.show();
                return;
            } else {
                String path = mediaItem.uri.getPath();

                MediaUtils.setAsRingtone(getContext(), path);

                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.new_ringtone_set), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears play-when-ready, reports paused to the session, and gives up focus with whichever API
     * matches the platform level. It does nothing when no player exists, so buttons, lifecycle
     * hooks and focus callbacks can call it at any time.
     */
    public void pausePlayback() {

        if (player != null) {

            player.setPlayWhenReady(false);

            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }


            // Reading the flag back right after clearing it shows the play button and hides the
            // pause button.
            if (player.getPlayWhenReady()) {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);

            } else {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds and prepares only while the fragment is added to an attached activity; otherwise it
     * asks the navigator to replace this fragment. Exceptions thrown while preparing are printed
     * rather than propagated.
     */
    public void initPlayer() {
        if (isAdded() && getLifecycleActivity() != null) {
            if (player == null) createPlayer();
            try {

                prepareMedia();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (getLifecycleActivity() != null) {
                ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
            }

        }
    }

    /**
     * Requests focus with the pre-API-26 call on every platform level, and acts only when that
     * request is granted. A refused request leaves the player, the buttons and the session state
     * unchanged.
     */
    public void resumePlayback() {

        if (player != null) {
            int requestResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                if (isPlaying) {
                    // C.TIME_UNSET as a position means the window's default start. A track that
                    // reached idle or ended therefore plays again from the beginning instead of
                    // staying at its end.
                    player.seekTo(windowIndex, C.TIME_UNSET);
                }
                player.setPlayWhenReady(true);

                if (player.getPlayWhenReady()) {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }

                // Reported last, after the player flag and buttons are updated, so session
                // controllers see playing only once playback has actually been requested.
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            }
        }
    }

    /**
     * Reports the given state with an unknown position, speed 1.0 and the current elapsed-realtime
     * timestamp, and advertises only play and pause. It needs the mediaSession created in
     * onViewCreated.
     */
    public final void updatePlaybackState(int state) {
        // Initialise custom actions for the PlaybackState
        ArrayList<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();

        // Update Playback state for the appropriate actions
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setState(state,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                1.0f, SystemClock.elapsedRealtime()).setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY)
                .build();

        mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Binds the views, hides both play and pause until the player reports a state, fills in the
     * title, and wires the close, pause, play, share and ringtone buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_player, container, false);
        spinner = view.findViewById(R.id.spinnerVideoDetails);

        shareButton = view.findViewById(R.id.player_share);

        playButton = view.findViewById(R.id.play_button);
        pauseButton = view.findViewById(R.id.pause_button);

        startTimeText = view.findViewById(R.id.player_start_time);
        controlsLayout = view.findViewById(R.id.player_controls);
        seekBar = view.findViewById(R.id.seekbar);

        closeButton = view.findViewById(R.id.close_video);
        endTimeText = view.findViewById(R.id.player_end_time);

        ringtoneButton = view.findViewById(R.id.ringtone);
        adView = view.findViewById(R.id.native_banner_ad_container);

        artistText = view.findViewById(R.id.song_artist);

        albumArt = view.findViewById(R.id.song_art);

        titleText = view.findViewById(R.id.song_title);
        // The ringtone button is shown only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ringtoneButton.setVisibility(View.GONE);


        // Both stay hidden until onPlayerStateChanged reports ready, idle or ended.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        // showTitle reads mediaItem, so onCreate must have restored it from arguments or saved
        // state before this point.
        showTitle();

        closeButton.setVisibility(View.VISIBLE);

        // Closing releases and nulls the player before dropping focus, so later pause and resume
        // calls do nothing; it then asks the navigator to replace this fragment.
        closeButton.setOnClickListener(v -> {

            if (getLifecycleActivity() != null) {
                if (player != null)
                    player.release();
                player = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(focusListener);
                }
                if (getLifecycleActivity() != null) {
                    ((FragmentNavigator) getLifecycleActivity()).replaceFragment(this, false);
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlayback();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumePlayback();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(MusicPlayerFragment.this);
            }
        });

        ringtoneButton.setOnClickListener(this::setRingtone);

        return view;
    }

    /**
     * Shows the title and artist taken from mediaItem's file name; MediaActivity calls it again when
     * a second audio intent replaces mediaItem.
     */
    public void showTitle() {
        Context context = getContext();
        String fullMediaName = MediaUtils.getFileName(context, mediaItem.uri);
        try {
            // Strips the extension: a file named "Song - Singer.mp3" gives the title "Song -
            // Singer".
            title = fullMediaName.substring(0, fullMediaName.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        artistText.setText(R.string.downloaded_with);
        try {
            // Splitting "Song - Singer" on " - " shows "Song" as the title and "Singer" as the
            // artist. With no separator, artist[1] throws after the title is set, so the whole
            // title appears and artistText keeps the downloaded_with text set just above.
            String[] artist = title.split(" - ");
            titleText.setText(artist[0]);
            artistText.setText(artist[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the position first, while the player is still alive, then stops the progress loop and
     * releases the session, the media-button registration and the player.
     */
    @Override
    public void onDestroy() {

        // Remember the playback position of this file
        if (player != null && getContext() != null) {
            // The position is stored in milliseconds, keyed by the full file name including its
            // extension, through the shared settings store.
            PrefsStore prefsStore = Funimate.settings;
            if (prefsStore != null) {
                String mediaFullName = MediaUtils.getFileName(getContext(), mediaItem.uri);
                long playedPos = player.getCurrentPosition();
                prefsStore.editor.putLong(mediaFullName, playedPos);
                prefsStore.editor.apply();
            }
        }
        // Stops the 200 ms refresh loop before the player is released.
        handler.removeCallbacks(progressUpdater);
        MediaSessionCompat mediaSession1 = mediaSession;
        if (mediaSession != null) {
            mediaSession1.release();
        }

        if (audioManager != null) {
            if (mediaReceiverName != null) {
                audioManager.unregisterMediaButtonEventReceiver(mediaReceiverName);
            }

            audioManager = null;
        }

        if (player != null) {
            player.release();
            player = null;

        }

        super.onDestroy();

    }

    /**
     * Re-requests focus through resumePlayback when a player exists, pairing with onPause, which
     * pauses and abandons focus. The ad load needs the adLoader built in onViewCreated, which runs
     * before onResume, and an initialised settings store.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getLifecycleActivity() != null)
            getLifecycleActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (player != null)
            resumePlayback();

        if (!Funimate.settings.isPremium())
            adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Sets things up in a fixed order: ad loader, then the session (which needs mediaReceiverName
     * from onAttach), then its initial state, artwork, flags and callback, media-button
     * registration, and the focus request that may build the player. The seek bar listener and
     * progressUpdater come last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        adLoader = new AdLoader.Builder(Funimate.appContext, getString(R.string.native_banner))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        try {
                            adView.setNativeAd(nativeAd);
                            adView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);

                        // Each failure schedules another load after 3000 ms, and the count rises
                        // when that load starts. Failures seen at counts 0 to 4 schedule retries,
                        // and a failure at count 5 stops, so a run of failures gets at most 5
                        // retries.
                        if (adRetryCount < 5) {

                            adHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adLoader.loadAd(new AdRequest.Builder().build());
                                    adRetryCount++;
                                }
                            }, 3000);

                        }
                    }


                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adRetryCount = 0;
                    }
                })
                .build();

        // mediaReceiverName, set in onAttach, becomes the session's media-button receiver.
        mediaSession = new MediaSessionCompat(getContext(), getContext().getPackageName(),
                mediaReceiverName, null);

        ArrayList<PlaybackStateCompat.CustomAction> initialActions = new ArrayList<>();
        // Starts as none, with position 0 and speed 0, until the first pause or resume calls
        // updatePlaybackState.
        PlaybackStateCompat initialState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0.0f, 0).setActions(
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build();
        mediaSession.setPlaybackState(initialState);

        try {

            CustomTarget target = new CustomTarget() {

                @Override
                public void onResourceReady(Object loaded, Transition transition) {
                    Bitmap resource = (Bitmap) loaded;
                    if (resource == null)
                        resource = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                    albumArt.setImageBitmap(resource);

                    final MediaSessionCompat compat = mediaSession;

                    final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                            title);

                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            getString(R.string.downloaded_with));

                    MediaMetadataCompat backgroundMetaData = metadataBuilder.build();

                    compat.setMetadata(backgroundMetaData);

                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {

                    final Bitmap decodedSample = MediaUtils.getEmbeddedArtwork(mediaItem.uri.getPath());

                    final Bitmap decodeResource = decodedSample == null ? BitmapFactory.decodeResource(getResources(), R.drawable.tiktok) :
                            decodedSample;

                    final MediaSessionCompat compat = mediaSession;

                    final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, decodeResource);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                            title);

                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            getString(R.string.downloaded_with));

                    MediaMetadataCompat backgroundMetaData = metadataBuilder.build();

                    compat.setMetadata(backgroundMetaData);

                    albumArt.setImageBitmap(decodeResource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            };

            // Glide caches every variant on disk. Any exception while building or starting the
            // request is printed, and setup continues with the session flags.
            RequestBuilder requestBuilder = Glide.with(this).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.load(url != null ? url : "");
            requestBuilder.into(target);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lets the session receive hardware media buttons and transport controls, which are routed
        // to the callback set below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pausePlayback();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        resumePlayback();
                        return true;
                    default:
                        return super.onMediaButtonEvent(mediaButtonEvent);
                }
            }

            @Override
            public void onPause() {
                //on.Pause
                pausePlayback();
            }

            @Override
            public void onPlay() {
                //on.Play
                if (getContext() != null)
                    resumePlayback();
            }

            @Override
            public void onStop() {
                // on.Stop
                if (getContext() != null)
                    pausePlayback();
            }
        }, null);

        // Registers the receiver component with the older media-button API as well, alongside the
        // session.
        audioManager.registerMediaButtonEventReceiver(mediaReceiverName);

        // The player is initialized once audio focus is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener, adHandler).build();

            // The result is GRANTED, FAILED or DELAYED, because delayed focus gain is accepted in
            // the request.
            int requestResult = audioManager.requestAudioFocus(audioFocusRequest);

            synchronized (lock) {
                // Only a GRANTED result starts the player here. Delayed gain is accepted, and a
                // DELAYED result leaves the player unbuilt at this point.
                // The AUDIOFOCUS_GAIN branch of focusListener builds it when the grant comes.
                if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    initPlayer();
                }
            }
        } else {

            // Below API 26 there is no delayed grant, and only a GRANTED result builds the player
            // here.
            int requestResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                initPlayer();
            }
        }


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user seek. Progress values are milliseconds, because
                // progressUpdater sets the max and progress from the player's duration and
                // position.
                if (player != null) if (fromUser) {
                    userSeeking = fromUser;
                    player.seekTo(seekBar.getProgress());
                    // A position of 125,000 ms gives 2 minutes minus 0 and 125 minus 120 seconds,
                    // so "02:05". Whole hours are subtracted out, so 3,725,000 ms also shows
                    // "02:05".
                    String extractedTimeString = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition())));
                    startTimeText.setText(extractedTimeString);

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing at touch start also gives up focus; onStopTrackingTouch requests it
                // again through resumePlayback.
                userSeeking = true;
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                if (player != null) {

                    // Seeks once more to the final thumb position, so playback resumes where the
                    // drag ended; resumePlayback does nothing if focus is refused.
                    player.seekTo(seekBar.getProgress());


                    resumePlayback();
                }

            }
        });


        // Refreshes both time labels and the seek bar from the player, then reposts itself every
        // 200 ms for as long as a player exists. Once the field is null, the next run ends the
        // loop.
        progressUpdater = new Runnable() {
            @Override
            public void run() {

                if (player != null) {

                    // The end label uses the same minutes:seconds arithmetic as the position
                    // label, applied to the duration.
                    String extractedTime = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getDuration()) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getDuration())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getDuration()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getDuration())));

                    String extractedTimeString = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition()) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                            TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition())));

                    startTimeText.setText(extractedTimeString);
                    endTimeText.setText(extractedTime);

                    // The long-to-int casts fit durations and positions up to 2,147,483,647 ms,
                    // about 24.8 days.
                    seekBar.setMax((int) player.getDuration());
                    seekBar.setProgress((int) player.getCurrentPosition());

                    handler.postDelayed(progressUpdater, 200);
                }
            }
        };

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Drives the spinner, buttons, progress loop, focus and optional relaunch from the player's
     * state; playWhenReady is not consulted.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {

            case 2:
                // buffering
                try {
                    // While the user drags, the spinner stays hidden, so the buffering after each
                    // seek does not flash it.
                    spinner.setVisibility(userSeeking ? View.GONE : View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    isPlaying = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // ready
                try {
                    spinner.setVisibility(View.GONE);
                    isPlaying = false;
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);

                    // Starts the 200 ms refresh loop each time the player reports ready.
                    handler.post(progressUpdater);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 1:
            case 4:
                // idle or ended
                try {
                    // Marks the track as stopped, so the next resumePlayback seeks back to the
                    // window start.
                    isPlaying = true;
                    if (!userSeeking) {
                        spinner.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);
                    }

                    try {
                        // Focus is released here whenever playback stops or ends, separately from
                        // pausePlayback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        } else {
                            audioManager.abandonAudioFocus(focusListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (getLifecycleActivity() != null && restartOnReady) {
                        getLifecycleActivity().startActivity(getLifecycleActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {

    }

    /**
     * Opens the system screen where the user can grant WRITE_SETTINGS to this package; the result
     * comes back to this fragment with request code 171. It requires an attached activity to read
     * the package name.
     */
    public final void requestWriteSettings() {
        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getLifecycleActivity().getPackageName());
        startActivityForResult(goToSettings, 171);

    }

    /**
     * Builds only when no player exists and the activity is attached; otherwise the field is left
     * as it is, so callers must still check for null.
     */
    public final void createPlayer() {
        if (player == null && getLifecycleActivity() != null) {
            player = new SimpleExoPlayer.Builder(getLifecycleActivity(), new DefaultRenderersFactory(getLifecycleActivity())).setTrackSelector(new DefaultTrackSelector()).setLoadControl(new DefaultLoadControl()).build();
        }

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both are fetched here because onViewCreated needs them for the session and the focus
        // requests, and it runs after attachment.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaReceiverName = new ComponentName(context, MediaControlReceiver.class);

    }

    /**
     * The controls get 10 px side margins in both orientations, plus a 40 px bottom margin only in
     * portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConstraintLayout.LayoutParams params;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape
            params = (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
            params.setMargins(10, 0, 10, 0);
        } else {
            params = (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
            params.setMargins(10, 0, 10, 40);
        }

        controlsLayout.setLayoutParams(params);

    }

    /**
     * Arguments are read after saved state, so when both hold "MEDIA", the argument value wins.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("MEDIA")) {
            mediaItem = savedInstanceState.getParcelable("MEDIA");
        }

        if (getArguments() != null) {
            url = getArguments().getString("URL");
            mediaItem = getArguments().getParcelable("MEDIA");
        }
    }

    /**
     * Pausing on every onPause also abandons focus; onResume requests it again through
     * resumePlayback when a player exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Keeps mediaItem so that onCreate can restore it when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("MEDIA", mediaItem);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Handles "media_control" broadcasts carrying an int control_type: 1 resumes, 2 pauses, and 3
     * starts the host activity's intent again and opens the share chooser. Any other value,
     * including the default 0 when the extra is missing, does nothing.
     */
    public class MediaReceiverBroadcastReceiver extends BroadcastReceiver {
        public MediaReceiverBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("media_control".equals(intent.getAction())) {
                    int controlType = intent.getIntExtra("control_type", 0);
                    switch (controlType) {
                        case 1:
                            resumePlayback();
                            break;
                        case 2:
                            pausePlayback();
                            break;
                        case 3:
                            if (getLifecycleActivity() != null) {
                                getLifecycleActivity().startActivity(getLifecycleActivity().getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                share(MusicPlayerFragment.this);
                            }

                            break;
                    }
                }
            }
        }
    }
}
