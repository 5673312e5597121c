package vn.alvirix.util.ads.video.data;

import org.w3c.dom.Element;

import vn.alvirix.util.offers.data.xml.XMLParser;

public class VideoClicks {

    /** The URL to navigate to when a user clicks on the ad. */
    private String clickThroughUrl;

    /** The URL to ping when a user clicks on the ad. For ads inserted using VPAID, the ad itself
     * should use this URL in order to ensure consistent reporting between VAST-inserted ads and
     * VPAID-inserted ads.*/
    private String clickTrackingUrl;

    /**
     * Reads the ClickThrough and ClickTracking children of a VideoClicks element. Only one value
     * of each is kept.
     */
    public VideoClicks fromXml(final Element xmlElement) {
        this.clickThroughUrl = XMLParser.getValue(xmlElement,XmlTags.TAG_CLICK_THROUGH);
        this.clickTrackingUrl = XMLParser.getValue(xmlElement,XmlTags.TAG_CLICK_TRACKING);

        return this;
    }


    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

}
