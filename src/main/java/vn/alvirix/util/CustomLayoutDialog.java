/*
 * Shows a full-screen, modal overlay inside an Activity's own window instead of a separate dialog
 * window. Content goes into an inner layout. show attaches the overlay to the window's decor view
 * root, and dismiss detaches it so it can be shown again; finish also clears the inner layout and
 * cannot be undone. One key listener, set on the overlay, the inner layout and each added view,
 * sends the Back press to onBackPressed. A layout listener takes focus back once the visible
 * window area returns to full height.
 */
package vn.alvirix.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class CustomLayoutDialog extends RelativeLayout {

    private Activity mContext;

    /**
     * Tracks the gap between the root view's height and the visible window frame, and fires only
     * when that gap falls back to exactly 0. With gaps 0, 600, 0 the field goes from -100 to 0 to
     * 600, and the third call (0 < 600) requests focus and resets the field to -100, so a further
     * 0 does not fire again. Focus matters because the key listener only sees keys while a view
     * here holds focus.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        int lastdriff = -100;

        @Override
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
            // Only the down event of Back is consumed; its up event and every other key return
            // false and get normal handling.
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
     * Holds all content and is null after finish, so content, lookup and show calls need an
     * instance that has not been finished.
     */
    protected RelativeLayout mMainView;
    private Toast mToast;

    public CustomLayoutDialog(Activity context) {
        super(context);
        this.mContext = context;
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainView = new RelativeLayout(getContext());
        setOnKeyListener(mOnKeyListener);
        mMainView.setOnKeyListener(mOnKeyListener);
        // Added with RelativeLayout's default wrap-content params, while the overlay itself fills
        // its parent.
        addView(mMainView);

        // Hidden until show is called.
        setVisibility(View.GONE);
    }

    public void onBackPressed() {
        finish();
    }

    public void setContentView(int id) {
        // Inflating with no parent drops the layout file's own root params, so centered
        // wrap-content params are set in their place.
        View v = View.inflate(mContext, id, null);
        RelativeLayout.LayoutParams mLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        v.setLayoutParams(mLayoutParam);
        setContentView(v);
    }

    /**
     * Adds rather than replaces, so calling it twice leaves both views in the inner layout.
     */
    public void setContentView(View v) {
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
        // The parent check keeps repeated show calls from attaching the overlay or registering the
        // layout listener twice; later calls only raise and refocus it.
        if (this.getParent() == null) {
            mMainView.setFocusableInTouchMode(true);
            // Consuming every touch that reaches the overlay keeps it from the Activity views
            // beneath, which makes the overlay modal.
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            ((ViewGroup) mContext.getWindow().getDecorView().getRootView()).addView(this);
            getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        bringToFront();
        mMainView.requestFocus();
    }

    public Activity getActivity() {
        return mContext;
    }

    public void dismiss() {
        // Undoes show's attachment. A later show reattaches the overlay because getParent is null
        // again.
        getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        ((ViewGroup) mContext.getWindow().getDecorView().getRootView()).removeView(this);
        setVisibility(View.GONE);
    }

    public void finish() {
        // Cleanup is terminal: once mMainView is cleared, isFinished reports true.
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
        if (message == null) {
            return;
        }
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // One Toast is kept and given new text, so a new message replaces the shown one
                // instead of queuing another toast. It is made on the UI thread, which has a looper.
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(message);
                }
                mToast.show();
            }
        });
    }

}
