package vn.alvirix.util.ads.video;

/**
 * Alvirix Showing video Ad request
 *
 */
public class AlvirixShowVideoAdRequest {
}
