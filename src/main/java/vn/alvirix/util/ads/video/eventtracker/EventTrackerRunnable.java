/*
 * Sends one request to a tracking URL on a pool thread. Exceptions are printed rather than
 * rethrown, so a failed request leaves the worker thread running.
 */
package vn.alvirix.util.ads.video.eventtracker;

import vn.alvirix.util.httpclient.CustomHttpClient;

public class EventTrackerRunnable implements Runnable {
    private TrackingInfo event;

    public EventTrackerRunnable(TrackingInfo event) {
        this.event = event;
    }

    public void run() {
        CustomHttpClient httpClient = new CustomHttpClient(event.getTrackingUrl());
        try {
            httpClient.request();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
