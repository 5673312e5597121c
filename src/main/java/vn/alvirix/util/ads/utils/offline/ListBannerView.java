/*
 * Shows the offline banner products as a list, with a centered progress bar over it until the
 * first load finishes. updateData runs a task that asks the shared ListBannerManager to update,
 * then on completion hides the progress bar and fills the list from the manager's cached file.
 * setListBanner drops installed products, shuffles the rest in place in the adapter's backing
 * list, and reports success or failure to the optional listener.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.helpers.DisplayHelper;
import vn.alvirix.util.offers.helpers.PackageHelper;

public class ListBannerView extends RelativeLayout {

	private ArrayList<Offer> productsList = null;
	private DetailBannerLazyAdapter productsAdapter;
	private ListView listView;
	private ProgressBar progressBar;
	private PackageHelper packageHelper;
	private ListBannerEventListener eventListener;

	public interface ListBannerEventListener {
		public void onLoadSuccess();
		public void onLoadFailure();
	}

	public ListBannerView(Context context, ListBannerEventListener listner) {
		super(context);
		initUI();
		setEventListener(listner);
	}

	/**
	 * This constructor sets no listener, so load results are not reported until setEventListener
	 * is called.
	 */
	public ListBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public void updateData() {
		new CheckDataAsyncTask().execute();
	}

	private class CheckDataAsyncTask extends MyAsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... agrs) {
			ListBannerManager.getInstance(getContext()).updateData();
			// Always returns true, so onPostExecute always tries to read the cached file.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean successful) {
			progressBar.setVisibility(View.GONE);
			if (successful) {
				try {
					setListBanner(ListBannerManager.getInstance(getContext()).loadCampaignFromFile());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setEventListener(ListBannerEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void initUI() {
		packageHelper = new PackageHelper(getContext());
		DisplayHelper.init();
		listView = new ListView(getContext());
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(listView, layoutParams);
		progressBar = new ProgressBar(getContext());
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(progressBar, layoutParams);

		// The adapter holds this same list, and setListBanner changes it in place so that
		// notifyDataSetChanged shows the new contents.
		productsList = new ArrayList<Offer>();
		productsAdapter = new DetailBannerLazyAdapter(getContext(), productsList);
		listView.setAdapter(productsAdapter);
	}

	public void setListBanner(ArrayList<Product> products) {
		// A null or empty input reports failure and leaves the previous list contents on screen.
		if (products == null || products.size() == 0) {
			if (eventListener != null) {
				eventListener.onLoadFailure();
			}
			return;
		}

		productsList.clear();
		productsList.addAll(packageHelper.removeInstalledProduct(products));
		Collections.shuffle(productsList);
		productsAdapter.notifyDataSetChanged();

		// Success depends on what is left after filtering. For example, three products that are
		// all installed leave an empty list and trigger onLoadFailure.
		int size = 0;
		for (Offer product : productsList) {
			size++;
		}
		if (size > 0) {
			if (eventListener != null) {
				eventListener.onLoadSuccess();
			}
		} else {
			if (eventListener != null) {
				eventListener.onLoadFailure();
			}
		}
	}

}
