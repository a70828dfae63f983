/*
 * Gson type token for List<Long>; its constructor ignores the store.
 */
package app.extractor;

import java.util.List;

public class LongListTypeToken extends com.google.gson.reflect.TypeToken<List<Long>> {

    public LongListTypeToken(PrefsStore store) {}
}
