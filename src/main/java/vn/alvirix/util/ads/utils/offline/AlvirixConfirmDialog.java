/*
 * Builds, entirely in code, a confirmation dialog with a title, an optional promotional banner, a
 * message and two image buttons, and leaves the button responses to subclasses through abstract
 * callbacks. Tapping the banner either reopens an already downloaded APK in the install dialog or
 * starts a link lookup, with a shared progress dialog shown meanwhile. GetLinkListener then opens
 * the returned link in a viewer activity or hands it to a Downloader, whose DownloadListener feeds
 * progress into the same dialog and finally opens the installer. The constructor must run
 * loadTypeFace before initLayout, and initLayout before buttonListener and the banner setup,
 * because each step uses fields the previous one fills.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.NonIncentManager;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.helpers.LinkManager;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest;
import vn.alvirix.util.ads.utils.ui.AlvirixProgressDialog;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.data.apkloader.DownloadFileTask;
import vn.alvirix.util.offers.data.apkloader.Downloader;
import vn.alvirix.util.offers.data.imageloader.ImageLoader;
import vn.alvirix.util.offers.dialogs.TemplateDialog;
import vn.alvirix.util.offers.helpers.DataHelper;
import vn.alvirix.util.offers.helpers.DisplayHelper;
import vn.alvirix.util.offers.helpers.PackageHelper;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

public abstract class AlvirixConfirmDialog extends TemplateDialog
{
	private ImageView	btnYes,
						btnNo;
	private Typeface 	tf;
	private TextView	txvYes,
						txvNo,
						txvMessage,
						txvTitle;
	private PackageHelper packageHelper;
	private ImageLoader			imageLoader;
	private ImageView banner;
	private NonIncentManager.NonIncentBanner	nonIncentBanner;
	private LinkManager.GetLinkAsyncTask getLinkAsyncTask;
	private AlvirixProgressDialog mProgressDialog;
	
	/**
	 * Order matters here: the typeface must be loaded before the views are styled, and the views
	 * must exist before listeners and the banner bitmap are attached to them.
	 */
	public AlvirixConfirmDialog(Context context) 
	{		
		super(context);	
		// With cancelable false, the back key and outside touches do not close the dialog, so only
		// the Yes and No buttons dismiss it.
		setCancelable(false);
		loadTypeFace();
		initLayout();
		buttonListener();
		
		// One progress dialog is created per confirm dialog and reused for both the link lookup
		// and the download that may follow. Its listener cancels a pending link task when the user
		// closes it.
		mProgressDialog	=new AlvirixProgressDialog(getContext());
		mProgressDialog.setTitle("\u00c4\ufffdang x\u00e1\u00bb\u00ad l\u00c3\u00bd th\u00c3\u00b4ng tin...");
		mProgressDialog.setEventListener(new DialogListener());
		
		NonIncentManager nonIm = new NonIncentManager(getContext());
		// When the banner has no bitmap, the banner and the title above it are both hidden,
		// leaving only the message and the buttons.
		nonIncentBanner	=nonIm.getBanner(Product.Banner.BannerSize.B770x250);
		if(nonIncentBanner.getBitmap()!=null){
			banner.setImageBitmap(nonIncentBanner.getBitmap());
			banner.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Product product = nonIncentBanner.getProduct();
					// A product already marked as progressing ignores further taps, so a second
					// lookup or download is not started for it.
					if(!product.isProgressing())
					{
						if(packageHelper==null)
							packageHelper	=new PackageHelper(getContext());
						// The expected download path is built from the product's APK name; if
						// packageHelper accepts that file as of the current time, the installer
						// opens at once and no network request is made.
						if(	packageHelper.isValidApk(DataHelper.getFileDownload(getContext(), product.getApkName()), new Date()))
							packageHelper.openInstallApkDialog(DataHelper.getFileDownload(getContext(), product.getApkName()));
						else if(NetworkUtil.haveInternet(getContext()))
						{
							// The isShowing check keeps a second link task from starting while one
							// is already shown as running.
							if(!mProgressDialog.isShowing())
							{
								mProgressDialog.show();
								getLinkAsyncTask	=new LinkManager.GetLinkAsyncTask(getContext());
								getLinkAsyncTask.setEventListener(new GetLinkListener());
								getLinkAsyncTask.execute(nonIncentBanner.getProduct());
							}
						}
						else
							Utils.showNetworkOfflineAlertDialog(getContext());
					}
				}
			});
		}
		else{
			txvTitle.setVisibility(View.GONE);
			banner.setVisibility(View.GONE);
		}
	}
	
	private void initLayout()
	{	
		WindowManager wm	= (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Using the smaller screen side keeps the scale the same in portrait and landscape. For
		// example, on a 1080x1920 display the scale is 1080/720 = 1.5, so a 5 px margin becomes
		// round(7.5) = 8 px.
		int mintScreenWidth	=Math.min(display.getWidth(), display.getHeight());
		
		// Scale relative to a 720px reference width
		float scale =	mintScreenWidth/720.0F;
		
		//Define LayOut Params 
		LinearLayout.LayoutParams layoutParams 	=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity		=Gravity.CENTER;
		
		LinearLayout.LayoutParams txvParams		=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		txvParams.setMargins(0, Math.round(5*scale), 0, Math.round(5*scale));
		txvParams.gravity	=Gravity.CENTER;
		
		//Define Main Layout 
		LinearLayout rootLayout 	=new LinearLayout(getContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		rootLayout.setBackgroundDrawable(getDialogBackground());
		rootLayout.setPadding(DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10));
		txvTitle	=new TextView(getContext());
		txvTitle.setLayoutParams(txvParams);
		txvTitle.setText("C\u00c3\u201c TH\u00e1\u00bb\u201a B\u00e1\u00ba\u00a0N TH\u00c3\ufffdCH ?");
		txvTitle.setTextSize(20);
		if(tf!=null)
			txvTitle.setTypeface(tf);
		rootLayout.addView(txvTitle);
		
		// The banner fills the lower screen dimension minus the 10 dp padding on each side, and
		// its height keeps the 770:250 ratio using integer division. For example, a width of 700
		// gives 700*250/770 = 227.
		LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(AlvirixAdsHelper.getLowerDimensionSize() - DisplayHelper.pixelFromDp(10)*2, LinearLayout.LayoutParams.WRAP_CONTENT);
		bannerParams.height = bannerParams.width * 250 / 770;
		bannerParams.gravity	=Gravity.CENTER;
		banner	=new ImageView(getContext());
		banner.setLayoutParams(bannerParams);
		rootLayout.addView(banner);
		txvMessage	=new TextView(getContext());
		txvMessage.setLayoutParams(txvParams);
		txvMessage.setText("B\u00e1\u00ba\u00a0N C\u00c3\u201c MU\u00e1\u00bb\ufffdN THO\u00c3\ufffdT GAME ?");
		txvMessage.setTextSize(18);
		if(tf!=null)
			txvMessage.setTypeface(tf);
		rootLayout.addView(txvMessage);
		
		TableRow.LayoutParams btnParams =new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Each button gets a horizontal margin of 100*scale on both sides, for example 150 px at
		// scale 1.5, which spaces the two buttons apart.
		btnParams.setMargins(Math.round(100*scale), 0, Math.round(100*scale), 0);
		
		RelativeLayout yesLayout	=new RelativeLayout(getContext());
		yesLayout.setLayoutParams(btnParams);
		
		// Each button is an image with a text view centred over it in a RelativeLayout. A fresh
		// params object is created for every child so that no two views share one.
		RelativeLayout.LayoutParams txvButtonParams	=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txvButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		btnYes	=new ImageView(getContext());		
		// Both buttons use the same normal and pressed image pair, so only the text label tells
		// them apart.
		btnYes.setImageDrawable(ViewHelper.createButton(getContext(), AlvirixConfirmDialog.class, scale, "button.png", "button_prs.png"));
		btnYes.setLayoutParams(txvButtonParams);
		
		txvButtonParams	=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txvButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		txvYes	=new TextView(getContext());
		txvYes.setLayoutParams(txvButtonParams);
		txvYes.setText("C\u00c3\u201c");
		txvYes.setTextSize(18);
		if(tf!=null)
			txvYes.setTypeface(tf);
		
		yesLayout.addView(btnYes);
		yesLayout.addView(txvYes);
		
		RelativeLayout noLayout	=new RelativeLayout(getContext());
		noLayout.setLayoutParams(btnParams);
		
		txvButtonParams	=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txvButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		btnNo	=new ImageView(getContext());
		btnNo.setImageDrawable(ViewHelper.createButton(getContext(), AlvirixConfirmDialog.class, scale, "button.png", "button_prs.png"));
		btnNo.setLayoutParams(txvButtonParams);
		
		txvButtonParams	=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txvButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		txvNo	=new TextView(getContext());
		txvNo.setLayoutParams(txvButtonParams);
		txvNo.setText("KH\u00c3\u201dNG");
		txvNo.setTextSize(18);
		if(tf!=null)
			txvNo.setTypeface(tf);
		
		noLayout.addView(btnNo);
		noLayout.addView(txvNo);
		
		TableLayout tableButton = new TableLayout(getContext());
		TableRow tableRowButton = new TableRow(getContext());
		tableRowButton.setGravity(Gravity.CENTER);
		tableRowButton.addView(yesLayout);
		tableRowButton.addView(noLayout);
		tableButton.addView(tableRowButton);
		rootLayout.addView(tableButton);
		
		// The content width is the lower screen dimension, which matches the width the banner was
		// sized against in the lines above.
		RelativeLayout.LayoutParams mainParams =new RelativeLayout.LayoutParams(AlvirixAdsHelper.getLowerDimensionSize(), RelativeLayout.LayoutParams.WRAP_CONTENT);
		mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainParams.setMargins(DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10));
		
		//Set Layout Content View
		rootLayout.setLayoutParams(mainParams);
		setContentView(rootLayout);
	}
	
	/**
	 * This replaces the text set in initLayout; if no banner bitmap was available, the title view
	 * is hidden and the new text is not shown.
	 */
	public void setTitle(String title)
	{
		txvTitle.setText(title);
	}
	
	public void setMessage(String message)
	{
		txvMessage.setText(message);
	}
	
	public void setPositiveButton(String string)
	{
		txvYes.setText(string);
	}
	
	public void setNegativeButton(String string)
	{
		txvNo.setText(string);
	}
	
	/**
	 * Each button dismisses the dialog before calling the subclass callback, so the dialog is
	 * already closing when the callback runs.
	 */
	private void buttonListener() 
	{
		btnYes.setOnClickListener(	new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
				onYesButtonPress();
			}
		});
		
		btnNo.setOnClickListener(	new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				dismiss();
				onNoButtonPress();
			}
		});
	}
	
	@Override
	protected Drawable getDialogBackground() {
		GradientDrawable shape = new GradientDrawable();
		// The corner radius follows DisplayHelper's bitmap scale. The fill colour is black with
		// alpha 0xBB, about 73 percent opaque.
		shape.setCornerRadius(30 * DisplayHelper.getBitmapScale());
		shape.setColor(0xBB000000);
		
		return shape;
	}
	
	/**
	 * The font is first read from a resource on the class path and then from the app's assets. Any
	 * exception is swallowed and leaves tf null, in which case the text views keep their default
	 * typeface.
	 */
	private void loadTypeFace() {
		try
		{
			if(tf == null)
				tf	=DisplayHelper.fileStreamTypeface(getClass(), "/vn/alvirix/util/ads/utils/offline/resources/dialog_text.ttf");				
			
			if(tf==null)
				tf	=DisplayHelper.createTypefaceFromAsset(getContext().getAssets(), "dialog_text.ttf");
		}
		catch(Exception e){}
	}
	
	public abstract void onCloseDialog();
	
	/**
	 * Call-back function when user click on Yes Button 
	 * **/
	public abstract void onYesButtonPress();
	
	/**
	 * Call-back function when user click on No Button
	 * **/
	public abstract void onNoButtonPress();
	
	/**
	 * This listener is attached to the progress dialog. When the user closes it, a link task that
	 * is still running is cancelled; the plain close event does nothing.
	 */
	private class DialogListener implements TemplateDialog.DialogEventListener
	{
		@Override
		public void onUserCloseDialog(TemplateDialog dialog) 
		{
			if(getLinkAsyncTask!=null&&!getLinkAsyncTask.isCancelled())
				getLinkAsyncTask.cancel(true);
		}

		@Override
		public void onDialogClose(TemplateDialog dialog) 
		{
			
		}
		
	}
	
	/**
	 * This listener receives download events from the Downloader started for DIRECT links. It
	 * drives the same progress dialog that was shown for the link lookup.
	 */
	private class DownloadListener implements DownloadFileTask.DownloadEventListener
	{
		@Override
		public void onDownloadStart(OfferRequest request) {
			Toast.makeText(getContext(), "B\u00e1\u00ba\u00aft \u00c4\u2018\u00e1\u00ba\u00a7u ti\u00e1\u00ba\u00bfn h\u00c3\u00a0nh t\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin c\u00c3\u00a0i \u00c4\u2018\u00e1\u00ba\u00b7t", Toast.LENGTH_SHORT).show();			
		}

		@Override
		public void onProgressUpdate(OfferRequest request, int progress, String fileName) {
			mProgressDialog.setProgress(progress);			
		}

		@Override
		public void onDownloadError(OfferRequest request, DownloadFileTask.ErrorCode errorCode, String fileName) {
			// On error, the product's progressing flag is cleared so that another banner tap can
			// retry, and the progress dialog is dismissed by force.
			request.getOffer().setProgressing(false);
			mProgressDialog.forceDismiss();
			Toast.makeText(getContext(), "T\u00e1\u00ba\u00a3i file kh\u00c3\u00b4ng th\u00c3\u00a0nh c\u00c3\u00b4ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau", Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void onDownloadComplete(OfferRequest request, String fileName) {
			Toast.makeText(getContext(), "T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng", Toast.LENGTH_SHORT).show();
			mProgressDialog.forceDismiss();
			// On success, the progressing flag is cleared and the installer opens for the same
			// file path that the banner click checks. A later tap can therefore reuse the file if
			// packageHelper still accepts it.
			request.getOffer().setProgressing(false);
			if(packageHelper==null)
				packageHelper	=new PackageHelper(getContext());
			packageHelper.openInstallApkDialog(DataHelper.getFileDownload(getContext(), request.getOffer().getApkName()));
		}
		
	}
	
	private class GetLinkListener implements LinkManager.GetLinkEventListener
	{
		@Override
		public void onGetLinkSuccess(Product product, GetLinkRequest.LinkRequest request) {
			// A product without a tracker has its link request saved as a pending request in the
			// local preference manager before the link is used.
			if(!product.isHasTracker()){
				LocalPreferenceManager.getInstance().addNonIncentPendingRequest(request);
			}
			switch (product.getLinkType()) {
			// For these link types the link is opened with an ACTION_VIEW intent.
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the dialog's context is not an
			// Activity.
			case GOOGLE_PLAY:
			case QPLAY:
			case OTHER_TYPE:
				mProgressDialog.forceDismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(request.getLink()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				product.setProgressing(false);
				break;
			// For DIRECT links the progress dialog is left open. The download's progress updates
			// it, and DownloadListener dismisses it on completion or error.
			case DIRECT:
				if(imageLoader==null)
					imageLoader	=new ImageLoader(getContext());
				Downloader downloader =new Downloader(getContext(), new DownloadListener(), imageLoader);	
				OfferRequest offerRequest =new OfferRequest(product);
				offerRequest.setLink(request.getLink());
				downloader.startDownload(offerRequest);
				break;
			default:
				break;
			}
			
		}

		@Override
		public void onGetLinkFailure(Product product, GetLinkRequest.LinkRequest request) {
			// On failure, the progress dialog is dismissed and the product is freed for another
			// attempt. The toast text depends on the error kind, either a network error or a
			// server refusal.
			mProgressDialog.forceDismiss();
			product.setProgressing(false);
			String msg ="";
			switch (request.getError()) {
			case NETWORK:
				msg	="L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng, vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra l\u00e1\u00ba\u00a1i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i.";
				break;
			case SERVER_REFUSE:
				msg	="Qu\u00e1\u00ba\u00a3ng c\u00c3\u00a1o kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
				break;
			default:
				break;
			}
			Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
		}		
	}
}
