/*
 * Single-method callback invoked to signal that a refresh should happen.
 */
package app.listener;

public interface RefreshListener {
    void onRefresh();
}
