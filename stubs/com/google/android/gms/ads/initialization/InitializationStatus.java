// Stand-in for Google Mobile Ads' InitializationStatus (not served here); the stand-in has no
// mediation adapters, so the map is empty.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
