/*
 * Element and attribute names used when parsing VAST ad XML into the data classes. MediaFile reads
 * the ATT_ media attributes, and VideoClicks reads the click tags. VideoAdManager matches Ad,
 * InLine, Wrapper and Skip with its own string literals rather than these constants, so changing a
 * constant here does not affect that parsing.
 */
package vn.alvirix.util.ads.video.data;

public class XmlTags {

    public static final String TAG_VAST = "VAST";

    public static final String TAG_AD = "Ad";
    public static final String TAG_WRAPPER = "Wrapper";
    public static final String TAG_INLINE = "InLine";

    public static final String TAG_VAST_AD_TAG_URI = "VASTAdTagURI";
    public static final String TAG_AD_SYSTEM = "AdSystem";
    public static final String TAG_AD_TITLE = "AdTitle";
    public static final String TAG_DESCRIPTION = "Description";
    public static final String TAG_IMPRESSION = "Impression";
    public static final String TAG_CREATIVE = "Creative";
    public static final String TAG_ERROR = "Error";
    public static final String TAG_EXTENSION = "Extension";
    public static final String TAG_SURVEY = "Survey";

    public static final String TAG_LINEAR = "Linear";
    /**
     * Read as an integer from the Ad element by VideoAdManager, which applies it to the built ad's
     * skip time.
     */
    public static final String TAG_SKIP = "Skip";
    public static final String TAG_DURATION = "Duration";
    public static final String TAG_AD_PARAMETERS = "AdParameters";
    public static final String TAG_TRACKING = "Tracking";
    public static final String TAG_VIDEO_CLICKS = "VideoClicks";
    /**
     * Both are read by VideoClicks.fromXml as the text values of child elements.
     */
    public static final String TAG_CLICK_THROUGH = "ClickThrough";
    public static final String TAG_CLICK_TRACKING = "ClickTracking";
    public static final String TAG_CUSTOM_CLICK = "CustomClick";
    public static final String TAG_MEDIA_FILES = "MediaFiles";
    public static final String TAG_MEDIA_FILE = "MediaFile";


    public static final String ATT_SKIP_OFFSET = "skipoffset";
    public static final String ATT_EVENT = "event";
    public static final String ATT_ADID = "AdID";
    public static final String ATT_SEQUENCE = "sequence";

    /**
     * Read from each MediaFile element. bitrate, width and height go through Integer.parseInt, and
     * scalable and maintainAspectRatio through Boolean.parseBoolean, in each case only when the
     * attribute is present.
     */
    public static final String ATT_ID = "id";
    public static final String ATT_DELIVERY = "delivery";
    /**
     * Holds the MIME string that VideoAdManager scans for mp4 or 3gp when choosing playable media.
     */
    public static final String ATT_TYPE = "type";
    public static final String ATT_BITRATE = "bitrate";
    public static final String ATT_WIDTH = "width";
    public static final String ATT_HEIGHT = "height";
    public static final String ATT_SCALABLE = "scalable";
    public static final String ATT_MAINTAINASPECTRATIO = "maintainAspectRatio";
    public static final String ATT_APIFRAMEWORK = "apiFramework";
}
