/*
 * Extract task carrying a listener that gets either the extracted media list or the failure.
 */
package app.extractor;

import app.model.MediaInfo;

import java.util.List;

public class ListeningExtractTask extends UrlExtractTask {

    public ResultListener listener;

    public interface ResultListener {
        void onSuccess2(List<MediaInfo> items);
        void onError(Exception exception);
    }

}
