/*
 * Holds one tracking URL, set at construction and read back unchanged.
 */
package vn.alvirix.util.ads.video.eventtracker;

public class TrackingInfo {
    private String trackingUrl;

    public TrackingInfo(String url) {
        this.trackingUrl = url;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }
}
