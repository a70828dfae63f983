/*
 * Snackbar callback that, once the snackbar goes away, resumes the host fragment's playback if it
 * is paused and drops the current media's saved resume entry from the host's preference store. The
 * store is created on the host and cached there if it does not exist yet.
 */
package app.player;

import android.content.Context;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.exoplayer2.SimpleExoPlayer;

import app.extractor.MediaUtils;
import app.extractor.PrefsStore;

public class GallerySnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
  public final PlayerFragment host;

  public GallerySnackbarCallback(PlayerFragment host) {
    this.host = host;
  }

  @Override
  public void onDismissed(Snackbar transientBottomBar, int event) {
    SimpleExoPlayer player = host.player;
    //If the player is not playing, we play

    if (player != null) {
      // getPlayWhenReady is false while paused, so playback is only restarted, never restarted
      // twice.
      if(!player.getPlayWhenReady()) {
        host.play();
      }
    }


    PrefsStore store = host.positionStore;
    Context ctx = host.getContext();
    // The store is built lazily and written back to the host so later callers reuse it; without a
    // context none can be built, so the resume entry stays.
    if (store == null) {
      if (ctx == null) {
        return;
      }
      host.positionStore = new PrefsStore(host.getContext());
      store = host.positionStore;
      ctx = host.getContext();
    }
    //Remove this key from resume prefs
    store.removeKey(MediaUtils.getFileName(ctx, host.media.uri));
  }
}
