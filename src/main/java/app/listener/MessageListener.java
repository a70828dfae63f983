/*
 * Callback for showing a message that has a title and a body.
 */
package app.listener;

public interface MessageListener {
    void showMessage(String title, String message);
}
