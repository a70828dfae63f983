/*
 * Checks the list player's controls and audio focus. openPlayer() copies two clips, builds a
 * DownloadItem for each, and passes them with a start position in a Bundle, the way TikTokFragment
 * opens the player. It then shows VideoPlayerFragment2 by tag in a fresh MainActivity and waits
 * until the first file is ready and playing. One test sends focus changes, media session
 * callbacks, the noisy broadcast and a stop-start cycle of the activity. The other uses the prev
 * and next buttons, the auto-hiding controls and the picture-in-picture actions, then plays to the
 * end of the last file. State is read from fragment.player and fragment.mediaSession, and
 * asynchronous changes are awaited with waitFor.
 */
package corps.ai.funimatedownloader;

import static corps.ai.funimatedownloader.VideoPlayerJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.extractor.MediaUtils;
import app.model.DownloadItem;
import app.player.VideoPlayerFragment2;
import corps.ai.funimatedownloader.activities.MainActivity;

/** The list player's controls (buttons, picture-in-picture actions, end of list) and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControlsTest {
    /**
     * Kept so the tests can drive lifecycle steps on the activity: userLeaving, pause, stop, start
     * and resume.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Opens the player the way TikTokFragment does, on two files, and waits until it plays the first. */
    VideoPlayerFragment2 openPlayer() throws Exception {
        File folder = TestSupport.downloadFolder();
        ArrayList<DownloadItem> items = new ArrayList<>();
        // 111.mp4 becomes item 0 and 222.mp4 item 1; reaching the end of item 1 is what closes the
        // player.
        items.add(MediaUtils.buildMediaItem(TestSupport.copyMedia("clip1.mp4", folder, "111.mp4")));
        items.add(MediaUtils.buildMediaItem(TestSupport.copyMedia("clip6s.mp4", folder, "222.mp4")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        VideoPlayerFragment2 fragment = new VideoPlayerFragment2();
        Bundle bundle = new Bundle();
        // Position 0 starts playback on the first item of MEDIA_LIST.
        bundle.putInt("CURRENT_POSITION", 0);
        bundle.putParcelableArrayList("MEDIA_LIST", items);
        fragment.setArguments(bundle);
        activity.showFragment(fragment, "VIDEO_PLAYER_FRAGMENT");
        ShadowLooper.idleMainLooper();
        // The player reaches the ready state asynchronously, so the test polls until it is both
        // ready and set to play.
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY && fragment.player.getPlayWhenReady());
        return fragment;
    }

    static int sessionState(VideoPlayerFragment2 fragment) {
        // Reads the state as published through the session's controller, which is what the system
        // sees.
        return fragment.mediaSession.getController().getPlaybackState().getState();
    }

    @Test
    public void focusChangesAndUnpluggedHeadphones() throws Exception {
        VideoPlayerFragment2 fragment = openPlayer();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener the fragment passed with its latest audio focus request; calling it stands
        // in for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // Ducking lowers the volume to 0.2, and a later gain restores 1 while playback keeps
        // going.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, fragment.player.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, fragment.player.getVolume(), 0f);
        assertTrue(fragment.player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(fragment.player.getPlayWhenReady());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState(fragment));
        // Regained focus resumes the player that the transient loss paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(fragment.player.getPlayWhenReady());
        // A permanent loss abandons focus using the same listener that requested it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());

        // Play from the media session (as the system calls it), then the headphones are unplugged.
        MediaSession.Callback session = ReflectionHelpers.getField(
                ReflectionHelpers.getField(fragment.mediaSession.getMediaSession(), "mCallback"), "mCallback");
        // The callback was reached through two mCallback fields, first the platform session's
        // wrapper and then the callback inside it, so onPlay runs as if the system called it.
        session.onPlay();
        assertTrue(fragment.player.getPlayWhenReady());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState(fragment));
        // The broadcast stands for unplugged headphones; the fragment's receiver pauses playback.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.player.getPlayWhenReady());
        // A NEXT media key moves to item 1. The switch happens asynchronously, so the test waits
        // for the window index.
        session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        waitFor(() -> fragment.player.getCurrentWindowIndex() == 1);
        session.onStop();
        assertFalse(fragment.player.getPlayWhenReady());
        // A second stop, with no play since, finds the receiver unregistered and must not throw.
        session.onStop();

        // Back from the background, onStart releases the session of the first start.
        MediaSessionCompat first = fragment.mediaSession;
        // A full stop and restart of the activity makes the fragment set up a new media session in
        // onStart.
        controller.pause().stop().start().resume();
        // Once released, the first session's platform callback field is null.
        assertNull(ReflectionHelpers.getField(first.getMediaSession(), "mCallback"));
        assertTrue(fragment.mediaSession.isActive());
    }

    @Test
    public void buttonsPictureInPictureAndEndOfList() throws Exception {
        VideoPlayerFragment2 fragment = openPlayer();
        View view = fragment.getView();
        View prev = view.findViewById(R.id.player_prev);
        View next = view.findViewById(R.id.player_next);
        // On the first file there is no previous one.
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        // The test waits until item 1 is playing and next has been disabled, because item 1 is the
        // last file.
        waitFor(() -> fragment.player.getCurrentWindowIndex() == 1 && !next.isEnabled());
        assertTrue(prev.isEnabled());
        // The session's advertised actions mirror the buttons: on the last file, skip-to-next is
        // gone and skip-to-previous is offered.
        long actions = fragment.mediaSession.getController().getPlaybackState().getActions();
        assertEquals(0, actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        assertTrue((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);
        // Next on the last file is ignored, so the index stays at 1.
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, fragment.player.getCurrentWindowIndex());

        // Controls come back on a tap and hide again after a while when playing.
        View controls = view.findViewById(R.id.player_controls);
        view.findViewById(R.id.player_space).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // 3.1 seconds of virtual time pass on the main looper while playing; after that the
        // controls are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, controls.getVisibility());

        // Leaving while it plays goes to picture-in-picture (as the pip button does); its actions.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        controller.pause();
        // The mode change is delivered by hand after pause, as the system would deliver it. This
        // lets the fragment rebuild its picture-in-picture actions.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // The actions are, in order: previous, play/pause and next, as the sends below show. Index
        // 1's title switches between pause and play with the player's state.
        List<RemoteAction> pipActions = fragment.pipParamsBuilder.build().getActions();
        assertEquals(activity.getString(R.string.pause), pipActions.get(1).getTitle().toString());
        // Each action is a PendingIntent. Its effect arrives asynchronously, so every send is
        // followed by a wait.
        pipActions.get(1).getActionIntent().send();
        waitFor(() -> !fragment.player.getPlayWhenReady());
        pipActions = fragment.pipParamsBuilder.build().getActions();
        assertEquals(activity.getString(R.string.play), pipActions.get(1).getTitle().toString());
        pipActions.get(1).getActionIntent().send();
        waitFor(() -> fragment.player.getPlayWhenReady());
        pipActions.get(0).getActionIntent().send();
        waitFor(() -> fragment.player.getCurrentWindowIndex() == 0);
        pipActions.get(2).getActionIntent().send();
        waitFor(() -> fragment.player.getCurrentWindowIndex() == 1);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        // Leaving picture-in-picture and resuming shows the controls again.
        controller.resume();
        assertEquals(View.VISIBLE, controls.getVisibility());

        // The end of the last file closes the player.
        fragment.player.seekTo(1, fragment.player.getDuration() - 100);
        waitFor(() -> activity.fragmentManager.findFragmentByTag("VIDEO_PLAYER_FRAGMENT") == null);
        assertNull(fragment.player);
    }
}
