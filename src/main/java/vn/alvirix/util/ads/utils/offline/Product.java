package vn.alvirix.util.ads.utils.offline;

import java.util.ArrayList;

import vn.alvirix.util.Utils;
import vn.alvirix.util.offers.Offer;

/**
 * An offline campaign: an offer with its banners in several sizes.
 */
public class Product extends Offer implements Utils.WeightedItem {

	/** The index of the banner an adapter shows. */
	public int bannerId;

	private String content;

	/**
	 * Never null; banners keep the order they were added in.
	 */
	private ArrayList<Banner> bannerList = new ArrayList<Banner>();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<Banner> getBannerList() {
		return bannerList;
	}

	public void addBanner(Banner banner) {
		bannerList.add(banner);
	}

	/**
	 * Campaigns are picked by their alvirix value.
	 */
	@Override
	public float getWeight() {
		// The weight for weighted picking is the campaign's integer value as a float.
		return getAlvirixValue();
	}

	public static class Banner {

		public enum BannerSize {
			/**
			 * Matched by exact width and height in setBannerSize.
			 */
			B320x50(320, 50), B300x250(300, 250), B720x1280(720, 1280), B770x250(770, 250);

			private final int width;
			private final int height;

			private BannerSize(int width, int height) {
				this.width = width;
				this.height = height;
			}
		}

		private String url;

		private BannerSize bannerSize;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public BannerSize getBannerSize() {
			return bannerSize;
		}

		/**
		 * The size of those dimensions; null when no size has them.
		 */
		public void setBannerSize(int width, int height) {
			// Reset first so that unmatched dimensions clear an earlier size; e.g. 320x50 gives
			// B320x50, 320x480 gives null.
			bannerSize = null;
			for (BannerSize size : BannerSize.values()) {
				if (size.width == width && size.height == height) {
					bannerSize = size;
				}
			}
		}
	}
}
