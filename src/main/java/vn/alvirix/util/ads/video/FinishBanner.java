/*
 * RelativeLayout that shows the bundled asset background.jpg through one ImageView, added at
 * construction with MATCH_PARENT in both directions so it fills the banner.
 */
package vn.alvirix.util.ads.video;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import vn.alvirix.util.Utils;

public class FinishBanner extends RelativeLayout {

    ImageView backgroundView;

    public FinishBanner(Context context) {
        super(context);

        backgroundView =  new ImageView(context);
        backgroundView.setImageBitmap(Utils.getBitmapFromAsset(context, "background.jpg", 1f));

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(layoutParams);
        addView(backgroundView);
    }
}
