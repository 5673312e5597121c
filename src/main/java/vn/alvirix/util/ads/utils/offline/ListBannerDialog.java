/*
 * A dialog that holds a banner list under a title and a close button, and becomes visible only
 * once that list has loaded. The constructor builds the layout, registers the dialog as the list's
 * listener and starts the load. show() only records the request until onLoadSuccess arrives, and
 * whichever of the two comes second actually displays the dialog. A failed load is reported to the
 * OfferEventListener through onNoOfferLoaded and leaves the dialog hidden. Every dismissal,
 * including the close button, reports onOfferViewClosed first.
 */
package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.alvirix.util.Utils;
import vn.alvirix.util.offers.OfferManager;
import vn.alvirix.util.offers.dialogs.TemplateDialog;
import vn.alvirix.util.offers.helpers.DisplayHelper;

public class ListBannerDialog extends TemplateDialog implements
		ListBannerView.ListBannerEventListener {
	/**
	 * May be null; each callback on it is guarded.
	 */
	OfferManager.OfferEventListener listener;
	private ListBannerView listBannerView;
	private TextView txvTitle;
	private ImageView btnClose;
	/**
	 * isShow records that show() was requested; isLoadComplete is set only by onLoadSuccess.
	 */
	private boolean isLoadComplete, isShow;

	public ListBannerDialog(Context context,
			OfferManager.OfferEventListener listener) {
		super(context);
		this.listener = listener;
		initUI();
		// initUI must run first because it creates listBannerView. The listener is set before
		// updateData so that even a result delivered during updateData reaches this dialog.
		listBannerView.setEventListener(this);
		listBannerView.updateData();
	}

	public void initUI() {
		RelativeLayout mainLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		mainParams.setMargins(DisplayHelper.pixelFromDp(10),
				DisplayHelper.pixelFromDp(10), DisplayHelper.pixelFromDp(10),
				DisplayHelper.pixelFromDp(10));
		mainLayout.setLayoutParams(mainParams);
		mainLayout.setPadding(DisplayHelper.pixelFromDp(5),
				DisplayHelper.pixelFromDp(5), DisplayHelper.pixelFromDp(5),
				DisplayHelper.pixelFromDp(5));
		mainLayout.setBackgroundDrawable(getDialogBackground());

		btnClose = createCloseButton(DisplayHelper.getBitmapScale());
		RelativeLayout.LayoutParams btnCloseParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnCloseParams.setMargins(DisplayHelper.pixelFromDp(5),
				DisplayHelper.pixelFromDp(5), DisplayHelper.pixelFromDp(5),
				DisplayHelper.pixelFromDp(5));
		mainLayout.addView(btnClose, btnCloseParams);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		txvTitle = new TextView(getContext());
		txvTitle.setText("T\u00e1\u00ba\u00a3i game v\u00c3\u00a0 nh\u00e1\u00ba\u00adn COIN mi\u00e1\u00bb\u2026n ph\u00c3\u00ad");
		txvTitle.setTextColor(Color.WHITE);
		txvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txvTitle.setTypeface(DisplayHelper.getBoldTypeface());

		// Gives the title an id from 1 to 1000000 so the list's BELOW rule can anchor to it. The
		// +1 avoids 0, which RelativeLayout treats as no anchor.
		txvTitle.setId(Utils.random.nextInt(1000000) + 1);
		RelativeLayout.LayoutParams txvTitleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		txvTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		txvTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		txvTitleParams.setMargins(0, DisplayHelper.pixelFromDp(20), 0,
				DisplayHelper.pixelFromDp(0));
		mainLayout.addView(txvTitle, txvTitleParams);

		listBannerView = new ListBannerView(getContext(), this);
		RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// With FILL_PARENT height, BELOW the title and ALIGN_PARENT_BOTTOM together, the list
		// fills the space from under the title to the bottom margin.
		listViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		listViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		listViewParams.addRule(RelativeLayout.BELOW, txvTitle.getId());
		listViewParams.setMargins(DisplayHelper.pixelFromDp(5), 0,
				DisplayHelper.pixelFromDp(5), DisplayHelper.pixelFromDp(10));
		mainLayout.addView(listBannerView, listViewParams);

		setContentView(mainLayout);
	}

	public void setTitle(String title) {
		// A null title gives an empty title text.
		if (title != null) {
			txvTitle.setText(title);
		} else {
			txvTitle.setText("");
		}
	}

	// Only actually shown once the banner list has finished loading
	@Override
	public void show() {
		isShow = true;
		// Before loading finishes, this only leaves isShow set for onLoadSuccess to act on.
		if (isLoadComplete == true)
			super.show();
	}

	@Override
	public void dismiss() {
		// The listener is told before the dialog closes, whether the close came from the close
		// button or elsewhere.
		if (listener != null) {
			listener.onOfferViewClosed();
		}
		super.dismiss();
	}

	@Override
	public void onLoadSuccess() {
		isLoadComplete = true;
		// Shows now only if show() was already called; otherwise a later show() displays the
		// dialog directly.
		if (isShow) {
			show();
		}
	}

	@Override
	public void onLoadFailure() {
		// The dialog stays hidden here, since isLoadComplete remains false and any show() call
		// only sets isShow.
		if (listener != null) {
			listener.onNoOfferLoaded();
		}
	}

}
