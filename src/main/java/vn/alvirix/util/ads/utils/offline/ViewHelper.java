package vn.alvirix.util.ads.utils.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import vn.alvirix.util.Utils;

public class ViewHelper {

    /**
     * Each image is looked up as a bundled class resource first, then as an asset. For assets, the
     * name is appended directly to "alvirix/buttons", so it must carry its own separator.
     */
    public static Drawable createButton(Context mContext, Class classs, float scale, String btnName, String btnPrsName) {
        Bitmap b =  Utils.getBitmapFromPackage(classs, "/vn/alvirix/util/ads/utils/offline/resources/"
                + btnName, scale);
        if (b == null) {
            b = Utils.getBitmapFromAsset(mContext, "alvirix/buttons" + btnName, scale);
        }
        Bitmap bPressed =  Utils.getBitmapFromPackage(classs, "/vn/alvirix/util/ads/utils/offline/resources/"
                + btnPrsName, scale);
        if (bPressed == null) {
            bPressed = Utils.getBitmapFromAsset(mContext, "alvirix/buttons" + btnPrsName, scale);
        }
        StateListDrawable states = new StateListDrawable();
        // The two states are mutually exclusive, so the order they are added in does not change
        // which one matches.
        states.addState(new int[]{-android.R.attr.state_pressed},
                new BitmapDrawable(mContext.getResources(), b));
        states.addState(new int[]{android.R.attr.state_pressed },
                new BitmapDrawable(mContext.getResources(), bPressed));
        return states;
    }

}
