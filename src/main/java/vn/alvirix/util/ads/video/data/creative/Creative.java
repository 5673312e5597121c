/*
 * Holds the attributes and Tracking entries of one creative element and looks up the URL for a
 * playback event. fromXml must run before getTrackingUrl can find anything, since the event list
 * stays null until then.
 */
package vn.alvirix.util.ads.video.data.creative;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.ads.video.data.TrackingEvent;
import vn.alvirix.util.ads.video.data.ads.VideoAd;

public class Creative {
    protected String id;
    protected int sequense;
    protected String adId;
    private List<TrackingEvent> trackingEvents;
    private VideoAd videoAd;

    public Creative(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public Creative fromXml(Element xmlElement) {
        // DOM getAttribute returns an empty string for a missing attribute, so id and adId are
        // never null after parsing.
        this.id = xmlElement.getAttribute("id");
        // Without a sequence attribute the field keeps its default of 0; a non-numeric value
        // throws NumberFormatException.
        if (xmlElement.hasAttribute("sequence")) {
            this.sequense = Integer.parseInt(xmlElement.getAttribute("sequence"));
        }
        this.adId = xmlElement.getAttribute("AdID");

        this.trackingEvents = new ArrayList<TrackingEvent>();
        NodeList nl = xmlElement.getElementsByTagName("Tracking");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                trackingEvents.add(new TrackingEvent().fromXml(e));
            }
        }

        return this;
    }

    public String getTrackingUrl(TrackingEvent.Event event) {
        if (trackingEvents != null) {
            for (TrackingEvent trackingEvent : trackingEvents) {
                // Returns the URL of the first entry that is not marked tracked and matches the
                // event; returns null if none matches.
                if (!trackingEvent.isTracked()) {
                    if (trackingEvent.getEvent().equals(event)) {
                        return trackingEvent.getTrackingUrl();
                        
                    }
                }
            }
        }

        return null;
    }
    
    public VideoAd getVideoAd() {
    	return videoAd;
    }
}
