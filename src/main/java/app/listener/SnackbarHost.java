/*
 * Host that exposes its Snackbar and can hide its progress indicator.
 */
package app.listener;

import com.google.android.material.snackbar.Snackbar;

public interface SnackbarHost {
    public Snackbar getSnackbar();
    public void hideProgress();
}
