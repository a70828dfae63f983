package app.listener;

//Selection Mode Listener
public interface SelectionModeListener {
    /**
     * Receives whether selection mode is now active.
     */
    void onSelectionModeChanged(boolean selectionModeActive);
}
