/*
 * Callback reporting either a chosen MediaInfo file or a chosen path string.
 */
package app.listener;

import app.model.MediaInfo;

public interface FileActionListener {
    void onFileSelected(MediaInfo fileInfo);
    void onPathSelected(String path);
}
