package vn.alvirix.util.ads.notifications;

/**
 * One push ad as the server sends it.
 */
public class AdsPushingInfo {

	/**
	 * The kinds of push ad.
	 */
	public enum Type {
		NOTIFICATION
	}

	public String title;

	public String message;

	/**
	 * The URL that the notification opens when tapped.
	 */
	public String link;
}
