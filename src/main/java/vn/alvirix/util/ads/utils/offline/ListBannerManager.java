/*
 * Keeps a cached list of offline banner campaigns and decides when to refresh it from the network
 * and when to read it from the local "links" file. One shared instance, obtained through
 * getInstance, starts an UpdateTask on each call. That task fetches or reads the campaign XML,
 * parses it into Products, queues banner image downloads, and reports installed packages. The
 * refresh interval is shared static state: it starts at 30 minutes, is read back from encrypted
 * preferences, and is overwritten by each parsed list's period_time. getAdsBanner later picks a
 * weighted random, not-installed product whose banner of the requested size has already been
 * downloaded.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdView;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.utils.FileUtils;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.imageloader.ImageHandler;
import vn.alvirix.util.offers.OffersServerAdapter;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.data.xml.XMLParser;
import vn.alvirix.util.offers.helpers.PackageHelper;
import vn.alvirix.util.security.AlvirixPreferenceManager;
import vn.alvirix.util.security.InvalidChecksumException;

public class ListBannerManager {

	private static final String LINK_FILE_NAME = "links";
	private static final String PREF_FOLDER = File.separator + "data"
			+ File.separator + "alvirix" + File.separator + "offline"
			+ File.separator;
	private static final String KEY_LAST_UPDATE = "last_update";
	private static final String KEY_INTERVAL = "interval";

	private static final String LOAD_BANNERS_LIST_LINK = "https://cpa.adnetwork.example/index/get-listoffline";
	/**
	 * Static and mutable: the constructor and campaignsFromXml both overwrite it, so every
	 * instance sees the last value stored; 1800000 ms is 30 minutes.
	 */
	private static int INTERVAL_IN_MILISEC = 1800000;

	private static ListBannerManager listBannerManager;

	private AlvirixPreferenceManager alvirixPreferences;
	private ArrayList<Product> products;
	private AlvirixAdsHelper.StringLinkContainer linkGenerator;
	private ImageHandler imageHandler;
	private long lastUpdate = 0;
	private boolean hasBannerAds = true;
	private Context context;
	LoadParam loadParams;
    private ListBannerDialog dialog;
    /**
     * Set by updateData and cleared only in UpdateTask.onPostExecute, so at most one update runs
     * per instance at a time.
     */
    private boolean isUpdating;

	public ListBannerManager(Context ctx) {
		this.context = ctx;
		this.alvirixPreferences = new AlvirixPreferenceManager(ctx, "alvirix/offline", "listBanner", AlvirixPreferenceManager.SEC_ALGOR_DES);
		this.loadParams = new LoadParam(ctx);
		this.linkGenerator = new AlvirixAdsHelper.StringLinkContainer();
		this.imageHandler = ImageHandler.getInstance(ctx);
        this.isUpdating = false;
        
        try {
			// Takes the interval last saved by campaignsFromXml; if the checksum fails, the
			// current static value is kept.
			this.INTERVAL_IN_MILISEC = alvirixPreferences.getIntValue(KEY_INTERVAL, INTERVAL_IN_MILISEC);
		} catch (InvalidChecksumException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every call also starts an update through updateData, even when the instance already exists.
	 * Passing a different Context rebinds the instance to it and drops the dialog, so the next
	 * showDialog builds one for that context.
	 */
	public static ListBannerManager getInstance(Context context) {
		if (ListBannerManager.listBannerManager == null) {
			ListBannerManager.listBannerManager = new ListBannerManager(context);
		} else if (!ListBannerManager.listBannerManager.context.equals(context)) {
			ListBannerManager.listBannerManager.context = context;
            ListBannerManager.listBannerManager.dialog = null;
        }
		listBannerManager.updateData();
		return ListBannerManager.listBannerManager;
	}
	
	public void showDialog() {
        if (dialog == null) {
            dialog = new ListBannerDialog(context, null);
        }
        dialog.show();
    }

	/**
	 * Returns false with no network or when hasBannerAds is false. A zero lastUpdate is first
	 * reloaded from preferences, and a missing or unparsable value leaves it at 0. For example,
	 * with an interval of 1800000 ms and lastUpdate 0, the elapsed time is far larger, so an
	 * update is due.
	 */
	private boolean canUpdate() {
		if (NetworkUtil.haveInternet(context) && hasBannerAds) {
			if (lastUpdate == 0) {
				String update = "0";
				try {
					update = alvirixPreferences.getStringValue(KEY_LAST_UPDATE, "0");
				} catch (InvalidChecksumException e) {
					e.printStackTrace();
				}
				try {
					this.lastUpdate = Long.parseLong(update);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return System.currentTimeMillis() - lastUpdate >= INTERVAL_IN_MILISEC;
		}
		return false;
	}

	/**
	 * Returns null when the file is missing or cannot be read. Lines are joined without their line
	 * breaks before parsing.
	 */
	public ArrayList<Product> loadCampaignFromFile() {
		StringBuilder xml;
		try {
			File file = FileUtils.getFile(PREF_FOLDER, LINK_FILE_NAME);
			InputStream inputStream = new FileInputStream(file);

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			xml = new StringBuilder();

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				xml.append(line);
			}

			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return campaignsFromXml(xml.toString());
	}
	
	public void updateData() {
        if (!isUpdating) {
            isUpdating = true;
            // Evaluated on the calling thread, before the task starts, so the task only receives
            // the decision.
            boolean canUpdate = canUpdate();
            new UpdateTask().execute(canUpdate);
        }
    }
	
	private class UpdateTask extends MyAsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// With no argument the task behaves as if an update were due and loads from the
			// network.
			boolean canUpdate = true;
			if (params.length > 0) {
				canUpdate = params[0];
			}

			if (canUpdate) {
                products = loadCampaignFromUrl();
			} else {
				products = loadCampaignFromFile();
			}
			// An empty or failed load stores lastUpdate 0, so the next canUpdate call sees the
			// interval as elapsed and tries the network again.
			if (products == null || products.size() == 0) {
				lastUpdate = 0;
				alvirixPreferences.saveValue(KEY_LAST_UPDATE, lastUpdate + "");
			}
			// Blocks this background thread until one image is downloaded or none is left to try.
			loadImages(products);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
            ListBannerManager.this.isUpdating = false;
            if (products == null || products.size() == 0) {
                return;
            }
            // Collects the products whose packages are already installed and sends their names to
            // the offers server; nothing is sent if none are installed.
            ArrayList<String> packageNames = new ArrayList<String>();
            PackageHelper packagesHelper = new PackageHelper(context);
            for (Product product : products) {
                String packageName = product.getPackageName();
                if (packagesHelper.isPackageInstalled(packageName)) {
                    packageNames.add(packageName);
                }
            }
            if (packageNames.size() > 0) {
                OffersServerAdapter.sendInstalledPackages(context, packageNames);
            }
            super.onPostExecute(result);
		}

	}
	
	/**
	 * Fills the link generator for the list URL using the ad widget id, then downloads and parses
	 * the XML.
	 */
	private ArrayList<Product> loadCampaignFromUrl() {
		ArrayList<Product> banners = new ArrayList<Product>();
		AdsRequest request = new AdsRequest();
		request.widgetId = loadParams.getAdWidgetId();
		AlvirixAdsHelper.getLink(context, linkGenerator, request, LOAD_BANNERS_LIST_LINK);
		String url = linkGenerator.generateUrl();
		String xml = NetworkUtil.getDataFromUrl(url);
		banners = campaignsFromXml(xml);

		// Only a list with at least one parsed campaign replaces the cached file and refreshes the
		// timestamp, so a failed fetch keeps the previous file.
		if (banners != null && banners.size() > 0) {
			saveCampaignList(xml);
			lastUpdate = System.currentTimeMillis();
			alvirixPreferences.saveValue(KEY_LAST_UPDATE, lastUpdate + "");
		}
		return banners;
	}

	/**
	 * Returns null when the XML cannot be parsed into a document, otherwise a list that may be
	 * empty.
	 */
	private ArrayList<Product> campaignsFromXml(String xml) {
		ArrayList<Product> banners = null;
		Document doc = XMLParser.getDomElement(xml);
		if (doc != null) {
			NodeList campaigns = doc.getElementsByTagName("campaign");
			if (campaigns != null) {
				try {
					// period_time is given in minutes
					INTERVAL_IN_MILISEC = Integer.parseInt(XMLParser.getValue(doc.getDocumentElement(), "period_time"));
					// For example, a period_time of 15 becomes 900000 ms. A missing or non-numeric
					// value leaves the previous interval in place.
					INTERVAL_IN_MILISEC *= 60000;
					alvirixPreferences.saveValue(KEY_INTERVAL, INTERVAL_IN_MILISEC);
				} catch (NumberFormatException e) {
				}
				banners = new ArrayList<Product>();
				for (int i = 0; i < campaigns.getLength(); i++) {
					try {
						Element campaign = (Element) campaigns.item(i);
						Product product = new Product();
						product.setCampaignName(XMLParser.getValue(campaign, "name_cam"));
						product.setId(XMLParser.getValue(campaign, "id_link"));
						product.setName(XMLParser.getValue(campaign, "name_link"));
						product.setIconLink(XMLParser.getValue(campaign, "icon_url"));
						product.setDescription(XMLParser.getValue(campaign, "description"));
						product.setActionType(Integer.parseInt(XMLParser.getValue(campaign, "type_action")));
						// The XML link type is shifted down by one, so "2" is stored as 1.
						product.setLinkType(Integer.parseInt(XMLParser.getValue(campaign, "type_link")) - 1);
						product.setAlvirixValue(Integer.parseInt(XMLParser.getValue(campaign, "alvirix_value")));
						product.setMoney(Integer.parseInt(XMLParser.getValue(campaign, "money")));
						product.setCurrency(XMLParser.getValue(campaign, "currency"));
						product.setPackageName(XMLParser.getValue(campaign, "package"));
						product.setFileSize(Integer.parseInt(XMLParser.getValue(campaign, "file_size")));
						product.setContent(XMLParser.getValue(campaign, "content"));
						// The tracker flag is set only for the exact text "1".
						product.setHasTracker("1".equals(XMLParser.getValue(campaign, "is_library")));
						NodeList bannerItems = campaign.getElementsByTagName("banner");
						if (bannerItems != null) {
							for (int j = 0; j < bannerItems.getLength(); j++) {
								Element banner = (Element) bannerItems.item(j);
								Product.Banner product_banner = new Product.Banner();
								product_banner.setUrl(XMLParser.getValue(banner, "url"));
								product_banner.setBannerSize(
										Integer.parseInt(XMLParser.getValue(banner, "width")), 
										Integer.parseInt(XMLParser.getValue(banner, "height")));
								product.addBanner(product_banner);
							}
						}
						banners.add(product);
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
				}
			}

		}
		return banners;
	}

	/**
	 * Overwrites the file rather than appending. Returns false on any exception instead of
	 * throwing.
	 */
	private boolean saveCampaignList(String xml) {
		boolean success = false;
		try {
			File file = FileUtils.getNewFile(PREF_FOLDER, LINK_FILE_NAME);
			FileWriter fstream = null;
			fstream = new FileWriter(file, false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(xml);
			out.close();
			success = true;
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return success;
	}

	private void loadImages() {
		products = loadCampaignFromFile();
		if (products != null && products.size() > 0) {
			loadImages(products);
		}
	}

	private void loadImages(ArrayList<Product> products) {
		if (products == null || products.size() == 0) {
			return;
		}
		// first banner of every product goes first, the rest afterwards
		for (Product product : products) {
			for (Product.Banner banner : product.getBannerList()) {
				if (!imageHandler.hasBanner(banner.getUrl())) {
					imageHandler.downloadImage(banner.getUrl());
				}
				break;
			}
		}
		for (Product product : products) {
			int i = 0;
			for (Product.Banner banner : product.getBannerList()) {
				// ++i makes the first banner count 1, so this pass skips the first banner already
				// queued by the loop above.
				if (++i != 1) {
					if (!imageHandler.hasBanner(banner.getUrl())) {
						imageHandler.downloadImage(banner.getUrl());
					}
				}
			}
		}
		// wait until at least one image has been downloaded, or every download has failed
		synchronized (this) {
			// Polls every 500 ms while holding this object's monitor. It returns once
			// countDownloaded is nonzero or no download is left in the queue.
			while (true) {
				if (imageHandler.countDownloaded() == 0 && imageHandler.isDownloading()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * Queues a download for the given URL again; a null URL is ignored.
	 */
	public void reloadFile(String imgUrl) {
		if (imgUrl != null) {
			imageHandler.downloadImage(imgUrl);
		}
	}
	
	public ImageHandler getImageHandler() {
		return imageHandler;
	}

	/**
	 * Returns null for a null size or when no list is available. The pick is made among the
	 * supported, not-installed products; this.products keeps every campaign. A
	 * product is returned only if its banner of this size is already downloaded; otherwise null,
	 * with no second pick.
	 */
	public Product getAdsBanner(Product.Banner.BannerSize bannerSize) {
		if (bannerSize == null) {
			return null;
		}
		if (this.products == null || this.products.size() == 0) {
			// When no list is in memory, the cached file is read; a file that parses to an empty
			// list passes the null check and yields no pick.
			this.products = loadCampaignFromFile();
		}
		if (this.products == null) {
			return null;
		}

		PackageHelper packagesManager = new PackageHelper(context);
		List<Product> products = packagesManager.getBannerSuportedList(this.products, bannerSize);
		products = packagesManager.removeInstalledProduct(products);
		ArrayList<Utils.WeightedItem> weightedProducts = new ArrayList<Utils.WeightedItem>();
		weightedProducts.addAll(products);
		// Picks one product at random using its weight, from the filtered candidates only.
		Product product = (Product) Utils.getWeightedRandomItem(weightedProducts);
		if (product != null) {
			for (Product.Banner banner : product.getBannerList()) {
				if (banner.getBannerSize() == bannerSize) {
					// Goes through getInstance, which also starts another background update as a
					// side effect.
					if (ListBannerManager.getInstance(this.context).getImageHandler().hasBanner(banner.getUrl())) {
						return  product;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Any other WidgetSize value yields null, and a null widgetSize throws NullPointerException
	 * from the switch.
	 */
	public static Product.Banner.BannerSize widgetSizeToBannerSize(AlvirixAdView.WidgetSize widgetSize) {
		Product.Banner.BannerSize bannerSize = null;
		switch (widgetSize) {
			case SMALL:
				bannerSize = Product.Banner.BannerSize.B320x50;
				break;
			case LARGE:
				bannerSize = Product.Banner.BannerSize.B300x250;
				break;
			case FULL_SCREEN:
				bannerSize = Product.Banner.BannerSize.B720x1280;
				break;
		}
		return bannerSize;
	}

}
