/*
 * Reuses the parent adapter's offer rows for products, showing each product's content as a
 * description of up to two lines with the price views hidden. A tap first checks whether a
 * still-valid APK for the offer is already on disk and, if so, goes straight to the install
 * dialog. Otherwise it shows the progress dialog, marks the product as progressing and starts an
 * asynchronous link lookup, whose result comes back to onGetLinkSuccess or onGetLinkFailure. A
 * DIRECT link is downloaded and any other link type is opened as a view intent. The progress
 * dialog is closed when such a link opens, when a lookup fails or when a download completes.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.helpers.LinkManager;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.data.apkloader.Downloader;
import vn.alvirix.util.offers.dialogs.OfferLazyAdapter;
import vn.alvirix.util.offers.helpers.DataHelper;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

public class DetailBannerLazyAdapter extends OfferLazyAdapter implements
		LinkManager.GetLinkEventListener {

	public DetailBannerLazyAdapter(Context context, ArrayList<Offer> offer) {
		super(context, offer, 0.0F, "");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Every item must be a Product; the cast throws for a plain Offer.
		Product product = (Product) getItem(position);

		// This is the holder the parent stored as the row's tag.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.txvDescription.setText(product.getContent());
		return view;
	}

	@Override
	protected View getView(ViewHolder holder) {
		// The parent's row is adjusted at creation time, so recycled rows keep these changes.
		View view = super.getView(holder);
		holder.txvPricePreDesc.setVisibility(View.GONE);
		holder.txvPrice.setVisibility(View.GONE);
		// Multi-line mode is needed so that setMaxLines can let the content wrap onto a second
		// line.
		holder.txvDescription.setSingleLine(false);
		holder.txvDescription.setMaxLines(2);
		return view;
	}

	@Override
	public void onActionClick(Offer offer, final Context context) {
		Product product = (Product) offer;
		if (product.isProgressing() == false) {
			// The APK is checked against the current time, so an earlier download that is still
			// valid skips the network entirely.
			if (packageHelper.isValidApk(
					DataHelper.getFileDownload(context, offer.getApkName()),
					new Date())) {
				packageHelper.openInstallApkDialog(DataHelper
						.getFileDownload(context, offer.getApkName()));

			} else {
				if (NetworkUtil.haveInternet(context)) {
					progressDialog.show();
					product.setProgressing(true);
					// Refreshes the rows so they reflect the progressing state.
					notifyDataSetChanged();
					LinkManager.GetLinkAsyncTask getLinkAsyncTask = new LinkManager.GetLinkAsyncTask(
							getContext());
					getLinkAsyncTask.setEventListener(this);
					getLinkAsyncTask.execute(product);
				} else {
					Utils.showNetworkOfflineAlertDialog(context);
				}
			}
		}
	}

	@Override
	public void onGetLinkSuccess(Product product, GetLinkRequest.LinkRequest request) {
		if (product.isHasTracker() == false) {
			LocalPreferenceManager.getInstance()
					.addNonIncentPendingRequest(request);
		}
		switch (product.getLinkType()) {
		case DIRECT:
			// The progress dialog stays up during the download and is closed in
			// onDownloadComplete.
			Downloader downloader = new Downloader(getContext(), this, imageLoader);
			OfferRequest offerRequest = new OfferRequest(product);
			offerRequest.setLink(request.getLink());
			downloader.startDownload(offerRequest);
			break;

		case GOOGLE_PLAY:
		case QPLAY:
		case OTHER_TYPE:
			progressDialog.forceDismiss();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(request.getLink()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			product.setProgressing(false);
			break;
		}
	}

	@Override
	public void onGetLinkFailure(Product product, GetLinkRequest.LinkRequest request) {
		progressDialog.forceDismiss();
		// The message stays empty for any other error kind, which shows an empty toast.
		String msg = "";
		switch (request.getError()) {
		case NETWORK:
			msg = "L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng, vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra l\u00e1\u00ba\u00a1i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i.";
			break;

		case SERVER_REFUSE:
			msg = "Qu\u00e1\u00ba\u00a3ng c\u00c3\u00a1o t\u00e1\u00ba\u00a1m th\u00e1\u00bb\ufffdi kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
			break;
		}

		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
		product.setProgressing(false);
	}

	@Override
	public void onDownloadComplete(OfferRequest request, String apkPath) {

		Toast.makeText(getContext(), "T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng",
				Toast.LENGTH_SHORT).show();
		// Closes the progress dialog left open by a DIRECT download started in onGetLinkSuccess.
		progressDialog.forceDismiss();
		request.getOffer().setProgressing(false);
		notifyDataSetChanged();
		packageHelper.openInstallApkDialog(DataHelper.getFileDownload(
				getContext(), request.getOffer().getApkName()));
	}
}
