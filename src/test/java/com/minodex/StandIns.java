package com.minodex;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once per JVM and points the app's settings at it; waits for the
 * app's background work (Retrofit, EventBus, Picasso) to come back to the main looper.
 */
public final class StandIns {

    private StandIns() {
    }

    public static synchronized String start() {
        String base = System.getProperty("whichit.base_url");
        if (base == null) {
            int port = Integer.getInteger("backend.port", 0);
            base = "http://127.0.0.1:" + backend.StubServer.start(port).getPort();
            System.setProperty("whichit.base_url", base);
            System.setProperty("whichit.places_url", base + "/maps/api/place");
            System.setProperty("whichit.instagram_api_url", base + "/v1");
            System.setProperty("whichit.instagram_auth_url", base + "/oauth/authorize/?client_id=");
            System.setProperty("whichit.bing_url", base + "/Bing/Search/v1/Image");
        }
        return base;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    /** Runs the main looper for the given time. */
    public static void run(long millis) {
        waitFor(() -> false, millis);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // moves the clock on, for work posted with a delay (Picasso batches its results)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
