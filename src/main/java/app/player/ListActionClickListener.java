package app.player;

import android.view.View;

import d.d.b.c.d0;

public class ListActionClickListener implements View.OnClickListener {
  public final PlayerFragment2 host;
  public final long mediaId;

  public ListActionClickListener(PlayerFragment2 host, long mediaId) {
    this.host = host;
    this.mediaId = mediaId;
  }

  @Override
  public void onClick(View view) {
    d0 player = this.host.player;
    if (player != null) {
      // Hands mediaId to the player, then plays. A null player makes the click a no-op.
      player.g(mediaId);
      this.host.play();
    }
  }
}
