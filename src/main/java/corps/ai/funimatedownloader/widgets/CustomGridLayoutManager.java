package corps.ai.funimatedownloader.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The Pictures grid's layout manager: a plain GridLayoutManager that holds the fragment's
 * ScrollCallback.
 */
public class CustomGridLayoutManager extends GridLayoutManager {
    public ScrollCallback scrollCallback;

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set by the owner of the grid; it declares no calls of its own.
     */
    public interface ScrollCallback {
    }
}
