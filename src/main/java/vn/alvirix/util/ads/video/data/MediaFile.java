package vn.alvirix.util.ads.video.data;

import org.w3c.dom.Element;

import vn.alvirix.util.ads.video.data.creative.Linear;
import vn.alvirix.util.offers.data.xml.XMLParser;

/**
 * One MediaFile element of a Linear creative, keeping a link back to that creative.
 */
public class MediaFile {

    public enum Delivery {
        STREAMING("streaming"),
        PROGRESSIVE("progressive");

        private String name;

        private Delivery(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The match is exact and case-sensitive. An unknown or absent value gives null, e.g.
         * "Streaming" gives null.
         */
        public static Delivery findDeliveryByName(final String name) {
            for(Delivery e : Delivery.values()) {
                if(e.getName().equals(name)) {
                    return e;
                }
            }

            return null;
        }
    }

    private Linear parent;

    /** Identifies different instances of the file element.              Required.      */
    private String id;

    /** Identifies the method of delivery of a media file.               Required.      */
    private Delivery delivery;

    /** The MIME type for the file container.                            Required.      */
    private String type;

    /** The file size in kilobits per second.                            Optional.      */
    private int bitrate;

    /** The pixel width of the video player.                             Required.      */
    private int width;

    /** The pixel height of the video player.                            Required.      */
    private int height;

    /** Indicates whether the video can be scaled. Values:
     *      "true"  = The video should be scaled.
     *      "false" = The video should not be scaled.                    Optional.      */
    private boolean scalable;

    /** Indicates whether the aspect ratio of the video should be maintained, if the ratio of the video
     * is different from the video player window.                       Optional.      */
    private boolean maintainAspectRatio;

    /** The API framework required to run any supported interactive interface.
     * Supported values include: "VPAID", and "FlashVars."              Optional.      */
    private String apiFramework;

    /** The file url.                                                    Optional.      */
    private String url;

    public MediaFile(Linear parent) {
        this.parent = parent;
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute. So id, type and
     * apiFramework are never null after this.
     */
    public MediaFile fromXml(final Element xmlElement) {
        this.id = xmlElement.getAttribute(XmlTags.ATT_ID);
        this.delivery = Delivery.findDeliveryByName(xmlElement.getAttribute(XmlTags.ATT_DELIVERY));
        this.type = xmlElement.getAttribute(XmlTags.ATT_TYPE);
        if (xmlElement.hasAttribute(XmlTags.ATT_BITRATE)) {
            // A non-numeric value such as "500kbps" makes parseInt throw, and the exception leaves
            // fromXml. An absent attribute leaves the field at 0.
            this.bitrate = Integer.parseInt(xmlElement.getAttribute(XmlTags.ATT_BITRATE));
        }
        if (xmlElement.hasAttribute(XmlTags.ATT_WIDTH)) {
            this.width = Integer.parseInt(xmlElement.getAttribute(XmlTags.ATT_WIDTH));
        }
        if (xmlElement.hasAttribute(XmlTags.ATT_HEIGHT)) {
            this.height = Integer.parseInt(xmlElement.getAttribute(XmlTags.ATT_HEIGHT));
        }
        if (xmlElement.hasAttribute(XmlTags.ATT_SCALABLE)) {
            // Only "true", ignoring case, parses as true, so "1" or "yes" gives false. An absent
            // attribute leaves the field false.
            this.scalable = Boolean.parseBoolean(xmlElement.getAttribute(XmlTags.ATT_SCALABLE));
        }
        if (xmlElement.hasAttribute(XmlTags.ATT_MAINTAINASPECTRATIO)) {
            this.maintainAspectRatio = Boolean.parseBoolean((xmlElement.getAttribute(XmlTags.ATT_MAINTAINASPECTRATIO)));
        }
        this.apiFramework = xmlElement.getAttribute(XmlTags.ATT_APIFRAMEWORK);

        // The file URL is the element's text content, not an attribute.
        this.url = XMLParser.getElementValue(xmlElement);
        return this;
    }

    public String getId() {
        return id;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public String getType() {
        return type;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isScalable() {
        return scalable;
    }

    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public String getUrl() {
        return url;
    }

    public Linear getLinear() {
        return parent;
    }
}
