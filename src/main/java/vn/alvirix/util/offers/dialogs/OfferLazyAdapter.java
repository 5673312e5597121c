/*
 * Shows a list of offers as rows built entirely in code, and turns a tap on a row's action button
 * into fetching that offer. A tap runs onActionClick, which either opens an install dialog for a
 * valid downloaded file or marks the offer progressing, shows the shared progress dialog and
 * starts GetLinkAsyncTask. Its result reaches onGetLinkSuccess, which opens the link in another
 * activity or hands the request to a Downloader that reports back through the listener methods.
 * Each offer's progressing flag and the one progress dialog are the shared state, and
 * notifyDataSetChanged re-binds rows so labels follow the flag.
 */
package vn.alvirix.util.offers.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.ui.AlvirixProgressDialog;
import vn.alvirix.util.offers.Offer;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.OffersServerAdapter;
import vn.alvirix.util.offers.data.apkloader.DownloadFileTask;
import vn.alvirix.util.offers.data.apkloader.Downloader;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.data.imageloader.ImageLoader;
import vn.alvirix.util.offers.helpers.DataHelper;
import vn.alvirix.util.offers.helpers.DisplayHelper;
import vn.alvirix.util.offers.helpers.PackageHelper;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

/**
 * Implements DownloadEventListener because onGetLinkSuccess passes this adapter to the Downloader
 * it creates, so the four download callbacks at the end land here.
 */
public class OfferLazyAdapter extends ArrayAdapter<Offer> implements DownloadFileTask.DownloadEventListener{
	private Context context;
	/**
	 * Same list object handed to the ArrayAdapter superclass; getCount and getItem read it
	 * directly, so it must not be null.
	 */
	private ArrayList<Offer> data;
	public ImageLoader imageLoader;
	/**
	 * Multiplies each offer's money for display only; the product is truncated to an int, so money
	 * 10 at rate 1.5 shows "15 " plus inAppUnit, while money 1 at rate 0.9 shows 0.
	 */
	private float exchangeRate;
	private String inAppUnit;
	/**
	 * One dialog serves every row, so only one lookup or download is shown at a time; the download
	 * callbacks and onGetLinkSuccess dismiss it.
	 */
	protected AlvirixProgressDialog progressDialog;
	protected PackageHelper packageHelper;
	AlertDialog.Builder errorLoadData= null;
    public OfferLazyAdapter(Context context, ArrayList<Offer> src, float rate, String currency) {
        super(context, 0, src);
        this.context = context;
        exchangeRate = rate;
        inAppUnit = currency;
        data = src;
        // Built on the application context so the image loader does not hold on to the context
        // passed in.
        imageLoader = new ImageLoader(context.getApplicationContext());
        packageHelper = new PackageHelper(context);
        progressDialog = new AlvirixProgressDialog(context);
        progressDialog.setTitle("Đang tải...");
    }
	 
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Offer getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay with an offer if the list is reordered.
		return position;
	}
	
	/**
	 * Holds the views of one row; getView(ViewHolder) fills it and stores it as the root's tag so
	 * a recycled row is re-bound without rebuilding its views.
	 */
	public static class ViewHolder {
		public RelativeLayout root;
		public ImageView imvIcon;
		public ImageView btnAction;
		public TextView txvAction;
		public TextView txvName;
		public TextView txvDescription;
		public TextView txvPrice;
		public TextView txvPricePreDesc;
		protected ViewHolder(){}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// A fresh holder is needed only for a new row; for a recycled row it is replaced by
			// the one stored in the view's tag.
			ViewHolder holder = new ViewHolder();
	        if (convertView == null) {
	        		convertView = getView(holder);
	        } else {
	        	holder = (ViewHolder) convertView.getTag();
	        }
	        final Offer offer = data.get(position);
	        holder.btnAction.setTag(position);
	        
	        // For a null entry, the row's views keep whatever they showed before.
	        if (offer != null){
	        	String str_id 			= offer.getId();
	        	// Only spaces are escaped before the icon URL is loaded; other characters pass
	        	// unchanged.
	        	String str_icon 		= offer.getIconLink().replace(" ", "%20");
		        String strName          = offer.getName();
		        String strDescription  	= offer.getDescription();
		        int money = offer.getMoney();
		        holder.txvName.setText(strName);
		        holder.txvDescription.setText(strDescription);
		        holder.txvPrice.setText(((int)(money*exchangeRate))+" "+inAppUnit);
		        imageLoader.displayImage(str_icon, holder.imvIcon);
		        // Only INSTALL offers set the action label; for other action types txvAction keeps
		        // its previous text, which is empty on a newly built row.
		        switch (offer.getActionType()) {
		        case INSTALL:
		        	switch (offer.getLinkType()) {
		        	case GOOGLE_PLAY: case QPLAY: case OTHER_TYPE:
		        		holder.txvAction.setText("Cài đặt");
		    			break;
		        	// Direct links have three states: a download in progress, a file already on
		        	// disk that isValidApk accepts for the current date, or nothing usable yet.
		        	case DIRECT:
		        		if (offer.isProgressing())
		        			holder.txvAction.setText("Đang tải...");
		        		else if (packageHelper.isValidApk(DataHelper.getFileDownload(context, offer.getApkName()), new Date()))
		        			holder.txvAction.setText("Cài đặt");
		        		else
		        			holder.txvAction.setText("Tải & Cài đặt");
		        		break;
		        	}	        	
		        	break;
		        default:
		    		break;
		        }
	    	    // Set on every bind, so a recycled button acts on the offer now shown rather than
	    	    // the one it was built for.
	    	    holder.btnAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionClick(offer,context);
					}
				});
	        }
		} catch (Exception e) {
		}
        return convertView;
	}
	
	/**
	 * Builds one row: a root layout holding a main layout with a rounded white background and a
	 * 10dp top margin. The icon sits on the left, the action button on the right, and the text
	 * views between them, each placed by RelativeLayout rules.
	 */
	protected View getView(ViewHolder holder) {
		//set param for root view
		RelativeLayout rootLayout = new RelativeLayout(getContext());
		LayoutParams rootParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(rootParam);
		holder.root = rootLayout;
		
		//set param for main view
		RelativeLayout mainLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams mainParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mainParam.setMargins(0, DisplayHelper.pixelFromDp(10), 0, 0);
		mainLayout.setBackgroundDrawable(getBackground());
		rootLayout.addView(mainLayout, mainParam);
		
		//set param for imageview icon
		ImageView imgIcon = new ImageView(getContext());
		// Each view draws its id from its own band (1–1000, 1001–2000, up to 6001–7000), so ids
		// within one row never collide and the RIGHT_OF, BELOW and ALIGN rules resolve to the
		// intended sibling.
		imgIcon.setId(Utils.random.nextInt(1000) + 1);
		// Placeholder shown until imageLoader puts the offer's icon in this view during binding.
		imgIcon.setImageBitmap(Utils.getBitmapFromPackage(this.getClass(), "resources/loading.png", 1));
		RelativeLayout.LayoutParams imgIconParam = new RelativeLayout.LayoutParams(DisplayHelper.pixelFromDp(52), DisplayHelper.pixelFromDp(52));
		imgIconParam.addRule(RelativeLayout.CENTER_VERTICAL);
		imgIconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imgIconParam.setMargins(DisplayHelper.pixelFromDp(3), DisplayHelper.pixelFromDp(3), DisplayHelper.pixelFromDp(3), DisplayHelper.pixelFromDp(3));
		mainLayout.addView(imgIcon,imgIconParam);
		holder.imvIcon = imgIcon;
		
		//set param for Action Button
		ImageView imgButton = createActionButton(DisplayHelper.getBitmapScale());
		imgButton.setId(Utils.random.nextInt(1000)+1001);
		RelativeLayout.LayoutParams imgButtonParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imgButtonParam.addRule(RelativeLayout.CENTER_VERTICAL);
		imgButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgButtonParam.setMargins(DisplayHelper.pixelFromDp(3), DisplayHelper.pixelFromDp(3), DisplayHelper.pixelFromDp(3), DisplayHelper.pixelFromDp(3));
		mainLayout.addView(imgButton,imgButtonParam);
		holder.btnAction = imgButton;
		
		//set param for Name title
		TextView txvName = new TextView(getContext());
		txvName.setTextColor(0xFF128ED5);
		txvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		txvName.setTypeface(DisplayHelper.getBoldTypeface());
		txvName.setId(Utils.random.nextInt(1000) + 2001);
		txvName.setSingleLine(true);
		RelativeLayout.LayoutParams txvNameParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		txvNameParam.addRule(RelativeLayout.ALIGN_TOP, imgIcon.getId());
		txvNameParam.addRule(RelativeLayout.RIGHT_OF, imgIcon.getId());
		txvNameParam.addRule(RelativeLayout.LEFT_OF, imgButton.getId());
		mainLayout.addView(txvName, txvNameParam);
		holder.txvName = txvName;
		
		//set param for Name description
		TextView txvDescription = new TextView(getContext());
		txvDescription.setTextColor(0xFF128ED5);
		txvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		txvDescription.setTypeface(DisplayHelper.getTypeface());
		txvDescription.setId(Utils.random.nextInt(1000) + 3001);
		txvDescription.setSingleLine(true);
		RelativeLayout.LayoutParams txvDescriptionParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		txvDescriptionParam.addRule(RelativeLayout.BELOW, txvName.getId());
		txvDescriptionParam.addRule(RelativeLayout.RIGHT_OF, imgIcon.getId());
		txvDescriptionParam.addRule(RelativeLayout.LEFT_OF, imgButton.getId());
		mainLayout.addView(txvDescription, txvDescriptionParam);
		holder.txvDescription = txvDescription;
		
		//set param for Name "Nhận ngay: "
		TextView txvPrePrize = new TextView(getContext());
		txvPrePrize.setTextColor(0xFF0F526F);
		txvPrePrize.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		txvPrePrize.setTypeface(DisplayHelper.getTypeface());
		txvPrePrize.setId(Utils.random.nextInt(1000) + 4001);
		txvPrePrize.setSingleLine(true);
		// Fixed prefix; binding never changes it, and only txvPrice next to it is updated.
		txvPrePrize.setText("Nhận ngay: ");
		RelativeLayout.LayoutParams txvPrePrizeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txvPrePrizeParam.addRule(RelativeLayout.BELOW, txvDescription.getId());
		txvPrePrizeParam.addRule(RelativeLayout.RIGHT_OF, imgIcon.getId());
		holder.txvPricePreDesc = txvPrePrize;
		mainLayout.addView(txvPrePrize, txvPrePrizeParam);
		
		//set param for prize
		TextView txvPrize = new TextView(getContext());
		txvPrize.setTextColor(0xFF128ED5);
		txvPrize.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		txvPrize.setTypeface(DisplayHelper.getTypeface());
		txvPrize.setId(Utils.random.nextInt(1000) + 5001);
		txvPrize.setSingleLine(true);
		// Placeholder text; getView(int, View, ViewGroup) overwrites it with the computed reward
		// for any non-null offer.
		txvPrize.setText("10 xu");
		RelativeLayout.LayoutParams txvPrizeParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		txvPrizeParam.addRule(RelativeLayout.BELOW, txvDescription.getId());
		txvPrizeParam.addRule(RelativeLayout.RIGHT_OF, txvPrePrize.getId());
		txvPrizeParam.addRule(RelativeLayout.LEFT_OF, imgButton.getId());
		mainLayout.addView(txvPrize, txvPrizeParam);
		holder.txvPrice = txvPrize;
		
		//set param for action
		TextView txvAction = new TextView(getContext());
		txvAction.setTextColor(0xFFFFFFFF);
		txvAction.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		txvAction.setTypeface(DisplayHelper.getTypeface());
		txvAction.setId(Utils.random.nextInt(1000) + 6001);
		txvAction.setGravity(Gravity.CENTER);
		// The label is laid exactly over the button's bounds by the four ALIGN rules; being
		// non-clickable, it leaves taps to the button image underneath.
		txvAction.setClickable(false);
		RelativeLayout.LayoutParams txvActionParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		txvActionParam.addRule(RelativeLayout.CENTER_VERTICAL);
		txvActionParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		txvActionParam.addRule(RelativeLayout.ALIGN_LEFT, imgButton.getId());
		txvActionParam.addRule(RelativeLayout.ALIGN_RIGHT, imgButton.getId());
		txvActionParam.addRule(RelativeLayout.ALIGN_TOP, imgButton.getId());
		txvActionParam.addRule(RelativeLayout.ALIGN_BOTTOM, imgButton.getId());
		mainLayout.addView(txvAction, txvActionParam);
		holder.txvAction = txvAction;
		
		rootLayout.setTag(holder);
		return rootLayout;
	}

	/**
	 * Offline taps stop at an alert. Taps on an offer already in progress do nothing. If a valid
	 * downloaded file exists, for any link type, the install dialog opens with no network lookup.
	 * Otherwise the offer is marked progressing, the dialog is shown and the link is fetched in
	 * the background.
	 */
	public void onActionClick(Offer offer, Context context){
		if (!NetworkUtil.haveInternet(context)){
			Utils.showNetworkOfflineAlertDialog(context);
			return;
		}
		if (!offer.isProgressing())
			if (packageHelper.isValidApk(DataHelper.getFileDownload(context, offer.getApkName()), new Date()))
				packageHelper.openInstallApkDialog(DataHelper.getFileDownload(context, offer.getApkName()));
			else{
				notifyDataSetChanged();
				offer.setProgressing(true);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
				new GetLinkAsyncTask().execute(offer);
			}
	}
	/**
	 * A successful request for a store-type link is recorded as pending and opened as a view
	 * intent; the progress state is cleared straight away. For DIRECT links, the dialog and
	 * progressing flag stay set until a download callback clears them.
	 */
	protected void onGetLinkSuccess(OfferRequest offerRequest){
		if ((offerRequest != null) && (offerRequest.isSuccess()))
			switch (offerRequest.getOffer().getLinkType()) {
			case GOOGLE_PLAY: case QPLAY: case OTHER_TYPE:
				LocalPreferenceManager.getInstance().addPendingRequest(offerRequest);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(offerRequest.getLink()));
				// Needed because getContext() may not be an Activity, and starting an activity
				// from another context requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				offerRequest.getOffer().setProgressing(false);
				progressDialog.forceDismiss();
				break;
			case DIRECT:
				Downloader downloader = new Downloader(getContext(), this, imageLoader);
				downloader.startDownload(offerRequest);
				break;
			default:
				break;
			}
		else{
			progressDialog.forceDismiss();
			// no request when the link lookup threw
			if (offerRequest != null)
				offerRequest.getOffer().setProgressing(false);
				// Runs for every failure, including a null request; only the flag reset depends on
				// the null check.
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setMessage("Ứng dụng hiện không khả dụng, vui lòng thử lại sau");
				alert.setNegativeButton("Đóng", null);
				alert.show();
		}
	}
	
	/**
	 * Fetches the link for the single offer passed to execute, checking the network again in the
	 * background, and hands the result to onGetLinkSuccess.
	 */
	private class GetLinkAsyncTask extends MyAsyncTask<Offer, Void, OfferRequest> {
		@Override
		protected OfferRequest doInBackground(Offer... params) {
			if (NetworkUtil.haveInternet(getContext()))
				return OffersServerAdapter.getOfferLink(OfferLazyAdapter.this.getContext(), params[0]);
			// a lookup skipped offline is a failed one, which frees the offer
			return new OfferRequest(params[0]);
		}
		@Override
		protected void onPostExecute(OfferRequest offerRequest) {
			 onGetLinkSuccess(offerRequest);
		}
	}


	/**
	 * Rounded white card behind each row; the radius 8 is in raw pixels, unlike the other sizes,
	 * which are converted from dp.
	 */
	private Drawable getBackground() {
		GradientDrawable shape =  new GradientDrawable();
		shape.setCornerRadius(8);
		shape.setColor(0xFFFFFFFF);
		return shape;
	}

	
	/**
	 * Loads the normal and pressed images from class-path resources, falling back to assets when a
	 * load returns null. Both are scaled by bmpScale and shown through a StateListDrawable whose
	 * two state sets are complementary, so each press state matches exactly one entry.
	 */
	protected ImageView createActionButton(float bmpScale){
		Bitmap b = Utils.getBitmapFromPackage(this.getClass(), "/vn/alvirix/util/offers/data/resources/btn_action_normal.png", bmpScale);
		if (b == null)
			b = Utils.getBitmapFromAsset(this.getContext(), "btn_action_normal.png", bmpScale);
		Bitmap bPressed = Utils.getBitmapFromPackage(this.getClass(), "/vn/alvirix/util/offers/data/resources/btn_action_pressed.png", bmpScale);
		if (bPressed == null)
			bPressed = Utils.getBitmapFromAsset(this.getContext(), "btn_action_pressed.png", bmpScale);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {-android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(),b));
		states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(),bPressed));
		
		
		Button b2 = new Button(getContext());
		b2.setBackgroundDrawable(states);
		
		
		ImageView view = new ImageView(getContext());
		view.setImageDrawable(states);
		return view;
	}



	@Override
	public void onDownloadStart(OfferRequest request) {
		// A duration of 0 is Toast.LENGTH_SHORT.
		Toast.makeText(context, "Bắt đầu tiến hành tải tập tin cài đặt", 0).show();		
	}

	@Override
	public void onProgressUpdate(OfferRequest request, int progress, String filePath) {
		progressDialog.setProgress(progress);
	}

	/**
	 * Clears the flag and refreshes, so the row goes back to the "Tải & Cài đặt" label and a new
	 * tap can retry.
	 */
	@Override
	public void onDownloadError(OfferRequest request, DownloadFileTask.ErrorCode errorCode, String location) {
		request.getOffer().setProgressing(false);
		progressDialog.forceDismiss();
		notifyDataSetChanged();
		Toast.makeText(context, "Tải file không thành công, vui lòng thử lại sau", 0).show();		
	}

	@Override
	public void onDownloadComplete(OfferRequest request, String newFilePath) {
		// Recorded as pending before the install dialog opens. The refresh lets the row show "Cài
		// đặt" once the file passes isValidApk, and the dialog opens on the path derived from the
		// offer's apk name, not on newFilePath.
		LocalPreferenceManager.getInstance().addPendingRequest(request);
		Toast.makeText(context, "Tải tập tin thành công, vui lòng cài đặt để tiếp tục", 0).show();
		progressDialog.forceDismiss();
		request.getOffer().setProgressing(false);
		notifyDataSetChanged();
		packageHelper.openInstallApkDialog(DataHelper.getFileDownload(getContext(), request.getOffer().getApkName()));
	}

}
