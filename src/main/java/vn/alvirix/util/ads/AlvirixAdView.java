/*
 * Shows an ad inside a RelativeLayout, either as a web page in a WebView or, in an offline mode,
 * as a bitmap banner or a list dialog, and reports results to an AdEventInterface listener. loadAd
 * fills the shared request and runs LoadAdsTask, whose background step picks the mode and builds
 * the URL or banner; onPostExecute calls initSize to rebuild the children for the WidgetSize, then
 * loads the URL or shows the image, and show() makes the view visible and runs mAnimation. Close,
 * click, error, size-change and refresh events all go as messages through mHandler, and most of
 * them end in hide(). The isLoading flag drops overlapping loads, and mblnShowView stops a late
 * result from showing after hide(). Clicking an offline banner fetches a link through LinkManager,
 * then either downloads an APK or opens the link in another activity.
 */
package vn.alvirix.util.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Random;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AlvirixAdsHelper.StringLinkContainer;
import vn.alvirix.util.ads.NonIncentManager.NonIncentBanner;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.ListBannerDialog;
import vn.alvirix.util.ads.utils.offline.ListBannerManager;
import vn.alvirix.util.ads.utils.offline.ListBannerView.ListBannerEventListener;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.helpers.LinkManager;
import vn.alvirix.util.ads.utils.offline.helpers.LinkManager.GetLinkEventListener;
import vn.alvirix.util.ads.utils.offline.requests.GetLinkRequest.LinkRequest;
import vn.alvirix.util.ads.utils.ui.ProgressDialogHandler;
import vn.alvirix.util.ads.utils.ui.ProgressPresenterHandler;
import vn.alvirix.util.ads.utils.ui.ProgressPresenterHandler.ProgressDialogEventListener;
import vn.alvirix.util.offers.OfferManager.FailCode;
import vn.alvirix.util.offers.OfferManager.OfferEventListener;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.data.apkloader.DownloadFileTask;
import vn.alvirix.util.offers.data.apkloader.DownloadFileTask.DownloadEventListener;
import vn.alvirix.util.offers.data.apkloader.Downloader;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.data.imageloader.ImageLoader;
import vn.alvirix.util.offers.helpers.DataHelper;
import vn.alvirix.util.offers.helpers.DisplayHelper;
import vn.alvirix.util.offers.helpers.PackageHelper;
import vn.alvirix.util.offers.localpreference.LocalPreferenceManager;

/**
 * Besides being the ad view, it receives list-banner load results, link-fetch results for offline
 * banners and APK download progress through the three listener interfaces.
 */
public class AlvirixAdView  extends RelativeLayout implements ListBannerEventListener, GetLinkEventListener, DownloadEventListener {


	/**
	 * Message codes for mHandler. CODE_REFESH_AD re-posts itself to repeat, and CODE_CHANGE_SIZE
	 * carries a 1-based WidgetSize index in arg1.
	 */
	protected static final int CODE_REFESH_AD = 100;
	protected static final int CODE_CHANGE_SIZE = 101;
	private static final int CODE_HIDE = 1;
	protected static final int CODE_VIEW_CLOSED = 2;
	protected static final int CODE_UNSUCCESS = 3;
	protected static final int CODE_VIEW_CLICKED = 4;

	/**
	 * Width in pixels for the LARGE layout; zero or less means the width is derived from the
	 * screen.
	 */
	private int fixedWidth;
	/**
	 * When true, detaching from the window loads about:blank into the WebView.
	 */
	private boolean autoDispose;
	private boolean hasBorder;
	private boolean hasCloseBtn;
	/**
	 * Percent of offline loads that show a banner, kept in 0..100 and compared with
	 * Utils.random.nextInt(100) in LoadAdsTask.
	 */
	private int impressRate;


	/**
	 * @default là 60000ms
	 */
	private long mRefreshAdInterval;

	public static final String VERSION_STRING = "1.01";
	public static final int VERSION_CODE = 2;

	public enum Category{
		DEFAULT,
	}

	/**
	 * The declaration order matters: a page's change("n") selects values()[n - 1], so "1" is SMALL
	 * and "5" is LARGE.
	 */
	public enum WidgetSize {
		SMALL("320x50"),
		OLD_LARGE("320x240"),
		LIST("list banner"),
		FULL_SCREEN("fullscreen"),
		LARGE("300x250"),
		;

		private String name;

		WidgetSize(String _name) {
			name = _name;
		}

		public String getName()
		{
			return name;
		}
	};

	public enum AnimationType {
		NONE("NONE"),
		SCALE("SCALE"),
		ALPHA("ALPHA");

		private String text;

		AnimationType(String text) {
			this.text = text;
		}

		private String getText() {
			return this.text;
		}

		/**
		 * Matches case-insensitively and returns null for null or unknown text; loadAd(WidgetSize)
		 * turns that null into ALPHA.
		 */
		public static AnimationType fromString(String text) {
			if (text != null) {
				for (AnimationType b : AnimationType.values()) {
					if (text.equalsIgnoreCase(b.text)) {
						return b;
					}
				}
			}
			return null;
		}
	}

	/**
	 * In the layout editor init is skipped, so the WebView, request and handler state it sets up
	 * exist only at run time.
	 */
	public AlvirixAdView(Context context) {
		super(context);
		if (isInEditMode()) {
			return;
		}
		init(context);
	}

	public AlvirixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		init(context);
	}

	private ImageView mImageAdView;

	/**
	 * Sets every default a load depends on: a hidden view, a SMALL request in the DEFAULT
	 * category, the widget id from LoadParam, a 100% impress rate, a border, a close button and
	 * auto-dispose.
	 */
	private void init(Context context) {
		mContext = context;
		AlvirixAdsHelper.prepare(mContext);
		DisplayHelper.init();

		if (mProgressDialogHandler == null) {
			mProgressDialogHandler = new ProgressDialogHandler(mContext);
			mProgressDialogHandler
			.setTitle("\u00c4\ufffdang x\u00e1\u00bb\u00ad l\u00c3\u00bd th\u00c3\u00b4ng tin...");
			mProgressDialogHandler.setDialogEventListener(new DialogListener());
		}

		request = new AdsRequest();
		mAdView = new WebView(context);
		mWebViewClient = new AlvirixAdWebViewClient(this, mAdView);
		mAdView.getSettings().setJavaScriptEnabled(true);

		mAdView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);

		mAdView.getSettings().setUseWideViewPort(false);
		mAdView.setWebViewClient(mWebViewClient);
		// Before API 17 a page can reach every public method of the bridge through reflection
		if (Build.VERSION.SDK_INT >= 17) {
			mAdView.addJavascriptInterface(new AndroidWebInterface(context),
					"AndroidWebInterface");
		}
		mAdView.setHorizontalScrollBarEnabled(false);
		mAdView.setVerticalScrollBarEnabled(false);

		mAdView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Swallowing ACTION_MOVE stops the ad page from scrolling or panning, while down and up
		// events still reach it, so taps keep working.
		mAdView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else {
					return false;
				}
			}
		});

		mAdView.setBackgroundColor(Color.WHITE);
		ListBannerManager.getInstance(mContext).updateData();
		mAdView.setLongClickable(false);

		mImageAdView = new ImageView(mContext);
		mImageAdView.setBackgroundColor(Color.WHITE);

		request.category = Category.DEFAULT;
		request.widgetSize = WidgetSize.SMALL;

		mblnShowView = true;

		loadParam = new LoadParam(context);
		request.widgetId = loadParam.getAdWidgetId();

		// Stays hidden until a load succeeds and show() runs.
		this.setVisibility(View.GONE);

		isLoading = false;

		hideAfterClick = true;
		mImageAdView = new ImageView(mContext);
		nonIncentManager = new NonIncentManager(mContext);
		impressRate = 100;

		hasBorder = true;
		hasCloseBtn = true;
		fixedWidth = 0;
		autoDispose = true;
	}

	/**
	 * These chainable setters store flags that initSize reads only when it lays out the next load,
	 * so changing them does not alter an ad already on screen.
	 */
	public AlvirixAdView setBorder(boolean b) {
		this.hasBorder = b;
		return this;
	}

	public AlvirixAdView setCloseButton(boolean b) {
		this.hasCloseBtn = b;
		return this;
	}

	public AlvirixAdView setFixedWidth (int width) {
		fixedWidth = width;
		return this;
	}

	public AlvirixAdView setAutoDispose (boolean b) {
		autoDispose = b;
		return this;
	}

	/**
	 * The progress dialog and the full-screen layout attach to this parent; without one,
	 * initFullScreenSize attaches the full-screen layout to this view.
	 */
	public void setParentView(ViewGroup view) {
		mParentView = view;
		mProgressDialogHandler.setParentView(view);
		if (fullscreenLayout != null) {
			fullscreenLayout.setParentView(view);
		}
	}

	public AlvirixAdView setHideAfterClick(boolean hide) {
		hideAfterClick = hide;
		return this;
	}

	/**
	 * Hàm này hỗ trợ bắt sự kiện khi quảng cáo được load thành công
	 * @param event
	 */
	public AlvirixAdView setEventListener(
			AdEventInterface event) {
		mEvent = event;
		return this;
	}

	public void setCategory(Category category) {
		request.category = category;
	}

	/**
	 * Thiết lập mã số đăng ký của developer
	 */
	public AlvirixAdView setWidgetId(String id) {
		request.widgetId = id;
		return this;
	}

	public void scheduleRefresh() {
		scheduleRefresh(DEDAULT_REFESH_AD_INTERVAL);
	}

	/**
	 * Hỗ trợ thiết lập tự động tìm kiếm quảng cáo. Khoảng thời gian cho 
	 * mỗi lần refresh là tối thiểu 1 phút
	 * @param interval
	 * 			đơn vị là ms
	 */
	public void scheduleRefresh(long interval) {
		// Intervals below one minute are raised, so 30000 becomes 60000 and 90000 stays as is;
		// removing any pending message keeps just one refresh queued.
		mRefreshAdInterval = interval >= DEDAULT_REFESH_AD_INTERVAL ? interval : DEDAULT_REFESH_AD_INTERVAL;
		if (mHandler.hasMessages(CODE_REFESH_AD)) {
			mHandler.removeMessages(CODE_REFESH_AD);
		}
		mHandler.sendEmptyMessageDelayed(CODE_REFESH_AD, mRefreshAdInterval);
	}

	public void stopRefresh() {
		if (mHandler.hasMessages(CODE_REFESH_AD)) {
			mHandler.removeMessages(CODE_REFESH_AD);
		}
	}

	protected final static int DEDAULT_REFESH_AD_INTERVAL = 60000;

	/**
	 * Thiết lập tỉ lệ hiển thị quảng cáo
	 * @param rate tỉ lệ, là 1 số nguyên được ước tính theo 100. 
	 * 			Vậy nên rat < 0 sẽ được coi là = 0, rate > 100 sẽ được coi là = 100
	 * @return AlvirixAdView
	 */
	public AlvirixAdView setImpressRate (int rate) {
		if (rate < 0) {
			impressRate = 0;
		} else if (rate > 100) {
			impressRate = 100;
		} else {
			impressRate = rate;
		}
		return this;
	}

	public void loadAd() {
		// This overload passes a null animation type, so none of the size setups creates an
		// animation.
		loadAd(WidgetSize.SMALL, null, true);
	}

	/**
	 * The animation type comes from a stored LoadParam string, and a missing or unknown value
	 * falls back to ALPHA.
	 */
	public void loadAd(WidgetSize size) {
		LoadParam loadParam = new LoadParam(mContext);
		String animType = loadParam
				.getString("vn.alvirix.util.AdsLauncher.AnimType");
		AnimationType anim = AnimationType.fromString(animType);
		if (anim == null) {
			anim = AnimationType.ALPHA;
		}
		loadAd(size, anim, true);
	}

	public void loadAd(WidgetSize size, AnimationType animType) {
		loadAd(size, animType, true);
	}
	
	/**
	 * A call made while isLoading is set is dropped without notice. checkNonIncent false is used
	 * for retries so that the next load takes the online URL path unless there is no internet.
	 */
	private void loadAd(WidgetSize size, AnimationType animType, boolean checkNonIncent) {
		if (!isLoading) {
			isLoading = true;
			this.setVisibility(View.GONE);
			// Resetting mblnShowView undoes an earlier hide(), so this load is allowed to show.
			mblnShowView = true;
			if (size != null) {
				request.widgetSize = size;
			}

			request.animType = animType;
			request.checkNonIncent = checkNonIncent;

			loadAdsTask = new LoadAdsTask();
			// The task gets the shared request object, the same instance that the handler and
			// setters later change.
			loadAdsTask.execute(request);
		}
	}

	public boolean isCanShowView() {
		return this.mblnShowView;
	}

	protected void notifyAdLoaded() {
		if (mEvent != null) {
			mEvent.onAdViewLoaded();
		}
	}

	/**
	 * Besides hiding, this cancels the running task, blanks the WebView, stops refresh and clears
	 * mblnShowView, so an onLoadSuccess or posted show that arrives later does nothing.
	 */
	public void hide() {
		if (loadAdsTask != null) {
			loadAdsTask.cancel(true);
		}
		if ((request.widgetSize == WidgetSize.FULL_SCREEN || request.widgetSize == WidgetSize.LIST)
				&& fullscreenLayout != null) {
			fullscreenLayout.dismiss();
		} else {
			this.setVisibility(View.GONE);
		}

		// give up
		try {
			mAdView.stopLoading();
			loadUrl("about:blank");
		} catch (NullPointerException e) {}

		stopRefresh();

		mblnShowView = false;
		isLoading = false;
	}

	protected void loadUrl(String url) {
		if (url != null) {
			mAdView.loadUrl(url);
		}
	}

	protected void stopLoading() {
		mAdView.stopLoading();
	}

	/**
	 * Clears all children and finishes any old full-screen layout first, so each load starts from
	 * an empty view. It returns false when this view has no LayoutParams yet, as happens before it
	 * is added to a parent, and callers then clear isLoading without showing anything.
	 */
	private boolean initSize(View adView, AdsRequest adsRequest) {
		boolean success = true;
		removeAllViews();
		// each size sets the animation of this load, if it has one
		mAnimation = null;
		
		if (fullscreenLayout != null) {		
			fullscreenLayout.finish();
			fullscreenLayout = null;
		}

		switch (adsRequest.widgetSize) {
		case SMALL:
			success = initSmallSize(adView, adsRequest);
			break;
		case OLD_LARGE:
			success = initOldLargeSize(adView, adsRequest);
			break;
		case LIST:
		case FULL_SCREEN:
			success = initFullScreenSize(adView, adsRequest);
			break;
		case LARGE:
			success = initLargeSize(adView, adsRequest);
			break;
		}

		return success;
	}

	private int adWidth = 0;
	private int adHeight = 0;

	private boolean initSmallSize(final View adView, final AdsRequest adsRequest) {
		// Size comes from per-screen-type tables. The initial scale fits a 320-wide page to the
		// banner: a 480 px width gives 100 * 480 / 320 = 150 percent.
		adWidth = AlvirixAdsHelper.BANNER_WIDTH[AlvirixAdsHelper.mintScreenType];
		adHeight = AlvirixAdsHelper.SMALL_BANNER_HEIGHT[AlvirixAdsHelper.mintScreenType];
		if (adView instanceof WebView) {
			((WebView)adView).setInitialScale(100 * adWidth / 320);
		}
		android.view.ViewGroup.LayoutParams params = this.getLayoutParams();
		if (params == null) {
			return false;
		}


		params.width = adWidth;
		params.height = adHeight;

		this.setLayoutParams(params);
		adView.setLayoutParams(new RelativeLayout.LayoutParams(adWidth,
				adHeight));

		AlphaAnimation alpha;
		if (adsRequest.animType == AnimationType.SCALE) {				
			mAnimation = new ScaleAnimation(0, 1, 0, 1, adWidth / 2,
					adHeight / 2);
			mAnimation.setDuration(1000);
		} else if (adsRequest.animType == AnimationType.ALPHA) {
			alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(1500);
			mAnimation = alpha;
		}

		if (mAnimation != null) {
			mAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					adView.invalidate();
				}
			});
		}

		// A positive id from 1 to 10000 lets the close button align to this child with
		// RelativeLayout rules, so it must be set before createCloseButton runs.
		adView.setId(new Random().nextInt(10000) + 1);
		this.addView(adView);
		
		// The small banner gets a close button at half the usual scale.
		createCloseButton(adView, 0.5f);
		return true;
	}
	
	/**
	 * Keeps a 300x250 aspect. In portrait with a 480 px BANNER_WIDTH and no fixed width, the ad is
	 * 456 wide, 456 / 300 * 250 = 380 high, and the scale is 100 * 457 / 300 = 152. In landscape
	 * with a 480 px lower dimension it is 456 high and 547 wide.
	 */
	private boolean initLargeSize(final View adView, final AdsRequest adsRequest) {
		android.view.ViewGroup.LayoutParams params = AlvirixAdView.this
				.getLayoutParams();
		if (params == null) {
			return false;
		}

		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;

		AlvirixAdView.this.setLayoutParams(params);
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (fixedWidth <= 0) {
				adWidth = (int) (0.95 * AlvirixAdsHelper.BANNER_WIDTH[AlvirixAdsHelper.mintScreenType]);
			} else {
				adWidth = fixedWidth;
			}
			adHeight = (int) (adWidth / 300.0f * 250);
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					adWidth, adHeight);
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(adParams);
			if (adView instanceof WebView) {
				((WebView)adView).setInitialScale(100 * (adWidth + 1) / 300);
			}
		} else {
			if (fixedWidth <= 0) {
				adHeight = (int) (0.95 * AlvirixAdsHelper.getLowerDimensionSize());
				adWidth = (int) (adHeight / 250.0f * 300);
			} else {
				adWidth = fixedWidth;
				adHeight = (int) (adWidth / 300.0f * 250);
			}
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					adWidth, adHeight);
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(adParams);
			if (adView instanceof WebView) {
				((WebView)adView).setInitialScale(100 * adWidth / 300);
			}
		}

		adView.setId(new Random().nextInt(10000) + 1);

		if (adsRequest.animType == AnimationType.SCALE) {
			mAnimation = new ScaleAnimation(0, 1, 0, 1, adWidth / 2,
					adHeight / 2);
			mAnimation.setDuration(1500);
		} else if (adsRequest.animType == AnimationType.ALPHA) {
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(1500);
			mAnimation = alpha;
		}

		if (mAnimation != null) {
			mAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					AlvirixAdView.this.setVisibility(View.VISIBLE);
				}
			});
		}
		
		// The border is drawn on this view itself, and its 4dp padding makes the dark background
		// show as a frame around the ad.
		addBorder(AlvirixAdView.this);
		
		this.addView(adView);
		mAdView.setBackgroundColor(Color.WHITE);
		createCloseButton(adView, 1f);
		return true;
	}

	/**
	 * Keeps a 320x240 aspect. In portrait a 480 px banner width gives 456 by 342; in landscape a
	 * 480 px lower dimension gives 608 by 456. The scale animation is always built but is used
	 * only when SCALE is requested.
	 */
	private boolean initOldLargeSize(final View adView, final AdsRequest adsRequest) {
		android.view.ViewGroup.LayoutParams params = AlvirixAdView.this
				.getLayoutParams();
		if (params == null) {
			return false;
		}

		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;

		AlvirixAdView.this.setLayoutParams(params);
		RelativeLayout.LayoutParams adParams;
		ScaleAnimation anim;
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int adWidth = (int) (0.95 * AlvirixAdsHelper.BANNER_WIDTH[AlvirixAdsHelper.mintScreenType]);
			adParams = new RelativeLayout.LayoutParams(adWidth,
					(int) (adWidth / 320.0f * 240));
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(adParams);
			if (adView instanceof WebView) {
				((WebView)adView).setInitialScale(100 * adParams.width / 320);
			}
			anim = new ScaleAnimation(0, 1, 0, 1, adParams.width / 2,
					adParams.height / 2);
		} else {
			int adHeight = (int) (0.95 * AlvirixAdsHelper.getLowerDimensionSize());
			adParams = new RelativeLayout.LayoutParams(
					(int) (adHeight / 240.0f * 320.0f), adHeight);
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(adParams);
			if (adView instanceof WebView) {
				((WebView)adView).setInitialScale(100 * adParams.width / 320);
			}
			anim = new ScaleAnimation(0, 1, 0, 1, adParams.width / 2,
					adParams.height / 2);
		}

		adView.setId(new Random().nextInt(10000) + 1);

		anim.setDuration(1500);
		if (adsRequest.animType == AnimationType.SCALE) {				
			mAnimation = anim;
		} else if (adsRequest.animType == AnimationType.ALPHA) {
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(1500);
			mAnimation = alpha;
		}
		
		addBorder(this);
		this.addView(adView);
		createCloseButton(adView, 1f);

		if (mAnimation != null) {
			mAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
		return true;
	}

	@SuppressLint("NewApi")
	private boolean initFullScreenSize(final View adView, final AdsRequest adsRequest) {
		int width = 0;
		int height = 0;
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth(); // deprecated
			height = display.getHeight();
		}
		android.view.ViewGroup.LayoutParams params = AlvirixAdView.this
				.getLayoutParams();
		if (params == null) {
			return false;
		}

		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;


		AlvirixAdView.this.setLayoutParams(params);
		// initSize has just set fullscreenLayout to null, so this branch always runs when called
		// from there, and each load gets a fresh FullScreenAd.
		if (fullscreenLayout == null) {
			fullscreenLayout = new FullScreenAd(mContext);
			if (mParentView != null) {
				fullscreenLayout.setParentView(mParentView);
			} else {
				fullscreenLayout.setParentView(this);
			}

			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adView.setLayoutParams(adParams);
			if (adView instanceof WebView) {
				((WebView) adView).setInitialScale( 100 * AlvirixAdsHelper.getLowerDimensionSize() / 768);
			}

			adView.setId(new Random().nextInt(10000) + 1);
			// For full screen the border goes on the FullScreenAd, not on this view.
			addBorder(fullscreenLayout);
			if (adsRequest.animType == AnimationType.SCALE) {
				mAnimation = new ScaleAnimation(0, 1, 0, 1, width / 2,
						height / 2);
				mAnimation.setDuration(1500);
			} else if (adsRequest.animType == AnimationType.ALPHA) {
				AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);	
				alpha.setDuration(1000);
				mAnimation = alpha;
			}

			if (mAnimation != null) {
				mAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						adView.invalidate();
					}
				});
			}
			
			
			fullscreenLayout.addCustomView(adView);		
			createCloseButton(adView, fullscreenLayout, 1f);
		}
		return true;
	}

	private void createCloseButton(View adView, float customScale) {
		createCloseButton(adView, null, customScale);
	}

	@SuppressLint("NewApi")
	private void createCloseButton(View adView, FullScreenAd layout, float customScale) {
		if (hasCloseBtn) {
			// The scale is relative to a 480 px lower dimension: 720 px gives 1.5 at full scale,
			// or 0.75 for the small banner.
			float scale = AlvirixAdsHelper.getLowerDimensionSize() / 480.0f * customScale;
			
			Drawable buttondDrawable = createButton(scale);
			View nextButton;
			if (buttondDrawable != null) {
				nextButton = new ImageView(mContext);
				((ImageView)nextButton).setImageDrawable(buttondDrawable);
			} else {
				// Used when neither close image can be loaded: a bold black "X" on a rounded white
				// shape with a 2dp black stroke.
				nextButton = new TextView(mContext);
				((TextView)nextButton).setTextColor(Color.BLACK);
				((TextView) nextButton).setTextSize(15 * scale);
				((TextView)nextButton).setTextScaleX(2);
				((TextView)nextButton).setText("X");
				((TextView) nextButton).setText(Html.fromHtml("<b>X</b>"));
				
				GradientDrawable shape = new GradientDrawable();
				shape.setCornerRadius( 5 * scale );
				shape.setColor(Color.WHITE);
				shape.setStroke(DisplayHelper.pixelFromDp(2), Color.BLACK);
				
				if (Build.VERSION.SDK_INT < 16) {			
					nextButton.setBackgroundDrawable(shape);
				} else {
					nextButton.setBackground(shape);
				}

			}

			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.sendEmptyMessage(CODE_VIEW_CLOSED);
				}
			});
			RelativeLayout.LayoutParams buttParam = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			// The button sits at the top-right corner of the ad child and relies on the id set
			// earlier.
			buttParam.addRule(RelativeLayout.ALIGN_RIGHT, adView.getId());
			buttParam.addRule(RelativeLayout.ALIGN_TOP, adView.getId());
			
			
			nextButton.setLayoutParams(buttParam);
			if (layout != null) {
				layout.addCustomView(nextButton);
			} else {
				this.addView(nextButton);
			}
		}
	}
	
	/**
	 * Each image is looked for first as a packaged resource and then as an asset. Null is returned
	 * only when both the normal and pressed images are missing, and the caller then draws a text
	 * button.
	 */
	private Drawable createButton(float scale) {
		Bitmap b = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/ads/resource/close.png", scale);
		if (b == null) {
			b = Utils.getBitmapFromAsset(mContext, "close.png", scale);
		}
		Bitmap bPressed = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/ads/resource/close_click.png", scale);
		if (bPressed == null) {
			bPressed = Utils.getBitmapFromAsset(mContext, "close_click.png", scale);
		}
		
		if (b == null && bPressed == null) return null;
		StateListDrawable sld = new StateListDrawable();
		// The normal image is used when not pressed and close_click when pressed.
		sld.addState(new int[] {-android.R.attr.state_pressed}, new BitmapDrawable(mContext.getResources(),b));
		sld.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(mContext.getResources(),bPressed));
		return sld;
	}

	@SuppressLint("NewApi") 
	private void addBorder(View v) {
		if (hasBorder) {
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius( 8 );
			shape.setColor(Color.BLACK);
			shape.setStroke(DisplayHelper.pixelFromDp(2), Color.WHITE);
			
			if (Build.VERSION.SDK_INT < 16) {			
				v.setBackgroundDrawable(shape);
			} else {
				v.setBackground(shape);
			}
			
			v.setPadding(DisplayHelper.pixelFromDp(4), DisplayHelper.pixelFromDp(4), DisplayHelper.pixelFromDp(4), DisplayHelper.pixelFromDp(4));
		}
	}

	protected void show() {
		if ((request.widgetSize == WidgetSize.FULL_SCREEN || request.widgetSize == WidgetSize.LIST)
				&& fullscreenLayout != null) {			
			// the full-screen layout may sit in this view, which loadAd left hidden
			this.setVisibility(View.VISIBLE);
			fullscreenLayout.show();
			
			if (mAnimation != null) {
				fullscreenLayout.startAnimation(mAnimation);
			}
		} else {
			this.setVisibility(View.VISIBLE);
			if (mAnimation != null) {
				this.startAnimation(mAnimation);
			}
		}

		// Clearing isLoading here marks the end of a successful load, so the next loadAd is
		// accepted.
		isLoading = false;
	}

	private boolean hideAfterClick;

	private boolean mblnShowView;

	private AdEventInterface mEvent;

	private WebView mAdView;

	private Context mContext;

	private ViewGroup mParentView;
	
	private LoadAdsTask loadAdsTask;

	private AdsRequest request;

	private FullScreenAd fullscreenLayout;

	private Animation mAnimation;

	protected boolean isLoading;

	private ProgressDialogHandler mProgressDialogHandler;

	private LinkManager.GetLinkAsyncTask getLinkAsyncTask;

	private PackageHelper packageHelper;

	private ListBannerDialog mListBannerDialog;

	private AlvirixAdWebViewClient mWebViewClient;

	LoadParam loadParam;
	
	private NonIncentManager nonIncentManager;

	/**
	 * Runs on the looper of the thread that created the view. Each message first clears isLoading,
	 * so a loadAd called from these cases is not dropped.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isLoading = false;
			switch (msg.what) {
			case CODE_HIDE:
				hide();
				break;
			case CODE_VIEW_CLICKED:
				// When hideAfterClick is true, a click falls through to the close case; otherwise
				// it is ignored.
				if (!hideAfterClick) {
					break;
				}
			case CODE_VIEW_CLOSED:
				if (mEvent != null) {
					mEvent.onAdViewClose();
				}
				hide();
				break;
			case CODE_UNSUCCESS:
				hide();

				if (mEvent != null) {
					mEvent.onLoadAdError((AdEventInterface.ErrorCode)msg.obj);
				}
				break;
			case CODE_REFESH_AD:
				// The refresh runs only while the view is on screen. If it is not, the chain stops
				// and only scheduleRefresh restarts it. hide() removes pending refresh messages,
				// so the next one is queued again after the reload.
				if (AlvirixAdView.this.isShown()) {
					hide();
					loadAd(request.widgetSize, AnimationType.ALPHA, true);
					mHandler.sendEmptyMessageDelayed(CODE_REFESH_AD,
							mRefreshAdInterval);
				}
				break;
			case CODE_CHANGE_SIZE:
				// arg1 must be 1 to WidgetSize count; 0 or anything larger is ignored. hide() runs
				// before loadAd, which sets mblnShowView back to true.
				if (msg.arg1 > 0
				&& msg.arg1 <= WidgetSize.values().length) {
					hide();
					request.widgetSize = WidgetSize
							.values()[msg.arg1 - 1];
					loadAd(request.widgetSize);
				}
				break;
			}
		}
	};

	/**
	 * Exposed to page script as "AndroidWebInterface". Its methods are called from the WebView's
	 * bridge thread, so they only post messages to mHandler and never touch views directly.
	 */
	public class AndroidWebInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		AndroidWebInterface(Context c) {
			mContext = c;
		}

		/**
		 * Thiết lập trạng thái khi trả về dữ liệu từ server. Bao gồm: trạng thái
		 * thành công, có quảng cáo hay không và trạng thái load thành công
		 * 
		 * @param error
		 */
		@JavascriptInterface
		public void setError(String error) {
			// Only a first "|"-separated field of "2" keeps the ad. Null, or any other value such
			// as "0|x", marks the client as failed and posts CODE_UNSUCCESS with NO_ADS, which
			// hides the view and tells the listener.
			if (error != null) {
				String[] status = error.split("\\|");
				if (status.length > 0) {
					if ("2".equals(status[0])) { // có quảng cáo
						return;
					}
				}
			}
			mWebViewClient.setError(true);
			Message msg = mHandler.obtainMessage(
					CODE_UNSUCCESS, AdEventInterface.ErrorCode.NO_ADS);
			mHandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void change(String widget_size) {
			try {
				// The client is marked failed before parsing, even if the number turns out
				// invalid, and a valid number such as "5" posts a size change to LARGE.
				mWebViewClient.setError(true);
				int ad_size = Integer.parseInt(widget_size);

				Message msg = mHandler.obtainMessage(
						CODE_CHANGE_SIZE, ad_size, 0);
				mHandler.sendMessage(msg);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closing the progress dialog by hand cancels any link fetch still running.
	 */
	private class DialogListener implements ProgressDialogEventListener {
		@Override
		public void onUserCloseDialog(ProgressPresenterHandler dialog) {
			if (getLinkAsyncTask != null && !getLinkAsyncTask.isCancelled()) {
				getLinkAsyncTask.cancel(true);
			}
		}

		@Override
		public void onDialogClose(ProgressPresenterHandler dialog) {}
	}

	@Override
	public void onLoadSuccess() {
		if (mblnShowView) {
			notifyAdLoaded();
			show();
		}
	}

	@Override
	public void onLoadFailure() {
		
	}

	@Override
	public void onGetLinkSuccess(Product product, LinkRequest request) {
		if (!product.isHasTracker()) {
			LocalPreferenceManager.getInstance().addNonIncentPendingRequest(request);
		}
		switch (product.getLinkType()) {
		case DIRECT:
			if (imageLoader == null) {			
				imageLoader = new ImageLoader(mContext);
			}
			Downloader downloader = new Downloader(getContext(), this, imageLoader);
			OfferRequest offerRequest = new OfferRequest(product);
			offerRequest.setLink(request.getLink());
			downloader.startDownload(offerRequest);
			break;
		case GOOGLE_PLAY:
		case OTHER_TYPE:		
		case QPLAY:
			mProgressDialogHandler.forceDismiss();
			mHandler.sendEmptyMessage(CODE_VIEW_CLOSED);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(request.getLink()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			product.setProgressing(false);
			break;
		}			
	}

	@Override
	public void onGetLinkFailure(Product product, LinkRequest request) {
		// Clears the progressing flag so the banner can be tapped again. Error kinds other than
		// the two handled here show an empty toast, and the ad is then closed.
		mProgressDialogHandler.forceDismiss();
		request.getOffer().setProgressing(false);
		String msg = "";
		switch (request.getError()) {
		case NETWORK:
			msg = "L\u00e1\u00bb\u2014i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng, vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra l\u00e1\u00ba\u00a1i k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i.";			
			break;
		case SERVER_REFUSE:
			msg = "Qu\u00e1\u00ba\u00a3ng c\u00c3\u00a1o kh\u00c3\u00b4ng kh\u00e1\u00ba\u00a3 d\u00e1\u00bb\u00a5ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau.";
		}
		Toast.makeText(
				mContext,
				msg, Toast.LENGTH_SHORT)
				.show();
		mHandler.sendEmptyMessage(CODE_VIEW_CLOSED);
	}

	/**
	 * Carries the background decision to onPostExecute: the mode, the URL or banner, and whether
	 * anything should be shown.
	 */
	private class InitInfo {
		public boolean success;
		public AdsRequest adsRequest;
		public NonIncentBanner nonIncentBanner;
		public String url;
		public boolean nonIncent;
	}

	/**
	 * Listener for the offline list dialog. When no offer loads, the retry passes checkNonIncent
	 * false, so it tries the online path.
	 */
	private class OfferListener implements OfferEventListener {

		@Override
		public void onOfferViewOpen() {
			isLoading = false;
		}

		@Override
		public void onOfferViewClosed() {
			mHandler.sendEmptyMessage(CODE_VIEW_CLOSED);
		}

		@Override
		public void onNoOfferLoaded() {
			isLoading = false;
			loadAd(request.widgetSize, request.animType, false);
		}

		@Override
		public void onCheckOfferFail(FailCode option) {

		}

		@Override
		public void onOffersSuccess(int i) {

		}

	}

	private class LoadAdsTask extends MyAsyncTask<AdsRequest, Void, InitInfo> {
		@Override
		protected InitInfo doInBackground(AdsRequest... paramArguments) {
			final AdsRequest adsRequest = paramArguments[0];
			InitInfo info  = new InitInfo();
			info.adsRequest = adsRequest;
			info.success = false;
			// Offline mode is chosen when the non-incent manager allows it for this size, which is
			// checked only if checkNonIncent is set, or whenever there is no internet. With no
			// internet, even a retry stays offline.
			info.nonIncent = (adsRequest.checkNonIncent && nonIncentManager.isEnable(adsRequest.widgetSize))
					|| !NetworkUtil.haveInternet(mContext);
			if (mblnShowView && !isCancelled()) {
				if (!info.nonIncent) {
					//				Chế độ thông thường
					StringLinkContainer container = new StringLinkContainer();
					AlvirixAdsHelper.getLink(getContext(), container, request);
					mUrl = container.generateUrl();
					info.url = mUrl;
					info.success = true;
				} else {
					//				Chế độ offline
					if (Utils.random.nextInt(100) >= impressRate) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mEvent != null) {
									mEvent.onLoadAdError(AdEventInterface.ErrorCode.NO_ADS);
								}
							}
						});
					} else {
						info.success = true;
						// List and full-screen offline modes use a ListBannerDialog in
						// onPostExecute, so no single banner is fetched for them.
						if (request.widgetSize != WidgetSize.LIST && request.widgetSize != WidgetSize.FULL_SCREEN) {						
							NonIncentBanner nonincentBanner = nonIncentManager.getBanner(request.widgetSize);
							info.nonIncentBanner = nonincentBanner;
						}
					}
				}
			}
			return info;
		}

		@Override
		protected void onCancelled(InitInfo result) {
			isLoading = false;
		}

		@Override
		protected void onPostExecute(final InitInfo info) {
			if (info == null || !info.success) {
				isLoading = false;
				return;
			}

			if (!info.nonIncent) {
				// In online mode isLoading stays set until show() or a handler message clears it,
				// once the page reports its status.
				if (initSize(mAdView, info.adsRequest)) {
					mAdView.clearCache(true);
					loadUrl(info.url);
				} else {
					isLoading = false;
				}
			} else {
				if (info.adsRequest.widgetSize != WidgetSize.LIST && info.adsRequest.widgetSize != WidgetSize.FULL_SCREEN) {						
					// The offline banner needs no further loading step, so isLoading is cleared
					// before it is shown.
					isLoading = false;
					if (initSize(mImageAdView, info.adsRequest)) {
						final Bitmap b = info.nonIncentBanner.getBitmap();
						if (b != null) {
							mImageAdView.setImageBitmap(b);
							mImageAdView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Product product = info.nonIncentBanner.getProduct();

									// The progressing flag ignores repeat taps while a fetch or
									// download runs. A valid APK already downloaded for this
									// product goes straight to the install dialog.
									if (!product.isProgressing()) {		
										if (packageHelper == null) {
											packageHelper = new PackageHelper(mContext);
										}
										if (packageHelper.isValidApk(DataHelper.getFileDownload(mContext, product.getApkName()), new Date())) {
											packageHelper.openInstallApkDialog(DataHelper.getFileDownload(mContext, product.getApkName()));
										} else {
											if (NetworkUtil.haveInternet(mContext)) {
												if (!mProgressDialogHandler.isShowing()) {
													mProgressDialogHandler.show();
													getLinkAsyncTask = new LinkManager.GetLinkAsyncTask(mContext);
													getLinkAsyncTask.setEventListener(AlvirixAdView.this);
													getLinkAsyncTask.execute(info.nonIncentBanner.getProduct());			
												}
											} else {
												Utils.showNetworkOfflineAlertDialog(mContext);
											}
										}
									}
								}
							});
							// Posting waits for the next pass of the UI loop, after the layout
							// params set by initSize. The mblnShowView check skips showing if
							// hide() ran first.
							post(new Runnable() {
								@Override
								public void run() {
									if (mblnShowView) {
										notifyAdLoaded();
										show();
									}
								}
							});
						} else {
							// A banner with no bitmap is retried on the online path when there is
							// internet; otherwise the view simply stays hidden.
							if (NetworkUtil.haveInternet(mContext)) {
								loadAd(request.widgetSize, request.animType, false);
							}
						}
					}
				} else {
					// Offline list or full-screen mode opens a dialog of products, shown only if
					// the view has not been hidden meanwhile.
					mListBannerDialog = new ListBannerDialog(
							mContext, new OfferListener());
					mListBannerDialog.setTitle("Gi\u00e1\u00bb\u203ai thi\u00e1\u00bb\u2021u s\u00e1\u00ba\u00a3n ph\u00e1\u00ba\u00a9m hay");
					if (mblnShowView) {
						mListBannerDialog.show();
					}
					isLoading = false;
				}
			}
		}
	}

	private String mUrl;

	private ImageLoader imageLoader;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (autoDispose) {			
			// give up
			loadUrl("about:blank");
		}
	}

	public void resetWidgetId() {
		// Reloads the id from LoadParam, which replaces any value set through setWidgetId.
		this.request.widgetId = loadParam.getAdWidgetId();
	}

	@Override
	public void onDownloadStart(OfferRequest request) {
		Toast.makeText(
				mContext,
				"B\u00e1\u00ba\u00aft \u00c4\u2018\u00e1\u00ba\u00a7u ti\u00e1\u00ba\u00bfn h\u00c3\u00a0nh t\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin c\u00c3\u00a0i \u00c4\u2018\u00e1\u00ba\u00b7t",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProgressUpdate(OfferRequest request, int progress, String fileName) {
		// Download progress is shown in the same progress dialog opened when the banner was
		// tapped.
		mProgressDialogHandler.setProgress(progress);
	}

	@Override
	public void onDownloadError(OfferRequest request, DownloadFileTask.ErrorCode errorCode, String fileName) {
		// A failed download clears the product's progressing flag so it can be retried, and the ad
		// itself stays on screen.
		request.getOffer().setProgressing(false);
		mProgressDialogHandler.forceDismiss();
		Toast.makeText(
				mContext,
				"T\u00e1\u00ba\u00a3i file kh\u00c3\u00b4ng th\u00c3\u00a0nh c\u00c3\u00b4ng, vui l\u00c3\u00b2ng th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i sau",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadComplete(OfferRequest request, String fileName) {
		Toast.makeText(
				getContext(),
				"T\u00e1\u00ba\u00a3i t\u00e1\u00bb\u2021p tin th\u00c3\u00a0nh c\u00c3\u00b4ng",
				Toast.LENGTH_SHORT).show();
		mProgressDialogHandler.forceDismiss();
		// The ad is closed before the install dialog for the downloaded file opens.
		mHandler.sendEmptyMessage(CODE_VIEW_CLOSED);
		request.getOffer().setProgressing(false);
		if (packageHelper == null) {
			packageHelper = new PackageHelper(mContext);
		}
		packageHelper.openInstallApkDialog(DataHelper.getFileDownload(mContext, request.getOffer().getApkName()));
	}	
}
