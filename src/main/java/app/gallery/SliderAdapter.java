/*
 * Supplies the pages of a ViewPager, one per DownloadItem in a list shared with the caller. Videos
 * show a thumbnail and pictures load their uri into a PhotoView. A tap is forwarded with the
 * item's current index. Since instantiateItem returns the page view itself, isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import uk.co.senab.photoview.PhotoView;

import corps.ai.funimatedownloader.R;

import app.model.DownloadItem;
import app.player.SystemUiToggleListener;
import app.extractor.MediaUtils;

import java.util.List;

public class SliderAdapter extends PagerAdapter {
    public OnSliderClickListener listener;
    public List<DownloadItem> items;


    @Override public Object instantiateItem(ViewGroup container, int position) {
        DownloadItem item = items.get(position);
        View view;

        if(MediaUtils.isVideo(item)) {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.slider_video_item, null);
        } else {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.slider_picture_item, null);
        }

        // Both the video and picture layouts must contain a view with the id slider_picture.
        PhotoView photoView = view.findViewById(R.id.slider_picture);
        if( MediaUtils.isVideo(item)) {
            photoView.setImageBitmap(MediaUtils.createVideoThumbnail(item.uri.getPath()));
        } else {
            photoView.setImageURI(item.uri);
        }

        photoView.setOnViewTapListener((v, x, y) -> {
            ((SystemUiToggleListener) listener).onSliderItemClick(item, items.indexOf(item));
        });

        container.addView(view);
        return view;
    }

    public interface OnSliderClickListener {
        void onSliderItemClick(DownloadItem mediaItem, int position);
    }

    public void setListener(OnSliderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener; the list stays the caller's.
     */
    public void destroy() {
        this.listener = null;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }



    public SliderAdapter(List<DownloadItem> items) {
        this.items = items;
    }

    @Override public int getCount() {
        // Reads the shared list's size each time, so changes the caller makes to the list show up
        // after the pager is notified.
        return this.items.size();
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
