/*
 * Shows a list of promoted products, one full-width banner image per row, and turns a tap on a
 * banner into either a download or an opened link. getView picks the first cached 770x250 banner
 * for the row. onActionClick starts an asynchronous link lookup with this adapter as its listener.
 * onGetLinkSuccess then either hands a DIRECT link to a Downloader, which reports back through the
 * download callbacks here, or opens the link in another activity. Each Product's progressing flag
 * is the shared state: it is set when a lookup starts and blocks further taps, and it is cleared
 * on link failure, on a non-download success, and on download error or completion.
 */
package vn.alvirix.util.ads.utils.offline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.helpers.LinkManager;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.data.apkloader.DownloadFileTask;
import vn.alvirix.util.offers.data.apkloader.Downloader;
import vn.alvirix.util.offers.data.imageloader.ImageLoader;
import vn.alvirix.util.offers.helpers.DataHelper;
import vn.alvirix.util.offers.helpers.PackageHelper;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

public class BannerListAdapter extends ArrayAdapter<Product> implements LinkManager.GetLinkEventListener, DownloadFileTask.DownloadEventListener {
	private ArrayList<Product> data;
	public ImageLoader imageLoader;
	private Context context;
	public ProgressDialog dialogDowload;
	int mintScreenWidth;
	private PackageHelper packageHelper;

	AlertDialog.Builder errorLoadData = null;

	public BannerListAdapter(Context context,
			ArrayList<Product> offer) {

		super(context, 0, offer);
		this.context = context;
		this.data = offer;
		imageLoader = new ImageLoader(context.getApplicationContext());
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// This is the shorter side of the default display in pixels, so the value is the same in
		// portrait and landscape.
		mintScreenWidth = Math.min(display.getWidth(), display.getHeight());
		this.packageHelper = new PackageHelper(context);

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Product getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView,
			final ViewGroup parent) {
		try {
			// A new holder is made on each call. When a recycled view comes in, it is replaced by
			// the holder stored as that view's tag, so the row reuses its ImageView.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = getView(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Product product = data.get(position);
			if(product != null) {

				// Show the first cached 770x250 banner, scaled to the list width
				ArrayList<Product.Banner> banners = product.getBannerList();
				Product.Banner banner;
				// The image is cleared first so a recycled row never keeps the previous product's
				// banner when this product has no cached match.
				holder.banner.setImageBitmap(null);
				// The product's bannerId field doubles as the loop index. Afterwards it holds the
				// index of the banner shown, or banners.size() when none was found.
				for(product.bannerId = 0; product.bannerId <banners.size();product.bannerId++){
					banner = banners.get(product.bannerId);
					if(banner.getBannerSize() != Product.Banner.BannerSize.B770x250)
						continue;

					// Spaces become %20 before the lookup, so the cache is queried with that form
					// of the URL.
					String strBannerLink = banner.getUrl().replace(" ",
							"%20");
					Bitmap bmp = ListBannerManager.getInstance(context).getImageHandler()
							.getBanner(strBannerLink);
					// Banners that are not cached yet are skipped. If none is found, the image
					// view stays empty.
					if (bmp == null)
						continue;

					Rect r = new Rect();
					parent.getHitRect(r);
					// The scale makes the bitmap exactly as wide as the list. With a 1080 px
					// parent and a 770x250 bitmap, scale is about 1.403 and the result is about
					// 1080x350, with each side truncated by the int cast.
					float scale = (float)parent.getWidth() / bmp.getWidth();
					holder.banner.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale), (int)(bmp.getHeight() * scale), true));
					break;
				}

				// The listener is set on every bind, so a recycled view always acts on the product
				// now at that position.
				holder.banner.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onActionClick(product, context);
					}
				});	
			}
		} catch (Exception e) {
			// Any failure while binding is only logged, and the view is still returned, possibly
			// without a banner.
			e.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		public ImageView banner;
	}

	public void onActionClick(Product product, final Context context) {
		// Taps are ignored while a lookup or download for this product is under way.
		if(product.isProgressing() == false) {
			if (NetworkUtil.haveInternet(context)) {
				// The flag is set before the task starts, so a second tap during the lookup is
				// blocked.
				product.setProgressing(true);
				LinkManager.GetLinkAsyncTask getLinkAsyncTask = new LinkManager.GetLinkAsyncTask(
						getContext());
				getLinkAsyncTask.setEventListener(this);
				getLinkAsyncTask.execute(product);
			} else {
				Utils.showNetworkOfflineAlertDialog(context);
			}
		}
	}

	/**
	 * Builds a row as a bare ImageView tagged with the holder, so getView can recover the holder
	 * from a recycled view.
	 */
	private View getView(ViewHolder holder) {
		ImageView imgBanner = new ImageView(getContext());
		AbsListView.LayoutParams imgBannerParam = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

		imgBanner.setLayoutParams(imgBannerParam);
		imgBanner.setTag(holder);
		holder.banner = imgBanner;
		return imgBanner;
	}

	@Override
	public void onGetLinkSuccess(Product product, GetLinkRequest.LinkRequest request) {
		// Products without their own tracker get the link request queued through
		// addNonIncentPendingRequest in local preferences.
		if(product.isHasTracker() == false) {
			LocalPreferenceManager.getInstance().addNonIncentPendingRequest(request);
		}
		switch (product.getLinkType()) {
		case DIRECT:
			// The product stays marked as progressing during the download; onDownloadError or
			// onDownloadComplete clears it.
			Downloader downloader = new Downloader(getContext(), this, imageLoader);
			OfferRequest offerRequest = new OfferRequest(product);
			offerRequest.setLink(request.getLink());
			downloader.startDownload(offerRequest);
			break;

		case GOOGLE_PLAY:
		case QPLAY:
		case OTHER_TYPE:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(request.getLink()));
			// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			product.setProgressing(false);
			break;
		}
	}

	@Override
	public void onGetLinkFailure(Product product, GetLinkRequest.LinkRequest request) {
		
		// The message stays empty for error kinds other than the two handled below, which gives a
		// dialog with no message.
		String msg = "";
		switch (request.getError()) {
		case NETWORK:
			msg = "L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng, vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i v\u00c3\u00a0 th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
			break;

		case SERVER_REFUSE:
			msg = "\u00e1\u00bb\u00a8ng d\u00e1\u00bb\u00a5ng hi\u00e1\u00bb\u2021n kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);

		// A null click listener means the button only dismisses the dialog.
		builder.setNegativeButton("\u00c4\ufffd\u00c3\u00b3ng", null);
		builder.show();
		product.setProgressing(false);
	}
	@Override
	public void onDownloadStart(OfferRequest request) {

	}
	@Override
	public void onProgressUpdate(OfferRequest request, int progress,
			String downloadId) {

	}
	@Override
	public void onDownloadError(OfferRequest request, DownloadFileTask.ErrorCode errorCode,
			String downloadId) {
		// Clearing the flag lets the user tap the banner again to retry.
		request.getOffer().setProgressing(false);
		notifyDataSetChanged();
		Toast.makeText(
				context,
				"T\u00e1\u00ba\u00a3i file kh\u00c3\u00b4ng th\u00c3\u00a0nh c\u00c3\u00b4ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadComplete(OfferRequest request, String apkPath) {

		Toast.makeText(
				context,
				"T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng, vui l\u00c3\u00b2ng c\u00c3\u00a0i \u00c4\u2018\u00e1\u00ba\u00b7t \u00c4\u2018\u00e1\u00bb\u0192 ti\u00e1\u00ba\u00bfp t\u00e1\u00bb\u00a5c",
				Toast.LENGTH_SHORT).show();

		request.getOffer().setProgressing(false);
		notifyDataSetChanged();
		// The installer is opened on the file located by the offer's APK name, not on the apkPath
		// argument.
		packageHelper.openInstallApkDialog(DataHelper
				.getFileDownload(context, request.getOffer().getApkName()));
	}
	

}
