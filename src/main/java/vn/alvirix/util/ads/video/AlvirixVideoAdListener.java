package vn.alvirix.util.ads.video;

/**
 * <p>
 *
 * <b>
 * Interface definition for a callback to be invoked when An Advertisement video is available<br/>
 * </b>
 * </p>
 */
public interface AlvirixVideoAdListener {

    /**
     * Called when prepare loads a valid ad. onPrepareError is called when it does not.
     */
    void onAdAvailable();
    
    void onPrepareError();

    void onAdStarted();

    void onAdFinished();
}
