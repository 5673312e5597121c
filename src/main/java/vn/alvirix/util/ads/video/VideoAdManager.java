/*
 * Loads and holds the single current video ad. prepareAd fetches XML from a fixed endpoint, with
 * parameters added by genParams, and builds an ad with fromXml. A Wrapper ad is resolved by
 * fetching its tag URI and parsing that recursively as its child. The ad is kept only if
 * getSupportedMedia finds an mp4 or 3gp file. The held ad is shared state: AlvirixVideoAd reads it
 * through isAdAvailable, and adShown clears it.
 */
package vn.alvirix.util.ads.video;

import android.app.Activity;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.video.data.MediaFile;
import vn.alvirix.util.ads.video.data.ads.InLineAd;
import vn.alvirix.util.ads.video.data.ads.VideoAd;
import vn.alvirix.util.ads.video.data.ads.WrapperAd;
import vn.alvirix.util.ads.video.data.creative.Creative;
import vn.alvirix.util.ads.video.data.creative.Linear;
import vn.alvirix.util.offers.data.xml.XMLParser;

public class VideoAdManager {
    private static VideoAdManager videoAdManager;
    /**
     * The one loaded ad; null means none is ready. Set by prepareAd and cleared by adShown.
     */
    private VideoAd videoAd;

    public static VideoAdManager getInstance() {
        if (videoAdManager == null) {
            videoAdManager = new VideoAdManager();
        }
        return videoAdManager;

    }

    /** request time stamp parameter */
    private static final String PAR_TIME_STAMP = "time_stamp";

    /**
     * Queried only for the top-level ad; wrapper children are fetched from their own VASTAdTagURI.
     */
    private static final String URL_INLINE = "https://video-ads.example/video/get-adv";


    /**
     * Do not public, for prepare video
     * @return true if a valid ad was loaded
     */
    protected boolean prepareAd(Activity activity) {
        // The fetch is blocking; AlvirixVideoAd calls this method from its background PrepareTask.
        final String data = NetworkUtil.getDataFromUrl(
                genParams(activity, URL_INLINE));
        // The top-level ad is parsed with no parent.
        videoAd = fromXml(activity, data, null);
        // ad is not valid!
        if (!isAdValid(videoAd)) {
            // An ad that failed to parse, or has no mp4 or 3gp media anywhere down its wrapper
            // chain, is discarded, so isAdAvailable reports false for it.
            videoAd = null;
        }
        return videoAd != null;
    }

    public VideoAd getCurrentAd() {
        return videoAd;
    }

    public boolean isAdAvailable() {
        return videoAd != null;
    }

    public void adShown() {
        videoAd = null;
    }

    public void onError() {
        videoAd.onError();
    }

    /**
     * Reads only the first Ad element and, under it, the first InLine or Wrapper child; other
     * children are passed over. Returns null when the XML does not parse or contains neither
     * element.
     */
    public VideoAd fromXml(Activity activity, String xml, VideoAd parent) {
        VideoAd ad = null;

        Document doc = XMLParser.getDomElement(xml); // getting DOM element
        if (doc != null) {
            Element adElement = (Element)doc.getElementsByTagName("Ad").item(0);
            if (adElement != null) {
                List<Element> childElements = XMLParser.getChildElements(adElement);
                // The Skip value read from the Ad element is applied to whichever ad type is built
                // below.
                int skipTime = XMLParser.getIntValue(adElement, "Skip");

                if (childElements.size() > 0) {
                    for (Element childElement : childElements) {
                        if ("InLine".equals(childElement.getNodeName())) {
                            ad = new InLineAd(parent);
                            ad.fromXml(childElement);
                            ad.setSkipTime(skipTime);
                            break;
                        }

                        // A Wrapper triggers another request to its VASTAdTagURI, parsed with this
                        // ad as parent, so each wrapper level in a chain costs one network round
                        // trip before the inline ad is reached.
                        if ("Wrapper".equals(childElement.getNodeName())) {
                            ad = new WrapperAd(parent);
                            ad.fromXml(childElement);
                            ((WrapperAd)ad).setChildAd(fromXml(activity, NetworkUtil.getDataFromUrl(
                                    genParams(activity, ((WrapperAd)ad).getVASTAdTagURI())), ad));
                            ad.setSkipTime(skipTime);
                            break;
                        }
                    }
                }
            }
        }
        return ad;
    }


    public String genParams(Activity activity, String url) {
        final AlvirixAdsHelper.StringLinkContainer linkContainer = new AlvirixAdsHelper.StringLinkContainer();

        AlvirixAdsHelper.getLink(activity, linkContainer, null, url);

        // The time stamp is in whole seconds; for example, 12345678 ms becomes 12345.
        linkContainer.addParams(PAR_TIME_STAMP, Long.toString(System.currentTimeMillis() / 1000L));

        return linkContainer.generateUrl();
    }

    public boolean isAdValid(VideoAd videoAd) {
        return getSupportedMedia(videoAd) != null;
    }

    /**
     * Follows wrapper children down to the inline ad, then returns the first media file of any
     * Linear creative whose type contains mp4 or 3gp. It returns null otherwise, including for a
     * null ad or a wrapper whose child failed to load.
     */
    public MediaFile getSupportedMedia(VideoAd videoAd) {
        MediaFile mediaFile = null;

        if (videoAd instanceof WrapperAd) {
            return getSupportedMedia(((WrapperAd) videoAd).getChildAd());
        }
        if (videoAd instanceof InLineAd) {
            List<Creative> creatives = videoAd.getCreatives();
            for (Creative creative : creatives) {
                if (creative instanceof Linear) {
                    List<MediaFile> mediaFiles = ((Linear)creative).getMediaFiles();
                    for (MediaFile mf : mediaFiles) {
                        // choose mp4 or 3gp mime type
                        if (mf.getType().contains("mp4") || mf.getType().contains("3gp")) {
                            return mf;
                        }
                    }
                }
            }
        }
        return mediaFile;
    }

}
