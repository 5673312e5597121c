/*
 * Shows a full-screen list of offers fetched from a server, after filtering them through
 * OffersServerAdapter.filterInstalledPackages. The constructor builds the views, binds an adapter
 * to a list it owns and sets up a URL generator. Each show() reads a URL from that generator and
 * starts a LoadDataHandler, which downloads in the background and refills that same list when
 * done. The listener hears open, close and empty-result events. A missing connection instead
 * brings up a modal error dialog that closes everything through forceDismiss.
 */
package vn.alvirix.util.offers.dialogs;

import static vn.alvirix.util.offers.helpers.DisplayHelper.pixelFromDp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.OffersServerAdapter;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.helpers.DisplayHelper;

public class OffersDialog extends TemplateDialog {
	private ListView listView;
	private TextView txvTitle;
	private ImageView btnClose;
	private ProgressBar progressBar;
	/**
	 * Package-private and possibly null; every call site checks for null before use.
	 */
	OfferManager.OfferEventListener listener;
	/**
	 * Created in the constructor and shared by reference with the adapter and each
	 * LoadDataHandler, so refilling it in place is what changes the rows shown.
	 */
	private ArrayList<Offer> offersList = null;
	private OfferLazyAdapter offersAdapter;
	/**
	 * Built once in the constructor; show() asks it for a fresh URL every time the dialog opens.
	 */
	private AlvirixAdsHelper.StringLinkContainer linkGenerator;
	private float exchangeRate;
	private String inAppUnit;
	private String strTitle;
	
	public OffersDialog(Context context, float exchangeRate, String unit, String title, OfferManager.OfferEventListener listener) {
		super(context);
		this.exchangeRate = exchangeRate;
		this.inAppUnit = unit;
		this.strTitle = title;
		this.listener = listener;
		// Must run before the adapter is attached, because initUI is what creates listView.
		initUI();
		// init loader
		offersList = new ArrayList<Offer>();
		offersAdapter = new OfferLazyAdapter(getContext(), offersList, exchangeRate, inAppUnit);
		listView.setAdapter(offersAdapter);

		linkGenerator = new AlvirixAdsHelper.StringLinkContainer();
		AdsRequest request = new AdsRequest();
		LoadParam loadParam = new LoadParam(context);
		request.widgetId = loadParam.getAdWidgetId();
		AlvirixAdsHelper.getLink(getContext(), linkGenerator, request, "https://cpa.offers.example/index/get-listcam");
		// After getLink receives the generator, the request and the base address, a type_link
		// parameter is added, with the stored int written as decimal text, e.g. 2 becomes "2".
		linkGenerator.addParams("type_link", loadParam.getInt("vn.alvirix.offer.link_type") + "");
	}
	public void initUI() {
		// container
		RelativeLayout mainLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainParams.setMargins(pixelFromDp(10), pixelFromDp(10), pixelFromDp(10), pixelFromDp(10));
		mainLayout.setLayoutParams(mainParams);
		mainLayout.setPadding(pixelFromDp(5), pixelFromDp(5), pixelFromDp(5), pixelFromDp(5));
		mainLayout.setBackgroundDrawable(getDialogBackground());
		// close button
		btnClose = createCloseButton(DisplayHelper.getBitmapScale());
		RelativeLayout.LayoutParams btnCloseParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnCloseParams.setMargins(pixelFromDp(5), pixelFromDp(5), pixelFromDp(5), pixelFromDp(5));
		mainLayout.addView(btnClose, btnCloseParams);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		txvTitle = new TextView(getContext());
		txvTitle.setText(strTitle);
		txvTitle.setTextColor(Color.WHITE);
		txvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txvTitle.setTypeface(DisplayHelper.getBoldTypeface());
		// nextInt gives 0 to 999999, so adding one yields an id from 1 to 1000000; the id lets the
		// empty view and the list be placed BELOW the title.
		txvTitle.setId(Utils.random.nextInt(1000000) + 1);
		RelativeLayout.LayoutParams txvTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txvTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		txvTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		txvTitleParams.setMargins(0, pixelFromDp(20), 0, pixelFromDp(0));
		mainLayout.addView(txvTitle, txvTitleParams);
		
		listView = new ListView(getContext());
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		// The ListView makes this visible whenever the adapter has no items, so it is added to
		// mainLayout at the same spot below the title as the list.
		final TextView emptyView = new TextView(getContext());
		emptyView.setText("Hi\u00e1\u00bb\u2021n t\u00e1\u00ba\u00a1i kh\u00c3\u00b4ng c\u00c3\u00b3 y\u00c3\u00aau c\u00e1\u00ba\u00a7u n\u00c3\u00a0o. Vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.");
		emptyView.setTextColor(0xFFFFFFF0);
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		emptyView.setTypeface(DisplayHelper.getBoldTypeface());
		listView.setEmptyView(emptyView);
		RelativeLayout.LayoutParams emptyViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		emptyViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		emptyViewParams.addRule(RelativeLayout.BELOW, txvTitle.getId());
		emptyViewParams.setMargins(pixelFromDp(5), pixelFromDp(20), pixelFromDp(5), 0);
		mainLayout.addView(emptyView, emptyViewParams);
		RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		listViewParams.addRule(RelativeLayout.BELOW, txvTitle.getId());
		listViewParams.setMargins(pixelFromDp(5), 0, pixelFromDp(5), pixelFromDp(10));
		mainLayout.addView(listView, listViewParams);
		
		progressBar = new ProgressBar(getContext());
		// Stays hidden until LoadDataHandler posts CODE_SHOW_PROGRESS_BAR, and is hidden again
		// when the load finishes.
		progressBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainLayout.addView(progressBar, progressBarParams);
		// set contentview
		setContentView(mainLayout);
	}
	
	@Override
	public void show() {
		// Every call opens the window, tells the listener, and starts a new load from a newly
		// generated URL, so reopening the dialog fetches the offers again.
		super.show();
		if(listener != null) listener.onOfferViewOpen();
		LoadDataHandler loadDataHandler = new LoadDataHandler(linkGenerator.generateUrl(), offersList, offersAdapter, progressBar);
		loadDataHandler.execute();
	}
	
	
	@Override
	public void dismiss() {
		// The listener is told before the window closes; TemplateDialog.dismiss then notifies its
		// own event listener afterward. Back presses also arrive here.
		if(listener != null) listener.onOfferViewClosed();
		super.dismiss();
	}

	/**
	 * Runs one fetch per instance. execute shows the progress bar through nHandler and starts a
	 * LoadOffersAsyncTask, which downloads into tmplstProduct and, on completion, copies the
	 * filtered result into the shared offersList.
	 */
	private class LoadDataHandler {
	
		private static final int CODE_CONNECTION_ERROR = 1;
		private static final int CODE_SHOW_PROGRESS_BAR = 2;
		
		private String url;
		private ArrayList<Offer> offersList;
		private OfferLazyAdapter lazyAdapter;
		private ProgressBar progressBar;
		/**
		 * Starts empty and is replaced only when the download succeeds, so with no connection or
		 * after an exception the filter receives an empty list.
		 */
		private ArrayList<Offer> tmplstProduct = new ArrayList<Offer>();
	
		/**
		 * Bound to the thread that builds this object, the one calling show(), so posted messages
		 * run their view changes on that thread.
		 */
		Handler nHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CODE_CONNECTION_ERROR: {
						showConnectionErrorDialog();
						return;
					}
	
				case CODE_SHOW_PROGRESS_BAR: {
						progressBar.setVisibility(View.VISIBLE);
						return;
					}
				}
			}
		};
	
		public LoadDataHandler(String url, ArrayList<Offer> products, OfferLazyAdapter adapter, ProgressBar progressBar) {
			this.url = url;
			this.offersList = products;
			this.lazyAdapter = adapter;
			this.progressBar = progressBar;
			changeTabAsyncTask = new LoadOffersAsyncTask();
		}
	
		private LoadOffersAsyncTask changeTabAsyncTask;
	
		public LoadDataHandler execute() {
			// Sent as a message rather than set directly, so the bar appears when the handler's
			// looper processes it.
			nHandler.sendEmptyMessage(CODE_SHOW_PROGRESS_BAR);
			changeTabAsyncTask = new LoadOffersAsyncTask();
			changeTabAsyncTask.execute();
			return this;
		}
	
		public MyAsyncTask.Status getStatus() {
			return changeTabAsyncTask.getStatus();
		}
	
		private class LoadOffersAsyncTask extends MyAsyncTask<Integer, Void, Void> {
			@Override
			protected Void doInBackground(Integer... page) {
				// With no connection the download is skipped; an exception is printed and leaves
				// tmplstProduct as it was.
				if (NetworkUtil.haveInternet(getContext())) {
					try {
						tmplstProduct = OffersServerAdapter.loadDataFromUrl(url);
	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				progressBar.setVisibility(View.GONE);
				// Example: three offers downloaded with one filtered out gives two rows. If none
				// remain, the earlier rows stay, and either the connection error dialog or
				// onNoOfferLoaded follows, depending on the connectivity check made at this point.
				ArrayList<Offer> nonInstalledPackages = OffersServerAdapter.filterInstalledPackages(getContext(), tmplstProduct);
				if(nonInstalledPackages.size() != 0) {
					offersList.clear();
					offersList.addAll(nonInstalledPackages);
					lazyAdapter.notifyDataSetChanged();
				} else if(!NetworkUtil.haveInternet(getContext())){
					nHandler.sendEmptyMessage(CODE_CONNECTION_ERROR);
				} else if(listener != null) {
					listener.onNoOfferLoaded();
				}
			}
		}
	
		/**
		 * Not cancelable, so the button is the only way out. It closes the offers dialog through
		 * forceDismiss, which skips onOfferViewClosed and the event listener.
		 */
		private void showConnectionErrorDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("C\u00c3\u00b3 l\u00e1\u00bb\u2014i khi k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i \u00c4\u2018\u00e1\u00ba\u00bfn m\u00c3\u00a1y ch\u00e1\u00bb\u00a7, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau!");
			builder.setTitle("Th\u00c3\u00b4ng b\u00c3\u00a1o");
			builder.setCancelable(false);
			builder.setPositiveButton("\u00c4\ufffd\u00c3\u00b3ng", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					forceDismiss();
				}
			});
			builder.show();
		}
	
	}
}
