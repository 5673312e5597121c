/*
 * Full-screen translucent dialog that cannot be canceled and holds an ad view. The ad loads each
 * time the dialog is shown, and the dialog closes itself when the ad closes or fails to load.
 */
package vn.alvirix.util.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

public class AlvirixAdPopUp extends Dialog implements AdEventInterface {
	
	private Context mContext;

	private AlvirixAdView mAdView;
	
	public AlvirixAdPopUp(Context context) {
		super(context,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		// A ColorDrawable with color 0 is fully transparent.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mAdView = new AlvirixAdView(mContext);
		mAdView.setEventListener(this);
		setContentView(mAdView);
	}

	@Override
	public void show() {
		super.show();
		mAdView.loadAd();
	}
	
	@Override
	public void onAdViewLoaded() {
		
	}

	@Override
	public void onAdViewClose() {
		this.dismiss();
	}

	@Override
	public void onLoadAdError(ErrorCode errorCode) {
		this.dismiss();
	}
	
}
