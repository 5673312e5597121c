/*
 * Shows a full-size modal overlay inside a caller-supplied parent ViewGroup, so any Context can
 * host it. The parent comes from the two-argument constructor or setParentView and must be set
 * before show or showToast; dismiss skips detaching when it is null. Content goes into an inner
 * layout centered in the overlay, and subclasses get helpers for a rounded, stroked background and
 * a close button whose image changes while pressed. One key listener on the overlay, the inner
 * layout and every added view sends Back to onBackPressed, which finishes the overlay by default.
 * A layout listener takes focus back when the visible frame returns to full height.
 */
package vn.alvirix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import vn.alvirix.util.offers.helpers.DisplayHelper;

public class CustomLayoutView extends RelativeLayout {
	
    private Context mContext;
    private ViewGroup parentView;
    
    /**
     * Fires when the gap between root height and visible frame drops back to exactly 0 after being
     * larger. With gaps 0, 450, 0 the field goes from -100 to 0 to 450, then the last call (0 <
     * 450) requests focus and resets the field to -100 so a repeated 0 is ignored. This keeps a
     * view here focused, which key events need.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        int lastdriff = -100;

        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            Rect r = new Rect();
            mMainView.getWindowVisibleDisplayFrame(r);
            int screenHeight = mMainView.getRootView().getHeight();
            int heightDiff = screenHeight - (r.bottom - r.top);
            if (heightDiff < lastdriff && heightDiff == 0) {
                requestFocus();
                lastdriff = -100;
            } else {
                lastdriff = heightDiff;
            }
        }
    };

    private OnKeyListener mOnKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Consumes only the down event of Back; the up event and all other keys return false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        onBackPressed();
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Parent of all content; it is null after finish, so content, lookup and show calls need an
     * unfinished instance.
     */
    protected RelativeLayout mMainView;
    private Toast mToast;
    
    public CustomLayoutView(Context context) {
        super(context);
        this.mContext = context;
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainView = new RelativeLayout(getContext());
        setOnKeyListener(mOnKeyListener);
        mMainView.setOnKeyListener(mOnKeyListener);
        // Wrap-content params centered in the overlay keep added content in the middle of the
        // full-size layer.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mMainView, layoutParams);

        // Stays hidden until show.
        setVisibility(View.GONE);
    }

    public void onBackPressed() {
        finish();
    }
	
    public CustomLayoutView(Context context, ViewGroup parentView) {
        // Reuses the one-argument setup, then stores the parent that show attaches to.
        this(context);
        this.parentView = parentView;
    }

    public void setParentView(ViewGroup parentView) {
    	// Can replace the parent only with effect before the next show attaches the overlay.
    	this.parentView = parentView;
    }

    public void setContentView(int id) {
        // Inflated with no parent, so the file's root params are dropped and centered wrap-content
        // params are used instead.
        View v = View.inflate(mContext, id, null);
        RelativeLayout.LayoutParams mLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        v.setLayoutParams(mLayoutParam);
        setContentView(v);
    }

    public void setContentView(View v) {
        // Adds rather than replaces content; each view also gets the key listener so Back works
        // while it holds focus.
        v.setOnKeyListener(mOnKeyListener);
        mMainView.addView(v);
    }

    public void addCustomView(View view) {
        view.setOnKeyListener(mOnKeyListener);
        mMainView.addView(view);
    }

    public View findView(int id) {
        return mMainView.findViewById(id);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // The parent check stops repeated show calls from adding the overlay or the layout
        // listener twice; later calls only raise and refocus it.
        if (this.getParent() == null) {
            mMainView.setFocusableInTouchMode(true);
            // Consuming every touch that reaches the overlay keeps it from views underneath in the
            // parent.
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // parentView must be non-null at this point.
            parentView.addView(this);
            getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        bringToFront();
        mMainView.requestFocus();
    }

	@SuppressWarnings("deprecation")
	public void dismiss() {
		// removeOnGlobalLayoutListener exists only from API level 16; older versions offer only
		// the deprecated name.
		if (Build.VERSION.SDK_INT < 16){
			getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
		} else {
			getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);	
		}
        // A null parent is tolerated here, unlike in show.
        if(parentView!=null){
        	parentView.removeView(this);
        }
        setVisibility(View.GONE);
    }

    public void finish() {
        // Terminal cleanup: clearing mMainView makes isFinished return true.
        dismiss();
        mGlobalLayoutListener = null;
        if (mMainView != null) {
            mMainView.removeAllViews();
            mMainView = null;
        }
    }

    public boolean isFinished() {
        return mMainView == null;
    }

    public void showToast(final String message) {
        // A null message shows nothing.
        if (message == null) {
            return;
        }
        // Posting through the parent runs the toast on that view's UI thread, which has a looper.
        parentView.post(new Runnable() {

            @Override
            public void run() {
                // One Toast is kept and its text updated, so a new message replaces the one on
                // screen instead of queuing another.
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(message);
                }
                mToast.show();
            }
        });
    }
    
    /**
	 * Generate default dialog background
	 */
	protected Drawable getDialogBackground() {
		// Builds a new drawable on each call: corner radius 8 in pixels, a fixed fill color, and a
		// stroke whose width comes from DisplayHelper.pixelFromDp(2).
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(8);
		shape.setColor(0xff128ed5);
		shape.setStroke(DisplayHelper.pixelFromDp(2), 0xffffffff);
		return shape;
	}
	
	/**
	 * Each state image is first loaded as a resource packaged next to the class. When that gives
	 * null, the app asset of the same file name is used. The density argument goes to both
	 * loaders.
	 */
	protected ImageView createCloseButton(float density) {
		// Create close button
		Bitmap closeButton = Utils.getBitmapFromPackage(this.getClass(),
				"/vn/alvirix/util/offers/data/resources/btn_close_normal.png",
				density);
		if (closeButton == null) {
			closeButton = Utils.getBitmapFromAsset(getContext(),
					"btn_close_normal.png", density);
		}

		Bitmap closeButtonPressed = Utils
				.getBitmapFromPackage(
						this.getClass(),
						"/vn/alvirix/util/offers/data/resources/btn_close_pressed.png",
						density);
		if (closeButtonPressed == null) {
			closeButtonPressed = Utils.getBitmapFromAsset(getContext(),
					"btn_close_pressed.png", density);
		}

		StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first entry whose states match. Because the first entry
		// requires not-pressed, the pressed entry below is still reachable.
		states.addState(new int[] { -android.R.attr.state_pressed },
				new BitmapDrawable(getContext().getResources(), closeButton));
		states.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(getContext().getResources(),
						closeButtonPressed));

		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(states);
		return iv;
	}
    
}
