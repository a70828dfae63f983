package corps.ai.funimatedownloader.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The picture viewer's pager of PhotoView pages: a plain ViewPager.
 */
public class CustomPhotoViewViewPager extends ViewPager {

    public CustomPhotoViewViewPager(Context context) {
        super(context);
    }

    public CustomPhotoViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
