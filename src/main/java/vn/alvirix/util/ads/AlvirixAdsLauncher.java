/*
 * Shows an ad screen before the game starts. onCreate reads its settings from LoadParam and builds
 * a RelativeLayout holding an optional asset background, the ad view and, for the SMALL widget
 * only, an enter-game button, each placed by configured position codes. The ad loads on every
 * onResume. The button, a back press, the ad closing and a load error all call enterGame, which
 * starts the configured activity class by name and finishes this one. A push request is sent only
 * when the PushAds setting equals 1.
 */
package vn.alvirix.util.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.notifications.AlvirixPushAd;

/**
 * Activity start with ads widget for exist game
 * 
 */
public class AlvirixAdsLauncher extends Activity implements AdEventInterface {
	private Button mbtnEnterGame;
	private AlvirixAdView mAdView;
	/**
	 * Button text used when neither button background image can be loaded.
	 */
	protected String mstrEnterGame = "V\u00c3\u00a0o game";

	/**
	 * Position codes from LoadParam. Any other value falls to a default: the ad goes
	 * center-horizontal and top, the button right and bottom.
	 */
	private static final int X_LEFT = 1;
	private static final int X_CENTER = 2;
	private static final int X_RIGHT = 3;

	private static final int Y_TOP = 1;
	private static final int Y_CENTER = 2;
	private static final int Y_BOTTOM = 3;

	protected LoadParam mLoadParam = null;
	protected String mstrActivityClass = "";
	protected String mstrBackground = null;
	protected String mstrButtonBackgroundNormal = null;
	protected String mstrButtonBackgroundPressed = null;

	private int mintAdsXPosition;
	private int mintAdsYPosition;
	private int mintButtonXPosition;
	private int mintButtonYPosition;
	AlvirixAdView.WidgetSize mWidgetSize;
	AlvirixAdView.AnimationType animType;
	int pushMessage;
	int notiTypeInt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoadParam = new LoadParam(this);
		mstrActivityClass = mLoadParam.getAdsClassLauncher();
		mstrBackground = mLoadParam.getAdsLauncherBackground();
		mstrButtonBackgroundNormal = mLoadParam
				.getString("vn.alvirix.util.AdsLauncher.ButtonNormal");
		mstrButtonBackgroundPressed = mLoadParam
				.getString("vn.alvirix.util.AdsLauncher.ButtonPress");
		pushMessage = mLoadParam
				.getInt("vn.alvirix.util.AdsLauncher.PushAds");
		notiTypeInt = mLoadParam.getInt("vn.alvirix.util.AdsLauncher.PushAds.Type");

		// Widget size
		try {
			// Maps the configured ordinal to a WidgetSize. An out-of-range index, negative or too
			// large, falls back to SMALL.
			mWidgetSize = AlvirixAdView.WidgetSize.values()[mLoadParam
					.getInt("vn.alvirix.util.AdsLauncher.WidgetSize")];
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
			mWidgetSize = AlvirixAdView.WidgetSize.SMALL;
		}

		// Ads view animation type
		animType = AlvirixAdView.AnimationType
				.fromString(mLoadParam
						.getString("vn.alvirix.util.AdsLauncher.AnimType"));

		// Layout
		initLayout();

		// PUSH NOTIFICATION
		if (pushMessage == 1) {
			AlvirixPushAd push = new AlvirixPushAd(this);
			push.sendRequest();
		}
	}

	@Override
	protected void onResume() {
		// Loading runs on each resume, so coming back to the screen reloads the ad. mAdView is set
		// by initLayout during onCreate.
		super.onResume();
		// Load quang cao (ket-noi mang)
		mAdView.loadAd(mWidgetSize, animType);
	}

	private void initLayout() {
		// Root view
		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(Color.BLACK);

		// Background
		if (mstrBackground != null && !"".equals(mstrBackground.trim())) {
			// The background name is an asset path. If the asset fails to load, the screen keeps
			// the plain black background.
			Drawable background = this.getDrawableFromFile(mstrBackground);
			if (background != null) {
				ImageView backgroundView = new ImageView(this);
				backgroundView.setImageDrawable(background);
				backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				rootLayout.addView(backgroundView);
			}
		}

		// Ads view

		mintAdsXPosition = mLoadParam
				.getLauncherAdsXPosition();
		mintAdsYPosition = mLoadParam
				.getLauncherAdsYPosition();

		mintButtonXPosition = mLoadParam
				.getLauncherButtonXPosition();
		mintButtonYPosition = mLoadParam
				.getLauncherButtonYPosition();

		// Created after the four position fields are read, because getAdView and
		// getEnterGameButton use them.
		mAdView = getAdView();
		mAdView.setEventListener(this);

		// Vào game
		if (mWidgetSize == AlvirixAdView.WidgetSize.SMALL) {
			// The pressed and normal asset images are combined into one state drawable. A missing
			// file yields null and is skipped.
			mbtnEnterGame = getEnterGameButton(getButtonBackground(
					getDrawableFromFile(mstrButtonBackgroundNormal),
					getDrawableFromFile(mstrButtonBackgroundPressed)));
			rootLayout.addView(mbtnEnterGame);
		}

		// Added after the button, so the ad view draws on top where the two overlap.
		rootLayout.addView(mAdView);

		// The empty listener makes the root clickable, so taps on empty space are consumed with no
		// effect.
		rootLayout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		setContentView(rootLayout);
	}

	private AlvirixAdView getAdView() {
		AlvirixAdView adView = new AlvirixAdView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// For example, X=3 and Y=3 put the ad in the bottom-right corner, while unset codes give
		// top-center.
		switch (mintAdsXPosition) {
		case X_LEFT:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case X_CENTER:
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case X_RIGHT:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		default:
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		}

		switch (mintAdsYPosition) {
		case Y_TOP:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case Y_CENTER:
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case Y_BOTTOM:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		default:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		}

		adView.setLayoutParams(layoutParams);

		return adView;
	}

	/**
	 * Get button "Vao game" Position: default Right(RelativeLayout) | Bottom
	 * 
	 * @param background
	 */
	private Button getEnterGameButton(Drawable background) {
		Button btnEnterGame = new Button(this);
		// With an image, the button shows only the image; the text is used only when there is no
		// image.
		if (background != null)
			btnEnterGame.setBackgroundDrawable(background);
		else
			btnEnterGame.setText(mstrEnterGame);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Each margin is 10 pixels, keeping the button off the screen edges.
		layoutParams.setMargins(10, 10, 10, 10);

		switch (mintButtonXPosition) {
		case X_LEFT:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case X_CENTER:
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case X_RIGHT:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		default:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}

		switch (mintButtonYPosition) {
		case Y_TOP:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case Y_CENTER:
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case Y_BOTTOM:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		default:
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		}

		btnEnterGame.setLayoutParams(layoutParams);
		btnEnterGame.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterGame();
			}
		});

		return btnEnterGame;
	}

	/**
	 * Returns null for a null name or a failed read; the stream is closed in every case.
	 */
	private Drawable getDrawableFromFile(String file) {
		InputStream ims = null;
		Drawable drawable = null;
		if (file != null) {
			try {
				ims = getAssets().open(file);
				drawable = Drawable.createFromStream(ims, null);
			} catch (IOException ex) {

			} finally {
				if (ims != null) {
					try {
						ims.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		return drawable;
	}

	private StateListDrawable getButtonBackground(Drawable normalState,
			Drawable pressedState) {
		// Returning null here makes the button fall back to text.
		if (normalState == null && pressedState == null)
			return null;
		StateListDrawable states = new StateListDrawable();
		// The pressed state goes in first because the drawable uses the first matching state, and
		// the empty default state matches every state.
		if (pressedState != null)
			states.addState(new int[] { android.R.attr.state_pressed },
					pressedState);

		if (normalState != null)
			states.addState(new int[] {}, normalState);

		return states;
	}

	/**
	 * The activity class comes from configuration. If it is not found, the error is logged and
	 * this screen still finishes.
	 */
	public void enterGame() {
		try {
			Intent i = new Intent(AlvirixAdsLauncher.this,
					Class.forName(mstrActivityClass));
			startActivity(i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		AlvirixAdsLauncher.this.finish();
	}

	@Override
	public void onBackPressed() {
		// Back leads on to the game rather than only closing this screen.
		enterGame();
		super.onBackPressed();
	}

	// ==== Implements AdEventInterface ====
	@Override
	public void onAdViewLoaded() {

	}

	@Override
	public void onAdViewClose() {
		// Closing the ad moves on to the game.
		enterGame();
	}

	@Override
	public void onLoadAdError(ErrorCode code) {
		// A load error also moves on, so the user is never held on an empty ad screen.
		enterGame();
	}
	// ==== END Implements AdEventInterface ====
}
