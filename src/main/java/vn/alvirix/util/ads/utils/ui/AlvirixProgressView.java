/*
 * Builds the same progress panel as AlvirixProgressDialog, but as a CustomLayoutView, with its own
 * close-button images and background. initUI assembles the title row, message and horizontal bar
 * and hands them to setContentView. Only the single-argument constructor calls initUI. The setters
 * dereference the views it creates, so initUI must run before any of them. dismiss notifies the
 * listener, forceDismiss closes without notifying, and isShowing returns false.
 */
package vn.alvirix.util.ads.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.alvirix.util.CustomLayoutView;
import vn.alvirix.util.Utils;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.offers.helpers.DisplayHelper;

public class AlvirixProgressView extends CustomLayoutView implements ProgressPresenterHandler{

    private ImageView btnClose;
    private TextView txvTitle;
    private TextView txvContent;
    private ProgressBar progressBar;
    protected ProgressDialogEventListener eventListener;

    /**
     * Does not call initUI; call it before setTitle, setMessage or the progress setters, which use
     * the views it creates.
     */
    public AlvirixProgressView(Context context, ViewGroup parentView) {
        super(context, parentView);
    }

    public AlvirixProgressView(Context context) {
        super(context);
        initUI();
    }

    public void initUI() {
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        // The panel is as wide as AlvirixAdsHelper.getLowerDimensionSize and as tall as its
        // content.
        RelativeLayout.LayoutParams mainLayoutParam = new RelativeLayout.LayoutParams(AlvirixAdsHelper.getLowerDimensionSize(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayoutParam.setMargins(DisplayHelper.pixelFromDp(20), DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(20), DisplayHelper.pixelFromDp(10));
        mainLayout.setLayoutParams(mainLayoutParam);
        mainLayout.setPadding(DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(5), DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10));
        // Uses the getDialogBackground override below, a rounded shape with a white stroke.
        mainLayout.setBackgroundDrawable(getDialogBackground());
        // nextInt(1000) + 1 gives ids from 1 to 1000; these ids let the BELOW rules refer to
        // siblings.
        mainLayout.setId(Utils.random.nextInt(1000) + 1);

        RelativeLayout titleLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams rltLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rltLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rltLayoutParam.setMargins(0, 0, 0, DisplayHelper.pixelFromDp(5));

        btnClose = createCloseButton(DisplayHelper.getBitmapScale());
        RelativeLayout.LayoutParams btnLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        btnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayout.addView(btnClose, btnLayoutParam);
        // The click goes through the dismiss override, so the listener is notified.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        txvTitle = new TextView(getContext());
        // Stays GONE until setTitle makes it visible.
        txvTitle.setVisibility(View.GONE);
        txvTitle.setTextColor(Color.WHITE);
        txvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        txvTitle.setTypeface(DisplayHelper.getBoldTypeface());
        // Offset by 1001, so the title's id falls between 1001 and 2000.
        txvTitle.setId(Utils.random.nextInt(1000) + 1001);
        RelativeLayout.LayoutParams txvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        txvParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        txvParam.setMargins(0, DisplayHelper.pixelFromDp(0), 0, DisplayHelper.pixelFromDp(0));
        titleLayout.addView(txvTitle, txvParam);
        titleLayout.setId(Utils.random.nextInt(1000) + 1);
        mainLayout.addView(titleLayout, rltLayoutParam);

        txvContent = new TextView(getContext());
        // Stays GONE until setMessage makes it visible.
        txvContent.setVisibility(View.GONE);
        txvContent.setTextColor(0xFFFFFFF0);
        txvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txvContent.setTypeface(DisplayHelper.getBoldTypeface());
        txvContent.setId(Utils.random.nextInt(1000) + 2001);
        rltLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rltLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The content sits under the title row, which is why titleLayout needed an id first.
        rltLayoutParam.addRule(RelativeLayout.BELOW, titleLayout.getId());
        rltLayoutParam.setMargins(0, DisplayHelper.pixelFromDp(10), 0, DisplayHelper.pixelFromDp(0));
        mainLayout.addView(txvContent, rltLayoutParam);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        rltLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rltLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The bar sits under the content view, so it reads txvContent's id set above.
        rltLayoutParam.addRule(RelativeLayout.BELOW, txvContent.getId());
        mainLayout.addView(progressBar, rltLayoutParam);

        // Hands the assembled panel to CustomLayoutView.
        setContentView(mainLayout);
    }

    @Override
    public void setTitle(String title) {
        txvTitle.setText(title);
        txvTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setMessage(String message) {
        txvContent.setText(message);
        txvContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void setIndeterminate(Boolean isIndeterminate) {
        progressBar.setIndeterminate(isIndeterminate);
    }

    @Override
    public void setProgress(int progress) {
        // Leaves indeterminate mode first; at the default max of 100, a value of 75 shows three
        // quarters filled.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
    }

    @Override
    protected ImageView createCloseButton(float scale) {
        Bitmap bitmap;
        bitmap = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/offers/data/resources/btn_close_normal.png", scale);
        if (bitmap == null) {
            bitmap = Utils.getBitmapFromAsset(getContext(), "btn_close_normal.png", scale);
        }

        Bitmap pressedBitmap = Utils.getBitmapFromPackage(getClass(), "/vn/alvirix/util/offers/data/resources/btn_close_pressed.png", scale);
        if (pressedBitmap == null) {
            pressedBitmap = Utils.getBitmapFromAsset(getContext(), "btn_close_pressed.png", scale);
        }


        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match; the not-pressed entry fails
        // while pressed, so a pressed button falls through to the second entry.
        states.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), bitmap));
        states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), pressedBitmap));

        ImageView button = new ImageView(getContext());
        button.setImageDrawable(states);

        return button;
    }


    @Override
    protected Drawable getDialogBackground() {
        GradientDrawable newShape = new GradientDrawable();
        // The radius is 8 raw pixels, while the stroke width below is converted from dp.
        newShape.setCornerRadius(8.0f);
        newShape.setColor(0xff128ed5);
        newShape.setStroke(DisplayHelper.pixelFromDp(2), Color.WHITE);
        return newShape;
    }

    @Override
    public void setDialogEventListener(ProgressDialogEventListener diaDialogEventListener) {
        // Replaces any earlier listener; null stops notifications.
        this.eventListener = diaDialogEventListener;
    }

    @Override
    public void dismiss() {
        // The listener is called after super.dismiss, so the view is already closed when it runs.
        super.dismiss();
        if (eventListener != null)
            eventListener.onDialogClose(this);
    }

    @Override
    public void forceDismiss() {
        // Calls the superclass directly, bypassing the dismiss override, so onDialogClose is not
        // sent.
        super.dismiss();
    }

    @Override
    public boolean isShowing() {
        // Returns a constant false, whether or not dismiss has run.
        return false;
    }
}
