/*
 * Models one ad parsed from an XML ad element and reports its tracking URLs. fromXml fills in the
 * system name, error URL, impression URLs and Linear creatives. The on* methods and trackEvent
 * then pass those URLs to one static EventsTracker shared by every instance, which requests them
 * in the background. Ads can form a chain through the parent passed to the constructor, and
 * getRootAd walks up that chain to the top.
 */
package vn.alvirix.util.ads.video.data.ads;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.ads.video.data.TrackingEvent;
import vn.alvirix.util.ads.video.data.creative.Creative;
import vn.alvirix.util.ads.video.data.creative.Linear;
import vn.alvirix.util.ads.video.data.extension.Extension;
import vn.alvirix.util.ads.video.eventtracker.EventsTracker;
import vn.alvirix.util.offers.data.xml.XMLParser;

public class VideoAd {
  /**
   * Static, so every ad shares one tracker and its fixed thread pool.
   */
  private static EventsTracker eventsTracker = new EventsTracker();

  protected String adSystem;

  protected String errorUrl;

  protected List<String> impressionUrls;

  protected List<Creative> creatives;

  protected List<Extension> extensions;

  protected int skipTime;

  private VideoAd parentAd;

  public VideoAd(VideoAd parent) {
    parentAd = parent;
  }

  /**
   * getElementsByTagName matches descendants at any depth, not only direct children, and each call
   * replaces the lists built by an earlier call.
   */
  public VideoAd fromXml(Element xmlElement) {
    adSystem = XMLParser.getValue(xmlElement, "AdSystem");
    errorUrl = XMLParser.getValue(xmlElement, "Error");

    NodeList nl = xmlElement.getElementsByTagName("Impression");
    impressionUrls = new ArrayList<String>();
    if (nl != null) {
      for (int i = 0; i < nl.getLength(); i++) {
        Element element = (Element) nl.item(i);
        String url = XMLParser.getElementValue(element);
        impressionUrls.add(url);
      }
    }

    creatives = new ArrayList<Creative>();
    nl = xmlElement.getElementsByTagName("Creative");
    if (nl != null) {
      for (int i = 0; i < nl.getLength(); i++) {
        Element element = (Element) nl.item(i);
        List<Element> childElements = XMLParser.getChildElements(element);
        // Only the first child element of each Creative is checked, and only a Linear one is kept;
        // a Creative whose first child is something else, or that has no child, adds nothing.
        if (childElements.size() > 0) {
          Element childElement = childElements.get(0);
          if ("Linear".equals(childElement.getNodeName())) {
            Creative creative = new Linear(this);
            creative.fromXml(childElement);
            creatives.add(creative);
          }
        }
      }
    }

    return this;
  }

  public String getAdSystem() {
    return adSystem;
  }

  public String getErrorUrl() {
    return errorUrl;
  }

  public List<String> getImpressionUrl() {
    return impressionUrls;
  }

  public List<Creative> getCreatives() {
    return creatives;
  }

  public List<Extension> getExtensions() {
    return extensions;
  }

  public int getSkipTime() {
    return skipTime;
  }

  public void setSkipTime(int skipTime) {
    this.skipTime = skipTime;
  }

  public void onError() {
    eventsTracker.trackEvent(errorUrl);
  }

  /**
   * impressionUrls is null until fromXml has run, so this must be called after parsing.
   */
  public void onImpress() {
    for (String url : impressionUrls) {
      eventsTracker.trackEvent(url);
    }
  }

  public void onVideoClicked() {
    for (Creative creative : creatives) {
      if (creative instanceof Linear) {
        // getVideoClicks is not null here, because Linear.fromXml always creates a VideoClicks.
        String url = ((Linear) creative).getVideoClicks().getClickTrackingUrl();
        if (url != null && !url.equals("")) {
          eventsTracker.trackEvent(url);
        }
      }
    }
  }

  public void trackEvent(TrackingEvent.Event event) {
    for (Creative creative : creatives) {
      // A creative with no untracked event matching this one gives null, which the tracker drops.
      eventsTracker.trackEvent(creative.getTrackingUrl(event));
    }
  }

  public VideoAd getRootAd() {
    return parentAd != null ? parentAd.getRootAd() : this;
  }
}
