package corps.ai.funimatedownloader.widgets;

import android.content.Context;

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

    /**
     * Set by the owner of the grid; it declares no calls of its own.
     */
    public interface ScrollCallback {
    }
}
