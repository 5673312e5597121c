/*
 * Reports a banner web page's outcome to its ad view. A page that finishes with no error since it
 * started calls onLoadSuccess. A load error posts an unsuccess message carrying a network error to
 * the view's handler. Any tapped link opens in an outside activity and posts a click message. The
 * error flag is reset at each page start and read at that page's finish, so a load's error
 * callback must come before its finish to hold back the success.
 */
package vn.alvirix.util.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web banner's link to its view: a finished page shows the ad, a load error reports it, a
 * tapped link opens outside.
 */
public class AlvirixAdWebViewClient extends WebViewClient {

	private AlvirixAdView mAdView;

	private WebView mWebView;

	private boolean mError;

	public AlvirixAdWebViewClient(AlvirixAdView adView, WebView webView) {
		mAdView = adView;
		mWebView = webView;
	}

	public void setError(boolean error) {
		mError = error;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mError = false;
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// A finished about:blank page never counts as a loaded ad.
		if (!mError && !"about:blank".equals(url)) {
			mAdView.onLoadSuccess();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mError = true;
		Message msg = mAdView.mHandler.obtainMessage(AlvirixAdView.CODE_UNSUCCESS,
				AdEventInterface.ErrorCode.NETWORK_ERROR);
		mAdView.mHandler.sendMessage(msg);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mWebView.getContext().startActivity(intent);
		mAdView.mHandler.sendEmptyMessage(AlvirixAdView.CODE_VIEW_CLICKED);
		// Returning true keeps the web view on the banner, so the link is never loaded inside it.
		return true;
	}
}
