/*
 * Plays a list of downloaded videos full-screen with ExoPlayer, using its own overlay controls, a
 * media session, audio-focus handling and picture-in-picture (PiP) actions. onAttach fetches the
 * audio service, onCreate reads the item list and start index from the arguments, onCreateView
 * binds views and click handlers, and onViewCreated wires the seek bar, the progress loop and the
 * share menu, then builds the player once audio focus is granted. onStart creates the media
 * session whose callback, like the PiP broadcasts and the noisy-audio receiver, funnels into
 * startPlayback, pausePlayback and the next and previous buttons. Player events arrive in
 * onPlayerStateChanged, which switches the controls, publishes the session state, and on the end
 * of the list hands control back to the activity's FragmentNavigator. The player,
 * currentItemIndex, the seeking and PiP flags and pipParamsBuilder are shared across all of these
 * paths.
 */
package app.player;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Rational;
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

import app.common.StorageConfig;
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
 * Registered as the player's listener in initPlayer, so onPlayerStateChanged and onTracksChanged
 * run on each player change.
 */
public class VideoPlayerFragment2 extends Fragment implements Player.EventListener {

   private final String TAG = "VideoPlayer_Fragment";

   /**
    * Returns getActivity(), which is null while the fragment is not attached, so callers check it
    * before use.
    */
   public FragmentActivity getLifecycleActivity() {
      return getActivity();
   }

   /**
    * Filled from the "MEDIA_LIST" argument; its order is the window order of the concatenated
    * source, so a window index from the player is also an index into this list.
    */
   public List < DownloadItem > mediaItems;
   public Bundle savedState;
   /**
    * Starts from the "CURRENT_POSITION" argument and picks the first window in initPlayer;
    * onPlayerStateChanged then rewrites it from the player after each state change.
    */
   public int currentItemIndex = 0;
   /**
    * Recorded in onPause and written into the saved-state bundle in onSaveInstanceState.
    */
   public long playbackPosition = 0;
   public PlayerView playerView;
   /**
    * Bound to the looper of the thread that constructs the fragment; it runs both progressUpdater
    * and hideControlsTask, so both are removed from it in onDestroy.
    */
   public Handler handler = new Handler();
   public Toolbar toolbar;
   public AudioManager audioManager;
   public ImageButton pipButton, playButton, pauseButton, prevButton, nextButton;
   public AppCompatSeekBar seekBar;
   public Runnable progressUpdater, hideControlsTask;
   public TextView startTimeView, endTimeView;
   public ProgressBar spinner;
   public SimpleExoPlayer player;
   public ConcatenatingMediaSource mediaSource;
   /**
    * playbackEnded makes the idle/ended branch of onPlayerStateChanged run at most once per
    * fragment; inPictureInPicture mirrors the PiP mode; seeking is true only while the seek bar
    * thumb is held.
    */
   public boolean playbackEnded = false, inPictureInPicture = false, seeking = false;
   public ConstraintLayout controlsLayout, spaceLayout;
   public MediaSessionCompat mediaSession;
   public ComponentName mediaButtonReceiver;
   /**
    * One builder is shared: the PiP button sets its aspect ratio and updateMediaActions sets its
    * actions, so each build carries whatever the other last set.
    */
   public final PictureInPictureParams.Builder pipParamsBuilder =
      new PictureInPictureParams.Builder();
   /**
    * Registered only while the activity is in PiP mode, to receive the "media_control" broadcasts
    * sent by the PiP action buttons.
    */
   public ControlReceiver controlReceiver = new ControlReceiver();
   /**
    * Reacts to focus changes from the system: duck lowers volume, a transient loss pauses, a
    * permanent loss pauses and gives focus and media buttons up, and a gain restores volume and
    * playback.
    */
   public AudioManager.OnAudioFocusChangeListener
      audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
         @Override public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
               case AudioManager.AUDIOFOCUS_GAIN:
                  Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                  if (player != null) {
                     // Undoes the 0.2 volume set by a duck.
                     player.setVolume(1.0f);
                     // resume only while the player is buffering
                     // or ready, as after a transient loss
                     if (player.getPlaybackState() == Player.STATE_BUFFERING || player.getPlaybackState() == Player.STATE_READY) startPlayback();
                  } else initPlayer();
                  break;
               case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                  Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                  if (player != null) {
                     // Ducking keeps playback going at 20% volume until focus returns.
                     player.setVolume(0.2f);
                  }
                  break;
               case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                  Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                  // pausePlayback also abandons focus, so playback resumes only through a later
                  // startPlayback, which asks for focus again.
                  pausePlayback();
                  break;
               case AudioManager.AUDIOFOCUS_LOSS:
                  Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                  // pause only when the player is ready
                  if (player != null) if (player.getPlaybackState() == Player.STATE_READY) pausePlayback();
                  // After a permanent loss the fragment stops taking media buttons and holds no
                  // focus; the exception is caught and logged so the listener itself never throws.
                  try {
                     audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                     audioManager.abandonAudioFocus(audioFocusListener);
                  } catch (Exception e) {
                     MediaUtils.printError(e);
                  }
                  break;
               default:
                  Log.d(TAG, "onAudioFocusChange: " + focusChange);
                  break;
            }
         }
      };
   /**
    * Paired with noisyFilter; registered in the session's onPlay and removed in onStop or
    * onDestroy, with noisyRegistered recording whether an unregister is due.
    */
   public NoisyReceiver noisyReceiver = new NoisyReceiver();
   public IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
   public boolean noisyRegistered = false;
   public Window window;

   /**
    * Lays the content out under the status and navigation bars while leaving the bars visible,
    * unlike enterFullscreen, which also hides them. Needs fragment.window, which is set in
    * onCreate.
    */
   public static void setImmersiveUi(VideoPlayerFragment2 fragment) {
      fragment.window.getDecorView().setSystemUiVisibility(
         View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
   }

   /**
    * Pushes the toolbar down by the platform status bar height, because FLAG_LAYOUT_NO_LIMITS and
    * the layout flags let content draw behind the status bar.
    */
   public final void applyStatusBarMargin() {
      int statusBarHeight = 0;
      ConstraintLayout.LayoutParams params =
         (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
      try {
         // Looks up the platform dimension by name; if it is missing or the lookup throws,
         // statusBarHeight stays 0 and the toolbar gets no top margin.
         int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
         if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
         }
      } catch (Exception ignored) {
      }
      params.setMargins(0, statusBarHeight, 0, 0);
      toolbar.setLayoutParams(params);
   }

   /**
    * Stops playback without releasing anything, publishes STATE_PAUSED with the current action
    * mask, swaps the PiP middle action to play and gives audio focus up. Does nothing while the
    * player is null.
    */
   public final void pausePlayback() {
      if (player != null) {
         player.setPlayWhenReady(false);
         setPlaybackStateWithActions(PlaybackStateCompat.STATE_PAUSED);
         updateMediaActions();
         audioManager.abandonAudioFocus(audioFocusListener);
      }
   }

   /**
    * Plays only when focus is granted and the fragment is visible; otherwise the call changes
    * nothing, neither player nor session state.
    */
   public void startPlayback() {
      if (player != null) {
         if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && isVisible()) {
            player.setPlayWhenReady(true);
            setPlaybackStateWithActions(PlaybackStateCompat.STATE_PLAYING);
            updateMediaActions();
         }
      }
   }

   /**
    * Reuses an existing player and rebuilds only the media source, so a second call restarts from
    * window currentItemIndex with the current mediaItems.
    */
   public final void initPlayer() {
      if (player == null) {
         player =
            new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext())).setTrackSelector(new DefaultTrackSelector(getContext())).setLoadControl(
               new DefaultLoadControl()).build();
      }
      // Build the media sources.

      mediaSource = new ConcatenatingMediaSource();
      // Builds one source per DownloadItem in list order. This lets currentItemIndex and
      // player.getCurrentWindowIndex() be used as indices into mediaItems, as the share action does.
      for (DownloadItem item : mediaItems) {
         // Each item gets its own bandwidth meter and data source factory, carrying the app-name
         // user agent, and a progressive source built from item.uri.
         DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
         DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
            Util.getUserAgent(getContext(), getString(R.string.app_name)),
            bandwidthMeter);
         ProgressiveMediaSource itemSource =
            new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(item.uri);
         mediaSource.addMediaSource(itemSource);
      }
      // Prepare the player.
      player.prepare(mediaSource, true, true);
      // C.TIME_UNSET seeks to the default start position of window currentItemIndex.
      player.seekTo(currentItemIndex, C.TIME_UNSET);
      player.setPlayWhenReady(true);

      player.addListener(this); // Listen to player events

      // The PlayerView only renders video; its built-in controller is off because the overlay
      // buttons in the layout drive the player.
      playerView.setPlayer(player); //set player to UI
      playerView.setUseController(false);
   }

   /**
    * Publishes a state to the media session with an unknown position, speed 1 and the current
    * elapsedRealtime as its update time. mediaSession must already exist, which onStart ensures.
    */
   public final void setPlaybackState(final int state, long actions) {
      ArrayList < PlaybackStateCompat.CustomAction > list = new ArrayList < >();
      PlaybackStateCompat stateCompat =
         new PlaybackStateCompat.Builder().setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1,
            SystemClock.elapsedRealtime()).setActions(actions).build();
      mediaSession.setPlaybackState(stateCompat);
   }

   /**
    * Tears down in the reverse order of setup: the player first, then the window flags from
    * onCreate and enterFullscreen, the handler tasks, the session, the receivers and audio focus,
    * and last the orientation.
    */
   @Override public void onDestroy() {
      if (player != null) {
         player.release();
         player = null;
      }
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      // The tasks are removed before playerView is cleared so neither runs against released views.
      handler.removeCallbacks(progressUpdater);
      handler.removeCallbacks(hideControlsTask);
      if (mediaSession != null) mediaSession.release();
      if (noisyRegistered && getContext() != null) getContext().unregisterReceiver(noisyReceiver);
      noisyRegistered = false;
      if (audioManager != null) {
         if (mediaButtonReceiver != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
         }
         if (audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            // audioFocusListener and audioManager are nulled after use, so a second pass through
            // onDestroy skips this block.
            audioFocusListener = null;
         }
         audioManager = null;
      }
      if (playerView != null) {
         playerView.destroyDrawingCache();
         playerView = null;
      }
      if (getLifecycleActivity() != null) {
         // Restores portrait, undoing the SCREEN_ORIENTATION_FULL_SENSOR set in onResume.
         getLifecycleActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      super.onDestroy();
   }

   /**
    * Entering PiP resumes playback and starts listening for the PiP action broadcasts; leaving it
    * stops listening, restores the layout flags and shows the controls.
    */
   @Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
      super.onPictureInPictureModeChanged(isInPictureInPictureMode);
      inPictureInPicture = isInPictureInPictureMode;
      if (isInPictureInPictureMode) {
         startPlayback();
      } else {
         if (isVisible()) {
            isAdded();
         }
      }

      // Static flag elsewhere in the app that mirrors whether this player is in PiP.
      StorageConfig.isEnabled = isInPictureInPictureMode;
      if (isInPictureInPictureMode) {
         if (getLifecycleActivity() != null) {
            // The filter matches the "media_control" action that updateMediaActions puts in each
            // PiP PendingIntent.
            getLifecycleActivity().registerReceiver(controlReceiver,
               new IntentFilter("media_control"), Context.RECEIVER_NOT_EXPORTED);
         }
      } else {
         // We are out of PiP
         try {
            if (getLifecycleActivity() != null) {
               // Unregistering a receiver that was never registered throws; the catch logs that
               // case instead of crashing.
               getLifecycleActivity().unregisterReceiver(controlReceiver);
            }
         } catch (Exception e) {
            MediaUtils.printError(e);
         }
         // Same flags as setImmersiveUi: layout behind the bars with the bars visible while the
         // controls are shown.
         window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
               | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
         showControls();
      }
   }

   /**
    * A fresh session is made on every start. Its initial state offers all five transport actions,
    * and its callback maps session commands onto the fragment's own methods and buttons.
    */
   @Override public void onStart() {
      super.onStart();
      // The session of an earlier onStart is released before a new one is made.
      if (mediaSession != null) mediaSession.release();
      mediaSession = new MediaSessionCompat(getContext(), getContext().getPackageName(), null, null);
      // No MediaSessionConnector: the callback and states below drive the session.
      // player is null at this point if focus was refused in onViewCreated.
      // Initial actions
      ArrayList < PlaybackStateCompat.CustomAction > initialCustomActions = new ArrayList < >();
      // STATE_NONE with position 0, speed 0 and update time 0, until a play or pause publishes a
      // real state through setPlaybackState.
      PlaybackStateCompat initialState =
         new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0, 0).setActions(
            PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
               | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY
               | PlaybackStateCompat.ACTION_PAUSE).build();
      mediaSession.setPlaybackState(initialState);
      // handle media buttons and transport controls
      mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
         | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

      mediaSession.setActive(true);
      // Next and previous go through performClick so session commands, PiP actions and taps share
      // one code path in the button listeners.
      mediaSession.setCallback(new MediaSessionCompat.Callback() {
         @Override public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.d(TAG, "onMediaButtonEvent: " + mediaButtonEvent.getAction());
            KeyEvent event = (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of a press is acted on, so one press with its matching key-up
            // triggers one action; a missing key event or a key-up returns false.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
               int keycode = event.getKeyCode();
               switch (keycode) {
                  case KeyEvent.KEYCODE_MEDIA_PAUSE:
                     pausePlayback();
                     return true;
                  case KeyEvent.KEYCODE_MEDIA_PLAY:
                     startPlayback();
                     return true;
                  case KeyEvent.KEYCODE_MEDIA_NEXT:
                     nextButton.performClick();
                     return true;
                  case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                     prevButton.performClick();
                     return true;
                  default:
                     Log.d(TAG, "onMediaButtonEvent: keycode:" + keycode);
                     // Other keys go to the default session handling, which may map them to
                     // onPlay, onPause or the other callbacks below.
                     return super.onMediaButtonEvent(mediaButtonEvent);
               }
            }
            return false;
         }

         // Session pause command from outside the app, such as a headset button or a system media
         // control.
         @Override public void onPause() {
            Log.d(TAG, "onPause: ");
            pausePlayback();
         }

         // onPlay registers noisyReceiver, and onStop below unregisters it. Calling onStop without
         // a prior onPlay skips it, because noisyRegistered is set only after registering.
         @Override public void onPlay() {
            Log.d(TAG, "onPlay: ");
            if (getContext() != null) getContext().registerReceiver(noisyReceiver, noisyFilter);
            if (getContext() != null) noisyRegistered = true;
            startPlayback();
         }

         @Override public void onSkipToNext() {
            Log.d(TAG, "onSkipToNext: ");
            nextButton.performClick();
         }

         @Override public void onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious: ");
            prevButton.performClick();
         }

         @Override public void onStop() {
            Log.d(TAG, "onStop: ");
            if (noisyRegistered)
               if (getContext() != null) getContext().unregisterReceiver(noisyReceiver);
            noisyRegistered = false;
            pausePlayback();
         }
      }, null);
   }

   /**
    * Relies on audioManager and mediaButtonReceiver from onAttach and on the views bound in
    * onCreateView, both of which run before this method.
    */
   @Override
   public void onViewCreated(final View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
      // Setup seekbar
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out the setProgress calls made by progressUpdater, so only a drag
            // seeks the player.
            if (player != null && fromUser) {
               Log.d(TAG, "onProgressChanged: ");
               // The bar's progress is milliseconds within the current window, the same scale
               // progressUpdater sets with setMax.
               player.seekTo(seekBar.getProgress());
               // Formats as minutes within the hour and seconds within the minute: 3,725,000 ms
               // gives 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown "02:05"; the hour is
               // dropped.
               String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(
                  player.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(
                  TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                  TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(
                     TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition())));
               startTimeView.setText(time);
            }
         }

         // Stops both the auto-hide and the progress loop while dragging, so the loop does not
         // move the thumb under the finger. The seeking flag is read in onPlayerStateChanged()
         // to keep the controls up.
         @Override public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            if (hideControlsTask != null) handler.removeCallbacks(hideControlsTask);
            if (progressUpdater != null) handler.removeCallbacks(progressUpdater);
            showControls();
            setImmersiveUi(VideoPlayerFragment2.this);
            pausePlayback();
            Log.d(TAG, "onStartTrackingTouch: ");
         }

         @Override public void onStopTrackingTouch(SeekBar seekBar) {
            // Clearing seeking lets the next ready state hide the controls again.
            seeking = false;
            if (player != null) {
               // Seeks once more to the final thumb position and resumes; the progress loop
               // stopped in onStartTrackingTouch is posted again by the next STATE_READY in
               // onPlayerStateChanged.
               player.seekTo(seekBar.getProgress());
               startPlayback();
            }
            Log.d(TAG, "onStopTrackingTouch: ");
         }
      });

      // Refreshes both time labels and the seek bar, then reposts itself every 200 ms for as long
      // as the player is not null.
      progressUpdater = new Runnable() {
         @Override public void run() {
            if (player != null) {
               String endTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(
                  player.getDuration()) - TimeUnit.HOURS.toMinutes(
                  TimeUnit.MILLISECONDS.toHours(player.getDuration())),
                  TimeUnit.MILLISECONDS.toSeconds(player.getDuration())
                     - TimeUnit.MINUTES.toSeconds(
                     TimeUnit.MILLISECONDS.toMinutes(player.getDuration())));
               String startTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(
                  player.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(
                  TimeUnit.MILLISECONDS.toHours(player.getCurrentPosition())),
                  TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(
                     TimeUnit.MILLISECONDS.toMinutes(player.getCurrentPosition())));
               startTimeView.setText(startTime);
               endTimeView.setText(endTime);
               // The duration is cast to int, so the bar spans the current window in milliseconds.
               seekBar.setMax((int) player.getDuration());
               seekBar.setProgress((int) player.getCurrentPosition());
               handler.postDelayed(progressUpdater, 200);
            }
         }
      };

      // Reuses the share menu with its set_as item hidden; the back arrow delegates to the
      // activity's back handling.
      toolbar.inflateMenu(R.menu.share);
      toolbar.setNavigationIcon(R.drawable.arrow_white_back);
      toolbar.getMenu().findItem(R.id.set_as).setVisible(false);
      toolbar.setTitle(null);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            if (getLifecycleActivity() != null) getLifecycleActivity().onBackPressed();
         }
      });
      toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
         @Override public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            // Sends the current window's video URI with a share text built from a string resource
            // and a store link, through a system chooser.
            if (id == R.id.share) {
               VideoPlayerFragment2
                  context = VideoPlayerFragment2.this;
               String url;
               Intent share = new Intent(Intent.ACTION_SEND);
               share.setType("video/mp4");
               url = getResources().getString(R.string.share_text);
               // FLAG_ACTIVITY_NEW_TASK is set on the share intent itself.
               share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               url += " \n " + "https://play.google.com/store/apps/details?id=com.example.app";
               share.putExtra(Intent.EXTRA_TEXT, url);
               // player.getCurrentWindowIndex() must be a valid index into mediaItems, and player
               // must not be null when the menu is used.
               share.putExtra(Intent.EXTRA_STREAM, mediaItems.get(player.getCurrentWindowIndex()).uri);
               // Installs a VM policy with no detections enabled, so StrictMode flags nothing when
               // a file URI from the list is attached to the intent.
               StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
               StrictMode.setVmPolicy(builder.build());
               context.startActivity(Intent.createChooser(share, getResources().getString(
                  R.string.share_video_via)));
            } else {
               // Returning false for any other item leaves it to the default menu handling.
               return false;
            }
            return true;
         }
      });
      // If focus is refused here, no player is built until an AUDIOFOCUS_GAIN reaches
      // audioFocusListener, which calls initPlayer.
      int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
         AudioManager.AUDIOFOCUS_GAIN);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) initPlayer();
   }

   /**
    * This and the other callbacks that only log are part of Player.EventListener; the fragment
    * acts on them in no other way.
    */
   @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
      Log.d(TAG, "onShuffleModeEnabledChanged: ");
   }

   @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      Log.d(TAG, "onPlaybackParametersChanged: ");
   }

   /**
    * Update the next and previous buttons.
    */
   public final void updateNavButtons() {
      // A button shows a different icon and is disabled when the player reports no window in that
      // direction. Nothing changes while the player is null.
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
            prevButton.setImageResource(R.drawable.ic_skip_prev_black_24dp);
            prevButton.setEnabled(false);
         } else {
            prevButton.setImageResource(R.drawable.exo_controls_previous);
            prevButton.setEnabled(true);
         }
      }
   }

   /**
    * Builds the session action mask from getPreviousWindowIndex() and getNextWindowIndex(). If
    * getPreviousWindowIndex() is -1 the mask has no SKIP_TO_PREVIOUS or PAUSE. If neither is -1
    * it has all five actions. Otherwise, with only getNextWindowIndex()
    * at -1, it has no SKIP_TO_NEXT or PLAY. The player must not be null here.
    */
   public final long getPlaybackActions() {
      long actions = 0;
      if (player.getPreviousWindowIndex() == C.INDEX_UNSET) {
         actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_PLAY;
      } else if (player.getPreviousWindowIndex() != C.INDEX_UNSET && player.getNextWindowIndex() != C.INDEX_UNSET) {
         actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE;
      } else {
         actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PAUSE;
      }
      return actions;
   }

   /**
    * Hides the play and pause buttons, the control bar and the toolbar, but only once a player
    * exists.
    */
   public final void hideControls() {
      if (player != null) {
         pauseButton.setVisibility(View.GONE);
         playButton.setVisibility(View.GONE);
         controlsLayout.setVisibility(View.GONE);
         toolbar.setVisibility(View.GONE);
      }
   }

   /**
    * Adds the hide flags and SYSTEM_UI_FLAG_IMMERSIVE to the layout flags, so both system bars are
    * hidden until the user swipes from an edge.
    */
   public final void enterFullscreen() {
      window.getDecorView().setSystemUiVisibility(
         View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
   }

   /**
    * Shows pause while the player intends to play and play otherwise, with the toolbar and control
    * bar; nothing changes while the player is null.
    */
   public final void showControls() {
      if (player != null) {
         if (player.getPlayWhenReady()) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
         } else {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
         }
         toolbar.setVisibility(View.VISIBLE);
         controlsLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Update the picture-in-picture activity related to the playback state.
    */
   public void updateMediaActions() {
      // Rebuilds the three PiP buttons as previous, play or pause, and next, and applies them only
      // where the device supports PiP. The player must not be null.
      final List < RemoteAction > actions = new ArrayList < >();
      // This is the PendingIntent that is invoked when a user clicks on the action item.
      // You need to use distinct request codes for each action, otherwise the PendingIntent is
      // overridden.
      final PendingIntent prevIntent = PendingIntent.getBroadcast(getContext(), 4,
         new Intent("media_control").putExtra("control_type", 4), PendingIntent.FLAG_IMMUTABLE);

      // Create the action
      RemoteAction prevAction =
         new RemoteAction(Icon.createWithResource(getContext(), R.drawable.exo_controls_previous),
            getString(R.string.prev), getString(R.string.prev), prevIntent);

      // Each request code equals the intent's control_type, and ControlReceiver maps 1 to play, 2
      // to pause, 3 to next and 4 to previous.
      final PendingIntent pauseIntent = PendingIntent.getBroadcast(getContext(), 2,
         new Intent("media_control").putExtra("control_type", 2), PendingIntent.FLAG_IMMUTABLE);

      RemoteAction pauseAction =
         new RemoteAction(Icon.createWithResource(getContext(), R.drawable.ic_pause_white_24dp),
            getString(R.string.pause), getString(R.string.pause), pauseIntent);

      final PendingIntent playIntent = PendingIntent.getBroadcast(getContext(), 1,
         new Intent("media_control").putExtra("control_type", 1), PendingIntent.FLAG_IMMUTABLE);

      RemoteAction playAction =
         new RemoteAction(Icon.createWithResource(getContext(), R.drawable.exo_icon_play),
            getString(R.string.play), getString(R.string.play), playIntent);
      final PendingIntent
         nextIntent = PendingIntent.getBroadcast(getContext(), 3,
         new Intent("media_control").putExtra("control_type", 3), PendingIntent.FLAG_IMMUTABLE);

      RemoteAction nextAction =
         new RemoteAction(Icon.createWithResource(getContext(), R.drawable.exo_icon_next),
            getString(R.string.next), getString(R.string.next), nextIntent);

      // Set the action items

      actions.add(prevAction);
      // The middle action follows the same player.getPlayWhenReady() test as showControls, so
      // the PiP window offers the same play/pause toggle as the on-screen buttons.
      if (player.getPlayWhenReady())
         actions.add(pauseAction);
      else
         actions.add(playAction);
      actions.add(nextAction);
      // Stored in the shared builder, so a later PiP entry from pipButton uses these same actions.
      pipParamsBuilder.setActions(actions);
      if (getLifecycleActivity() != null) {
         try {
            // setPictureInPictureParams is reached only where the system feature is present; any
            // exception is printed and the PiP buttons stay as they were.
            if (getLifecycleActivity().getPackageManager()
               .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
               getLifecycleActivity().setPictureInPictureParams(pipParamsBuilder.build());
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Publishes the given state with the mask from getPlaybackActions, so the player must exist.
    */
   public final void setPlaybackStateWithActions(int state) {
      setPlaybackState(state, getPlaybackActions());
   }

   /**
    * Runs on each player state change: it refreshes the nav buttons, then handles ready, idle and
    * ended, and buffering, and last stores the current window index.
    */
   @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
      Log.d(TAG, "onPlayerStateChanged: " + state);
      updateNavButtons();
      // Static field on the activity that mirrors the player's intent to play.
      MainActivity.playWhenReady = playWhenReady;
      switch (state) {
         case 1: // idle
         case 4: // ended
         case 3: // ready
            if (state == 3) {
               spinner.setVisibility(View.GONE);
               // Ready and playing with no drag in progress hides the controls and goes immersive.
               // Otherwise it publishes the state and shows the play button unless in PiP.
               if (!seeking && playWhenReady) {
                  hideControls();
                  enterFullscreen();
               } else {
                  if (playWhenReady)
                     setPlaybackStateWithActions(PlaybackStateCompat.STATE_PLAYING);
                  else
                     setPlaybackStateWithActions(PlaybackStateCompat.STATE_PAUSED);
                  if (!inPictureInPicture) {
                     pauseButton.setVisibility(View.GONE);
                     playButton.setVisibility(View.VISIBLE);
                  }
               }
               // Each ready state posts the progress loop, which is how it restarts after a seek.
               handler.post(progressUpdater);
            }

            // playbackEnded lets only the first idle or ended event with an attached activity get
            // here; later ones skip the block.
            if ((state == 1 || state == 4) && getLifecycleActivity() != null && !playbackEnded) {
               playbackEnded = true;
               if (inPictureInPicture) {
                  pauseButton.setVisibility(View.GONE);
                  playButton.setVisibility(View.GONE);
                  // In PiP, the activity is started again with its own intent and
                  // FLAG_ACTIVITY_NEW_TASK, after both play and pause buttons are hidden.
                  Intent intent = getLifecycleActivity().getIntent();
                  getLifecycleActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
               } else {
                  audioManager.abandonAudioFocus(audioFocusListener);
               }
               if (state == 4) {
                  // On the end of the list the last window index is kept, then the activity, which
                  // must implement FragmentNavigator or the cast throws, replaces this fragment.
                  if (player != null) currentItemIndex = player.getCurrentWindowIndex();
                  FragmentNavigator navigationIn = (FragmentNavigator) getLifecycleActivity();
                  navigationIn.replaceFragment(VideoPlayerFragment2.this,
                     false);
               }
            }
            break;
         case 2: // buffering
            // The spinner stays hidden while the thumb is held, so buffering during a drag shows
            // nothing.
            if (!seeking) spinner.setVisibility(View.VISIBLE);
            else spinner.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            break;
      }
      // Keeps currentItemIndex in step with the playing window, so a later initPlayer restarts on
      // the same item.
      if (player != null) currentItemIndex = player.getCurrentWindowIndex();
   }

   @Override public void onLoadingChanged(boolean isLoading) {
      Log.d(TAG, "onLoadingChanged: ");
   }

   @Override public void onRepeatModeChanged(int repeatMode) {
      Log.d(TAG, "onRepeatModeChanged: ");
   }

   @Override public void onPositionDiscontinuity(int reason) {
      Log.d(TAG, "onPositionDiscontinuity: ");
   }

   @Override public void onTimelineChanged(Timeline timeline, Object manifest,
      int reason) {
      Log.d(TAG, "onTimelineChanged: ");
   }

   @Override public void onPlayerError(ExoPlaybackException error) {
      Log.d(TAG, "onPlayerError: ");
   }

   @Override public void onSeekProcessed() {
      Log.d(TAG, "onSeekProcessed: ");
   }

   /**
    * Runs before onCreate and onViewCreated, which use the audio manager and the media-button
    * component set here.
    */
   @Override public void onAttach(Context context) {
      super.onAttach(context);
      this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      this.mediaButtonReceiver =
         new ComponentName(context, MediaControlReceiver.class);
   }

   /**
    * The margins are in pixels: 10 on each side, with a 40 bottom margin added only in portrait.
    */
   @Override public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      ViewGroup.MarginLayoutParams params = null;
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         params = (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
         params.setMargins(10, 0, 10, 0);
      } else {
         params = (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
         params.setMargins(10, 0, 10, 40);
      }
      controlsLayout.setLayoutParams(params);
   }

   /**
    * Reads "MEDIA_LIST" and "CURRENT_POSITION" from the arguments; a missing list leaves
    * mediaItems null, and initPlayer iterates it.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         mediaItems = getArguments().getParcelableArrayList("MEDIA_LIST");
         currentItemIndex =
            getArguments().getInt("CURRENT_POSITION");
         boolean showSave =
            getArguments().getBoolean("SHOW_SAVE");
         int size = 0;
         if (mediaItems != null) size = mediaItems.size();
         Bundle extras = getArguments();
         String title = null;
         if (extras.containsKey("VIDEO_PLAYER_FRAGMENT_TITLE")) {
            title = extras.getString("VIDEO_PLAYER_FRAGMENT_TITLE");
         }
      }
      if (getLifecycleActivity() != null) {
         // Let the layout extend behind the system bars.
         window = getLifecycleActivity().getWindow();
         window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      // Binds every view the other methods use and installs the button handlers; both play and
      // pause start hidden until the first state change.
      View view = inflater.inflate(R.layout.fragment_video_player, container, false);
      playerView = (PlayerView) view.findViewById(R.id.videoFullScreenPlayer);
      toolbar = (Toolbar) view.findViewById(R.id.player_toolbar);
      spinner = (ProgressBar) view.findViewById(R.id.spinnerVideoDetails);
      applyStatusBarMargin();
      playButton = (ImageButton) view.findViewById(R.id.play_button);
      pauseButton = (ImageButton) view.findViewById(R.id.pause_button);
      startTimeView = (TextView) view.findViewById(R.id.player_start_time);
      controlsLayout = (ConstraintLayout) view.findViewById(R.id.player_controls);
      spaceLayout = (ConstraintLayout) view.findViewById(R.id.player_space);
      nextButton = (ImageButton) view.findViewById(R.id.player_next);
      prevButton = (ImageButton) view.findViewById(R.id.player_prev);
      seekBar = (AppCompatSeekBar) view.findViewById(R.id.seekbar);
      endTimeView = (TextView) view.findViewById(R.id.player_end_time);

      playButton.setVisibility(View.GONE);
      pauseButton.setVisibility(View.GONE);
      pipButton = (ImageButton) view.findViewById(R.id.pip);
      pipButton.setVisibility(View.VISIBLE);
      pipButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // Publishes STATE_PLAYING before entering PiP, with the aspect ratio taken from the
            // player view's size in pixels.
            setPlaybackStateWithActions(PlaybackStateCompat.STATE_PLAYING);
            if (getLifecycleActivity() != null) {
               Rational aspectRatio =
                  new Rational(playerView.getWidth(), playerView.getHeight());
               pipParamsBuilder.setAspectRatio(aspectRatio).build();
               getLifecycleActivity().enterPictureInPictureMode(pipParamsBuilder.build());
            }
         }
      });

      applyStatusBarMargin();

      prevButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            if (player != null) {
               // If getPreviousWindowIndex() is negative, this falls back to seekTo(0), the same
               // call the play button uses when not buffering or ready.
               if (player.getPreviousWindowIndex() >= 0) {
                  player.seekTo(player.getPreviousWindowIndex(), C.TIME_UNSET);
               } else
                  player.seekTo(0);
               // Publishes the skip state, then asks for playback, which runs only with focus
               // granted and the fragment visible.
               setPlaybackStateWithActions(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
               startPlayback();
            }
         }
      });

      // When getNextWindowIndex() is -1 there is no jump, but the state is still published and
      // playback restarted.
      nextButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            if (player != null) {
               if (player.getNextWindowIndex() != C.INDEX_UNSET) {
                  player.seekTo(player.getNextWindowIndex(), C.TIME_UNSET);
               }
               setPlaybackStateWithActions(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
               startPlayback();
            }
         }
      });

      // A tap on the empty area toggles the overlay: showing it also schedules hideControlsTask
      // after 3000 ms, hiding it goes immersive at once.
      spaceLayout.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            if (controlsLayout.getVisibility() == View.GONE) {
               showControls();
               setImmersiveUi(VideoPlayerFragment2.this);
               handler.postDelayed(hideControlsTask, 3000);
            } else {
               hideControls();
               enterFullscreen();
            }
         }
      });

      // Hides only while player.getPlayWhenReady() is true, the same case in which showControls
      // shows the pause button. A paused player keeps its controls on screen.
      hideControlsTask = new Runnable() {
         @Override public void run() {
            if (player != null && player.getPlayWhenReady()) {
               hideControls();
               enterFullscreen();
            }
         }
      };

      // Pauses, then shows the controls, which now offer play, and leaves no hide task pending for
      // this case.
      pauseButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            pausePlayback();
            showControls();
            setImmersiveUi(VideoPlayerFragment2.this);
         }
      });

      playButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // In PiP the play button only resumes; outside PiP the branch below picks between
            // resume and rewind.
            if (inPictureInPicture) startPlayback();
            else {
               if (player == null) return;
               // buffering or ready: resume, otherwise rewind to the start
               if (player.getPlaybackState() == Player.STATE_BUFFERING
                  || player.getPlaybackState() == Player.STATE_READY)
                  startPlayback();
               else
                  player.seekTo(0);
            }
         }
      });

      return view;
   }

   /**
    * Pauses, which also gives focus up, and keeps the position for onSaveInstanceState.
    */
   @Override public void onPause() {
      super.onPause();
      pausePlayback();
      if (player != null) playbackPosition = player.getCurrentPosition();
   }

   /**
    * Goes immersive, tries to resume and lets the sensor choose the orientation; onDestroy sets
    * portrait back.
    */
   @Override public void onResume() {
      super.onResume();
      enterFullscreen();
      startPlayback();
      if (getLifecycleActivity() != null) {
         getLifecycleActivity().setRequestedOrientation(
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
      }
   }

   /**
    * Stores the position taken in onPause under "CURRENT_PLAY_POSITION" in both the outgoing state
    * and savedState.
    */
   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      savedState = new Bundle();
      savedState.putLong("CURRENT_PLAY_POSITION", playbackPosition);
      outState.putLong("CURRENT_PLAY_POSITION", playbackPosition);
   }

   /**
    * Pauses again on stop, which also covers a stop that was not preceded by onPause.
    */
   @Override public void onStop() {
      super.onStop();
      pausePlayback();
   }

   /**
    * Track changes come with item changes, so the nav buttons are refreshed, and the PiP buttons
    * too when in PiP.
    */
   @Override
   public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      Log.d(TAG, "onTracksChanged: ");
      updateNavButtons();
      if (inPictureInPicture) updateMediaActions();
   }

   /**
    * Handles the PiP action broadcasts by control_type through the same methods and buttons the
    * on-screen controls use.
    */
   public class ControlReceiver extends BroadcastReceiver {

      @Override public void onReceive(Context context, Intent intent) {
         if (intent == null) {
            return;
         }
         if ("media_control".equals(intent.getAction())) {
            // A missing extra gives 0, which matches no case, so the broadcast is ignored.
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
                  prevButton.performClick();
                  break;
            }
         }
      }
   }

   /**
    * Pauses when the system reports that audio is about to become noisy, as when headphones are
    * unplugged.
    */
   public class NoisyReceiver extends BroadcastReceiver {

      @Override public void onReceive(Context context, Intent intent) {
         Log.d(TAG, "onReceive: ");
         if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            pausePlayback();
         }
      }
   }
}
