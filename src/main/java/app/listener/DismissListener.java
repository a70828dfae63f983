package app.listener;

//Dismiss Listener
public interface DismissListener {
    /**
     * Single no-argument callback, invoked on dismissal.
     */
    void onDismiss2();
}
