/*
 * Plays the current video ad full-screen in landscape and turns the player's callbacks into
 * tracking events on the ad. onCreate builds the layout, takes the ad from VideoAdManager and
 * hands its supported media file to AlvirixVideoPlayerView. The player then reports progress,
 * pauses, clicks, skips and the end through the VideoEventListener methods, which share the played
 * flag and currentProgress. Each exit shown here goes through the overridden finish, which reports
 * the ad as shown and notifies the app listener.
 */
package vn.alvirix.util.ads.video.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import vn.alvirix.util.ads.video.AlvirixVideoAd;
import vn.alvirix.util.ads.video.AlvirixVideoAdListener;
import vn.alvirix.util.ads.video.FinishBanner;
import vn.alvirix.util.ads.video.VideoAdManager;
import vn.alvirix.util.ads.video.data.MediaFile;
import vn.alvirix.util.ads.video.data.TrackingEvent;
import vn.alvirix.util.ads.video.data.ads.VideoAd;

public class VideoActivity extends Activity implements VideoEventListener {

	private VideoAd ad;

	/**
	 * Set only once START has been tracked; finish uses it to decide whether the ad counts as
	 * shown.
	 */
	private boolean played;

	private AlvirixVideoAdListener videoAdListener;

	AlvirixVideoPlayerView videoView;

	FinishBanner finishBanner;

	private MediaFile supportedMedia;

	RelativeLayout rootLayout;

	/**
	 * Last progress the player reported, as a fraction where 0.25 is a quarter; quartile tracking
	 * compares new values against it.
	 */
	private float currentProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(params);
		rootLayout.setBackgroundColor(Color.BLACK);

		videoView = new AlvirixVideoPlayerView(this);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(videoView, params2);

		setContentView(rootLayout);

		finishBanner = new FinishBanner(this);

		ad = VideoAdManager.getInstance().getCurrentAd();

		videoView.setOnPreparedListener(onPreparedListener);
		videoView.setVideoEventListener(this);

		played = false;

		videoAdListener = AlvirixVideoAd.getInstance().getVideoAdListener();

		// Without a playable media file the ad is marked as failed and the activity closes at
		// once; finish still calls onAdFinished because the listener was read above.
		supportedMedia = VideoAdManager.getInstance().getSupportedMedia(ad);
		if (supportedMedia != null) {
			videoView.setVideo(supportedMedia);
		} else {
			ad.onError();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.onResume();
	}

	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Only a fresh start opens the video, so a repeat prepare after playback has moved on
			// does not count a second impression.
			if (currentProgress == 0) {
				openVideo();
			}
		}
	};

	private void openVideo() {
		// Broadcasts a pause command to music playback so it does not play over the ad.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		sendBroadcast(i);

		ad.onImpress();
		currentProgress = 0;
		videoView.start();

		// Callback
		if (videoAdListener != null) {
			videoAdListener.onAdStarted();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the player reports the video finished.
		if (videoView.isFinished()) {
			finish();
		}
	}

	/**
	 * Each marker fires when one update crosses it: going from 0.2 to 0.55 sends FIRST_QUARTILE
	 * and MID_POINT together, and a later 0.6 sends neither.
	 */
	@Override
	public void updateVideoProgress(float percent) {
		// Tracking
		if (currentProgress < 0.25 && percent >= 0.25) {
			ad.trackEvent(TrackingEvent.Event.FIRST_QUARTILE);
		}
		if (currentProgress < 0.5 && percent >= 0.5) {
			ad.trackEvent(TrackingEvent.Event.MID_POINT);
		}
		if (currentProgress < 0.75 && percent >= 0.75) {
			ad.trackEvent(TrackingEvent.Event.THIRD_QUARTILE);
		}
		currentProgress = percent;
	}

	@Override
	public void onVideoStart() {
		ad.trackEvent(TrackingEvent.Event.CREATIVE_VIEW);
		ad.trackEvent(TrackingEvent.Event.START);
		played = true;
	}

	@Override
	public void onVideoPause() {
		ad.trackEvent(TrackingEvent.Event.PAUSE);
	}

	@Override
	public void onVideoResume() {
		// Resume is tracked only after some progress has been reported.
		if (currentProgress > 0) {
			ad.trackEvent(TrackingEvent.Event.RESUME);
		}
	}

	@Override
	public void onVideoFinish() {
		ad.trackEvent(TrackingEvent.Event.COMPLETE);
		finish();
	}

	@Override
	public void onVideoClosed() {
		// Do nothing
	}

	@Override
	public void onVideoSoundStateChange(boolean soundOn) {
		// Do nothing
	}

	@Override
	public void onVideoClicked() {
		// The click-through opens in whatever app handles the URL when one is set; the ad's click
		// is recorded either way.
		String url = supportedMedia.getLinear().getVideoClicks().getClickThroughUrl();
		if (url != null && !url.equals("")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}

		ad.onVideoClicked();
	}

	@Override
	public void onSkipped() {
		ad.trackEvent(TrackingEvent.Event.SKIP);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every exit, including the error path in onCreate; the ad counts as shown only if
		// playback actually started.
		if (played) {
			VideoAdManager.getInstance().adShown();
		}
		if (videoAdListener != null) {
			videoAdListener.onAdFinished();
		}
	}
}
