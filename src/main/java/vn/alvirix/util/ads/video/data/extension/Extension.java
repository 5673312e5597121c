/*
 * Empty type with no fields or methods; VideoAd declares a list of it.
 */
package vn.alvirix.util.ads.video.data.extension;

public class Extension {
  
}
