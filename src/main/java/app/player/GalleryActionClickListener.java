/*
 * Click handler that sends the host fragment's player to a fixed point and resumes playback, doing
 * nothing while the host has no player.
 */
package app.player;

import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class GalleryActionClickListener implements View.OnClickListener {
  public final PlayerFragment host;
  public final long mediaId;

  public GalleryActionClickListener(PlayerFragment host, long mediaId) {
    this.host = host;
    this.mediaId = mediaId;
  }

  @Override
  public void onClick(View view) {
    SimpleExoPlayer player = this.host.player;
    if (player != null) {
      // SimpleExoPlayer.seekTo(long) reads mediaId as a position in milliseconds within the
      // current item.
      player.seekTo(mediaId);
      this.host.play();
    }
  }
}
