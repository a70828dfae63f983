package app.extractor;

import java.util.List;

/**
 * The store argument is ignored. The constructor keeps no state.
 */
public class LongListTypeToken extends d.d.e.d0.a<List<Long>> {

    public LongListTypeToken(PrefsStore store) {}
}
