/*
 * Parses a linear creative: the base creative data first, then its duration, ad parameters, skip
 * offset, click URLs and media files. Time strings go through DateTimeUtil.timeToMiliSecs, and
 * each MediaFile is given this Linear as its owner.
 */
package vn.alvirix.util.ads.video.data.creative;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.ads.utils.DateTimeUtil;
import vn.alvirix.util.ads.video.data.MediaFile;
import vn.alvirix.util.ads.video.data.VideoClicks;
import vn.alvirix.util.ads.video.data.ads.VideoAd;
import vn.alvirix.util.offers.data.xml.XMLParser;

public class Linear extends Creative {
    private int duration;
    private String adParameters;
    private VideoClicks videoClicks;
    private List<MediaFile> mediaFiles;
    private int skipoffset;

    public Linear(VideoAd videoAd) {
        super(videoAd);
    }

    @Override
    public Creative fromXml(Element xmlElement) {
        super.fromXml(xmlElement);
        
        this.duration = DateTimeUtil.timeToMiliSecs(XMLParser.getValue(xmlElement, "Duration"));
        this.adParameters = XMLParser.getValue(xmlElement, "AdParameters");
        // A missing skipoffset attribute reads as an empty string, so neither branch runs and
        // skipoffset stays 0.
        String offset = xmlElement.getAttribute("skipoffset");
        
        if (offset.contains("%")) {
        	// A percent value is applied to the parsed duration: 25% of a duration of 30000 gives
        	// 30000 * 25 / 100 = 7500, with the product computed in int.
        	int percent = Integer.parseInt(offset.substring(0, offset.length() - 1));
        	this.skipoffset = duration * percent / 100;
        } else if (offset.length() > 0) {
        	this.skipoffset = DateTimeUtil.timeToMiliSecs(offset);
        }

        // Always created, even when there is no VideoClicks element, so VideoAd.onVideoClicked
        // gets a non-null object.
        videoClicks = new VideoClicks();
        NodeList nl = xmlElement.getElementsByTagName("VideoClicks");
        if (nl != null && nl.getLength() > 0) {
            Element element = (Element) nl.item(0);
            videoClicks.fromXml(element);
        }

        this.mediaFiles = new ArrayList<MediaFile>();
        nl = xmlElement.getElementsByTagName("MediaFile");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                mediaFiles.add(new MediaFile(this).fromXml(e));
            }
        }

        return this;
    }

    public long getDuration() {
        return duration;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

	public int getSkipoffset() {
		return skipoffset;
	}
}
