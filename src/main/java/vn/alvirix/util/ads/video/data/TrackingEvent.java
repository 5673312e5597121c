package vn.alvirix.util.ads.video.data;

import org.w3c.dom.Element;

import vn.alvirix.util.offers.data.xml.XMLParser;

/**
 * A VAST Tracking element: its event and the URL to ping once.
 */
public class TrackingEvent {

    public enum Event {
        CREATIVE_VIEW("creativeView"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MID_POINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        PAUSE("pause"),
        RESUME("resume"),
        SKIP("skip"),
        /** any event that the player does not send */
        OTHER("");

        private String name;

        private Event(String name) {
            this.name = name;
        }

        public static Event findEventByName(final String name) {
            for (Event e : Event.values()) {
                // Matching is case-sensitive; an unknown or empty name gives OTHER.
                if (e.name.equals(name)) {
                    return e;
                }
            }
            return OTHER;
        }
    }

    /**
     * OTHER until fromXml sets it.
     */
    private Event event = Event.OTHER;

    private String trackingUrl;

    private boolean tracked;

    /**
     * Fills this instance and returns it for chaining.
     */
    public TrackingEvent fromXml(final Element xmlElement) {
        this.event = Event.findEventByName(xmlElement.getAttribute(XmlTags.ATT_EVENT));
        this.trackingUrl = XMLParser.getElementValue(xmlElement);
        return this;
    }

    public Event getEvent() {
        return event;
    }

    public boolean isTracked() {
        return tracked;
    }

    /**
     * Marks the event tracked, so that its URL is pinged once.
     */
    public String getTrackingUrl() {
        // Reading the URL is what marks it tracked, so call this only when the ping is sent;
        // isTracked then keeps it from a second ping.
        tracked = true;
        return trackingUrl;
    }
}
