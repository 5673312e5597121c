package vn.alvirix.util.ads;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import vn.alvirix.util.ads.AlvirixAdView.WidgetSize;
import vn.alvirix.util.ads.utils.offline.ListBannerManager;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.offers.helpers.PackageHelper;

/**
 * Offline (non-incentive) ads: the cached campaigns and their downloaded banners.
 */
public class NonIncentManager {

	private Context mContext;

	public NonIncentManager(Context context) {
		mContext = context;
	}

	/**
	 * A campaign banner of that size with its downloaded image; never null, but its bitmap and
	 * product are null when there is none.
	 */
	public NonIncentBanner getBanner(Product.Banner.BannerSize bannerSize) {
		NonIncentBanner nonIncentBanner = new NonIncentBanner();
		ListBannerManager manager = ListBannerManager.getInstance(mContext);
		Product product = manager.getAdsBanner(bannerSize);
		if (product != null) {
			// Only the first banner of the requested size is used; with none, the result stays
			// empty.
			for (Product.Banner banner : product.getBannerList()) {
				if (banner.getBannerSize() == bannerSize) {
					nonIncentBanner.bitmap = manager.getImageHandler().getBanner(banner.getUrl());
					nonIncentBanner.product = product;
					break;
				}
			}
		}
		return nonIncentBanner;
	}

	public NonIncentBanner getBanner(WidgetSize widgetSize) {
		return getBanner(ListBannerManager.widgetSizeToBannerSize(widgetSize));
	}

	/**
	 * Offline mode is enabled for a size when it has something to show: for LIST and FULL_SCREEN
	 * a cached campaign that is not installed, for the other sizes a banner image of that size.
	 */
	public boolean isEnable(WidgetSize widgetSize) {
		ListBannerManager manager = ListBannerManager.getInstance(mContext);
		ArrayList<Product> products = manager.loadCampaignFromFile();
		// No campaign list means there is nothing to show.
		if (products == null) {
			return false;
		}
		PackageHelper packageHelper = new PackageHelper(mContext);
		Product.Banner.BannerSize bannerSize = ListBannerManager.widgetSizeToBannerSize(widgetSize);
		for (Product product : products) {
			// LIST and FULL_SCREEN need only one campaign that is not installed; no banner image
			// is checked.
			if (widgetSize == WidgetSize.LIST || widgetSize == WidgetSize.FULL_SCREEN) {
				if (!packageHelper.isPackageInstalled(product.getPackageName())) {
					return true;
				}
			} else if (bannerSize != null) {
				for (Product.Banner banner : product.getBannerList()) {
					// Only a banner whose image the handler already holds counts.
					if (banner.getBannerSize() == bannerSize && manager.getImageHandler().hasBanner(banner.getUrl())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Filled only by getBanner; both fields null means no campaign of that size.
	 */
	public static class NonIncentBanner {
		private Bitmap bitmap;
		private Product product;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public Product getProduct() {
			return product;
		}
	}
}
