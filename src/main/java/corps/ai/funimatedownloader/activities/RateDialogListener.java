/*
 * Holds a RateRunnable as the rate listener that RateRunnable attaches to its RateDialog.
 */
package corps.ai.funimatedownloader.activities;

import app.extractor.RateDialog;

public class RateDialogListener implements RateDialog.OnRateListener {
    public final RateRunnable runnable;

    public RateDialogListener(RateRunnable runnable) {
        this.runnable = runnable;
    }
}
