/*
 * Keeps the picture viewer's idea of the current item in step with the pager: each selected page
 * becomes the fragment's current media and position. Scroll events are ignored.
 */
package app.player;

import androidx.viewpager.widget.ViewPager;

import app.model.DownloadItem;

import java.util.List;

public class PicturePageChangeListener implements ViewPager.OnPageChangeListener {
  public final PictureViewFragment fragment;
  public final List pages;

  public PicturePageChangeListener(PictureViewFragment fragment, List pages) {
    this.fragment = fragment;
    this.pages = pages;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public void onPageSelected(int position) {
    Object pages = this.pages.get(position);

    // The share and set-as menu actions read currentMedia, so they act on the page now shown.
    fragment.currentMedia = (DownloadItem) pages;

    // initialPosition is what onViewCreated reopens at, so a recreated view comes back to this
    // page instead of the first one opened.
    fragment.initialPosition = position;
    fragment.currentPosition = position;
  }
}
