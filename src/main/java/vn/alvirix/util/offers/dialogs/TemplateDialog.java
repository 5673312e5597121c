/*
 * Base dialog that fills the screen with a translucent theme and a semi-transparent dark backdrop,
 * and places a subclass's content inside that backdrop. The constructor prepares the ad and
 * display helpers, starts loading typefaces in the background and installs the backdrop layout
 * before any subclass constructor body runs, so subclasses can call setContentView right away. It
 * also builds pressed and unpressed close and action buttons from bundled images and a rounded
 * blue panel background. Closes are reported to an optional DialogEventListener.
 */
package vn.alvirix.util.offers.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;
import vn.alvirix.util.offers.helpers.DisplayHelper;

public class TemplateDialog extends Dialog {
	/**
	 * An alpha of 0x99 (153 of 255) dims whatever lies beneath the full-screen dialog.
	 */
	private final static int TRANSPARENT_COLOR = 0x99000000;
	private RelativeLayout rootLayout;
	private View fatherView;
	protected int screenWidth;
	protected DialogEventListener eventListener;
	public TemplateDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// the dialogs size themselves from the screen, which an ad view may not have read yet
		AlvirixAdsHelper.prepare(context);
		DisplayHelper.init();
		// The typeface load runs asynchronously, and the constructor returns without waiting for
		// it.
		initResource(context);
		initBackgroud();			
	}
	
	public interface DialogEventListener {
		void onDialogClose(TemplateDialog templateDialog);
		void onUserCloseDialog(TemplateDialog templateDialog);
	}
	
	public void setFatherView(View fatherView) {
	}
	
	@Override
	public void setContentView(View view) {
		// Subclass content replaces any earlier child of rootLayout, not the window content, so
		// the dimmed backdrop stays behind it.
		rootLayout.removeAllViews();
		rootLayout.addView(view);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		rootLayout.removeAllViews();
		rootLayout.addView(view, params);
	}

	private void initBackgroud() {
		rootLayout = new RelativeLayout(getContext());
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(param);
		rootLayout.setBackgroundColor(TRANSPARENT_COLOR);
		// This is the only place the real window content is set; from here on, the overridden
		// setContentView methods place views inside rootLayout.
		super.setContentView(rootLayout);
	}
	
	public void setEventListener(DialogEventListener listener) {
		this.eventListener = listener;
	}
	
	@Override
	public void dismiss() {
		// The event listener is told after the window closes; forceDismiss skips both this and any
		// subclass override.
		super.dismiss();
		if(eventListener != null) eventListener.onDialogClose(this);
	}
	
	public void forceDismiss() {
		super.dismiss();
	}
	
	@Override
	public void onBackPressed() {
		// Routed through dismiss so that subclass overrides and the event listener also run on a
		// back press.
		dismiss();
	}
	
	protected ImageView createCloseButton() {
		return createCloseButton(DisplayHelper.getBitmapScale());	
	}
	
	protected ImageView createCloseButton(float scale) {
		Bitmap b, bPressed;
		// Each bitmap is looked up on the class path first, and is read from the app's assets only
		// when that returns null.
		b = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/offers/data/resources/btn_close_normal.png", scale);
		if(b == null) b = Utils.getBitmapFromAsset(getContext(), "btn_close_normal.png", scale);
		bPressed = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/offers/data/resources/btn_close_pressed.png", scale);
		if(bPressed == null) bPressed = Utils.getBitmapFromAsset(getContext(), "btn_close_pressed.png", scale);
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first entry that matches: the normal image when state_pressed
		// is absent, the pressed image otherwise.
		states.addState(new int[] {-android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), b));
		states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), bPressed));
		ImageView view = new ImageView(getContext());
		view.setImageDrawable(states);
		return view;
	}
	
	protected Button createActionButton() {
		return createActionButton(DisplayHelper.getBitmapScale());		
	}
	
	protected Button createActionButton(float scale) {
		Bitmap b, bPressed;
		b = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/offers/data/resources/btn_action_normal.png", scale);
		if(b == null) b = Utils.getBitmapFromAsset(getContext(), "btn_action_normal.png", scale);
		bPressed = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/offers/data/resources/btn_action_pressed.png", scale);
		if(bPressed == null) bPressed = Utils.getBitmapFromAsset(getContext(), "btn_action_pressed.png", scale);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {-android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), b));
		states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), bPressed));
		Button btn = new Button(getContext());
		btn.setBackgroundDrawable(states);
		return btn;
	}
	
	protected Drawable getDialogBackground() {
		GradientDrawable shape = new GradientDrawable();
		// The corner radius is 8 raw pixels, while the 2 dp white border is converted to pixels.
		shape.setCornerRadius(8);
		shape.setColor(0xFF128ED5);
		shape.setStroke(DisplayHelper.pixelFromDp(2), 0xFFFFFFFF);
		return shape;
	}
	
	/**
	 * Static, so it keeps no reference to the dialog. It takes the Context as its execute argument
	 * and passes the stored class on to DisplayHelper.initTypeface.
	 */
	private static class LoadTypeFaceTask extends MyAsyncTask<Context, Void, Boolean> {
		Class clazz;
		public LoadTypeFaceTask(Class clazz) {
			this.clazz = clazz;
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			DisplayHelper.initTypeface(clazz, params[0]);
			return true;
		}
	}
	
	public final void initResource(Context context) {
		// getClass() yields the runtime subclass, such as OffersDialog, not TemplateDialog.
		new LoadTypeFaceTask(getClass()).execute(context);
	}
}
