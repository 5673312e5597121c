/*
 * Client entry point for video ads, kept as one lazily created instance. prepare stores the
 * Activity, loads an ad through VideoAdManager on a MyAsyncTask and reports success or failure to
 * the registered listener. showAd then launches VideoActivity from that stored Activity. The
 * loaded ad lives in VideoAdManager, so isAdAvailable reflects that shared state.
 */
package vn.alvirix.util.ads.video;

import android.app.Activity;
import android.content.Intent;

import vn.alvirix.util.ads.video.player.VideoActivity;
import vn.alvirix.util.offers.data.apkloader.MyAsyncTask;

public class AlvirixVideoAd {

    private AlvirixVideoAdListener videoAdListener;
    private Activity activity;

    /**
     * Created on the first getInstance call and then shared, so listener and Activity set by one
     * caller are seen by all.
     */
    private static AlvirixVideoAd alvirixVideoAd;
    public static AlvirixVideoAd getInstance() {
        if(alvirixVideoAd == null) {
            alvirixVideoAd = new AlvirixVideoAd();
        }
        return alvirixVideoAd;
    }

    public void setVideoAdListener(AlvirixVideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    public AlvirixVideoAdListener getVideoAdListener() {
        return  videoAdListener;
    }

    /**
     * The Activity kept here is what showAd builds its Intent from, so prepare must run before
     * showAd.
     */
    public void prepare(Activity activity) {
        this.activity = activity;
        new PrepareTask().execute(activity);
    }

    public void showAd(AlvirixShowVideoAdRequest request) {
        // With no ad loaded this does nothing and no listener callback fires.
        if(isAdAvailable()) {
            // open activity to show video
            final Intent i = new Intent(activity, VideoActivity.class);
            // resolveActivityInfo returns null when no installed component matches VideoActivity;
            // in that case the player is not started and the error is passed to the current ad.
            if (i.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                activity.startActivity(i);
            } else {
                // player activity is not available
                VideoAdManager.getInstance().onError();
            }
        }
    }


    public boolean isAdAvailable() {
        return VideoAdManager.getInstance().isAdAvailable();
    }

    private class PrepareTask extends MyAsyncTask<Activity, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Activity ... params) {
            // Runs VideoAdManager.prepareAd, which performs the network fetch, inside the task
            // rather than on the caller.
            return VideoAdManager.getInstance().prepareAd(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With no listener registered the outcome is dropped; the loaded ad still stays in
            // VideoAdManager.
            if(videoAdListener != null) {
                if(result) {
                    videoAdListener.onAdAvailable();
                } else {
                    videoAdListener.onPrepareError();
                }
            }
        }
    }
}
