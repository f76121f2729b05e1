package com.minodex;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertTrue;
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
        }
        // a server started alone answers the other hosts too
        System.setProperty("whichit.places_url", System.getProperty("whichit.places_url", base + "/maps/api/place"));
        System.setProperty("whichit.instagram_api_url", System.getProperty("whichit.instagram_api_url", base + "/v1"));
        System.setProperty("whichit.instagram_auth_url", System.getProperty("whichit.instagram_auth_url", base + "/oauth/authorize/?client_id="));
        System.setProperty("whichit.bing_url", System.getProperty("whichit.bing_url", base + "/Bing/Search/v1/Image"));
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

    /** Makes an asynchronous WhichitService call and waits for its answer; null when the call failed. */
    public static <T> T await(Consumer<Callback<T>> call) {
        Object[] answer = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answer[0] = t;
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                done[0] = true;
            }
        });
        assertTrue(waitFor(() -> done[0]));
        @SuppressWarnings("unchecked")
        T t = (T) answer[0];
        return t;
    }

    /** Whether the ImageView shows a picture (Picasso or the app has set its drawable). */
    public static boolean hasPicture(View image) {
        return ((ImageView) image).getDrawable() != null;
    }

    /** Whether the ImageView with the id, within the parent, shows a picture. */
    public static boolean hasPicture(View parent, int id) {
        return hasPicture(parent.findViewById(id));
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
