/*
 * Tap handler for the picture slider that toggles full-screen mode on the viewer's window. The
 * fragment's barsVisible flag holds the state between taps, and the fragment's own system UI
 * listener hides or shows the toolbar in step.
 */
package app.player;

import android.view.View;

import app.gallery.SliderAdapter;
import app.model.DownloadItem;

public class SystemUiToggleListener implements SliderAdapter.OnSliderClickListener {

  public final PictureViewFragment fragment;

  public SystemUiToggleListener(PictureViewFragment fragment) {
    this.fragment = fragment;
  }

  /**
   * The tapped item and position are not used; every tap only flips the bar state.
   */
  @Override
  public void onSliderItemClick(DownloadItem mediaItem, int position) {
    if (fragment.barsVisible) {
      // Hides both status and navigation bars; IMMERSIVE keeps them hidden while the user
      // interacts, until an edge swipe brings them back. The LAYOUT_ flags keep the content size
      // stable either way.
      fragment.window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_IMMERSIVE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      );
      // window must have been set by the fragment in onCreateView or onResume, otherwise the call
      // above throws before this runs.
      fragment.barsVisible = false;
    } else {
      // Show the system bars again while keeping the full screen layout
      fragment.window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );
      fragment.barsVisible = true;
    }
  }
}
