// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
// served here: it records nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Drops the event and its parameters; the Firebase class logs them for upload.
     */
    public void logEvent(String name, Bundle params) {
    }

    public static class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";

        private Event() {
        }
    }

    public static class Param {
        public static final String CURRENCY = "currency";
        public static final String ITEMS = "items";
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
