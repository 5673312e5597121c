/*
 * Queues tracking URLs onto a fixed pool of five threads without waiting for a result; null or
 * empty URLs are ignored before anything is queued.
 */
package vn.alvirix.util.ads.video.eventtracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventsTracker {
    private static final int ACTIVE_THREAD_SIZE = 5;
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(ACTIVE_THREAD_SIZE);

    public void trackEvent(String url) {
        if (url == null || url.equals("")) {
            return;
        }

        TrackingInfo event = new TrackingInfo(url);
        mThreadPool.submit(new EventTrackerRunnable(event));
    }
}
