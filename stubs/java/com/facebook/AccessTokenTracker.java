// Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction until
// stopTracking; AccessToken calls onCurrentAccessTokenChanged on the main thread.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    /**
     * Unlike the SDK, which throws if FacebookSdk was not initialized, construction here starts
     * tracking without that check.
     */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken);

    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    public boolean isTracking() {
        return TRACKING.contains(this);
    }

    static void notifyAll(AccessToken oldAccessToken, AccessToken newAccessToken) {
        for (AccessTokenTracker tracker : TRACKING) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, newAccessToken);
        }
    }
}
