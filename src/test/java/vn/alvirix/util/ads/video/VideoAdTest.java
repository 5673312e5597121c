/*
 * Robolectric tests for the video ad flow: preparing an ad from a VAST reply, picking playable
 * media, parsing skip offsets, and playing the ad in VideoActivity while trackers are pinged.
 * Setup registers one listener on the AlvirixVideoAd singleton that appends each callback to
 * calls, so prepare can wait for the first callback and tests can assert the order. Playback is
 * driven by hand: show builds VideoActivity from the intent the singleton starts, and tests call
 * the VideoView's prepared and completion listeners and seek it, drawing a frame after each seek.
 * Tracker pings are checked by polling the test server for /track/ paths.
 */
package vn.alvirix.util.ads.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.ads.video.data.TrackingEvent;
import vn.alvirix.util.ads.video.data.creative.Linear;
import vn.alvirix.util.ads.video.player.AlvirixVideoPlayerView;
import vn.alvirix.util.ads.video.player.VideoActivity;

public class VideoAdTest extends SdkTestCase {

	static final String GET_ADV = "/video/get-adv";
	/**
	 * Every tracker URL built by inline starts with this base, so a ping reaches the server as
	 * /track/ followed by the prefix and event name.
	 */
	static final String T = "http://video-ads.example/track/";

	private Activity activity;
	private final List<String> calls = new ArrayList<String>();

	/** An InLine ad of 20 s whose trackers report to /track/&lt;prefix&gt;&lt;event&gt;. */
	static String inline(String prefix, String mediaType, int skipMillis) {
		// One Tracking element per event, each with its own URL, so a test can tell which events
		// fired; the prefix keeps a wrapper's trackers apart from its child's.
		StringBuilder tracking = new StringBuilder();
		for (String event : new String[] { "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
				"complete", "pause", "resume", "skip" }) {
			tracking.append("<Tracking event=\"" + event + "\"><![CDATA[" + T + prefix + event + "]]></Tracking>");
		}
		// The ad lists a webm file first and a file of mediaType second, has a 50% skip offset of
		// its 20 s duration, and puts skipMillis in a Skip element outside InLine; with mediaType
		// video/webm, prepare reports an error.
		return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>net</AdSystem><AdTitle>Dragon</AdTitle>"
				+ "<Impression><![CDATA[" + T + prefix + "impression]]></Impression><Error>" + T + prefix + "error</Error>"
				+ "<Creatives><Creative><Linear skipoffset=\"50%\"><Duration>00:00:20</Duration><TrackingEvents>" + tracking
				+ "</TrackingEvents><VideoClicks><ClickThrough>http://cpa.offers.example/dragon</ClickThrough>"
				+ "<ClickTracking>" + T + prefix + "click</ClickTracking></VideoClicks><MediaFiles>"
				+ "<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"640\" height=\"360\">http://video-ads.example/v.webm</MediaFile>"
				+ "<MediaFile delivery=\"progressive\" type=\"" + mediaType + "\" width=\"640\" height=\"360\">http://video-ads.example/v.mp4</MediaFile>"
				+ "</MediaFiles></Linear></Creative></Creatives></InLine><Skip>" + skipMillis + "</Skip></Ad></VAST>";
	}

	@Before
	public void host() {
		activity = Robolectric.setupActivity(Activity.class);
		// Each callback appends one word, so calls holds the callbacks in the order they came.
		AlvirixVideoAd.getInstance().setVideoAdListener(new AlvirixVideoAdListener() {
			public void onAdAvailable() {
				calls.add("available");
			}
			public void onPrepareError() {
				calls.add("error");
			}
			public void onAdStarted() {
				calls.add("started");
			}
			public void onAdFinished() {
				calls.add("finished");
			}
		});
	}

	/**
	 * Null serves nothing for GET_ADV, which covers the no-reply case. The wait ends on the first
	 * callback of any kind, so a caller preparing again must clear calls first, or it would return
	 * at once.
	 */
	private void prepare(String vast) throws Exception {
		if (vast != null) {
			server.respond(GET_ADV, vast);
		}
		AlvirixVideoAd.getInstance().prepare(activity);
		waitFor(() -> !calls.isEmpty());
	}

	/**
	 * Returns only once every given path has at least one request, in any order.
	 */
	private void awaitPings(String... paths) throws Exception {
		waitFor(() -> {
			for (String path : paths) {
				if (server.requests("/track/" + path).isEmpty()) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * Plays the video to that position and lets the screen draw a frame, which Robolectric's
	 * windows do not do by themselves: the player's time view reads the progress as it draws.
	 */
	private static void playTo(VideoActivity video, VideoView videoView, int millis) {
		// Idling the main looper for 250 ms runs the tasks posted or due in that span before the
		// frame is drawn.
		videoView.seekTo(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		View screen = video.getWindow().getDecorView();
		// Drawing into an off-screen bitmap the size of the window runs the views' drawing code,
		// which is where the time view reads the progress.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Shows the prepared ad; the video's part is played through Robolectric's VideoView. */
	private ActivityController<VideoActivity> show() {
		// showAd starts VideoActivity from the test activity; Robolectric only records the intent,
		// so it is taken and built into a running activity here.
		AlvirixVideoAd.getInstance().showAd(new AlvirixShowVideoAdRequest());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(VideoActivity.class, intent).setup();
	}

	@Test
	public void anInlineAdWithAnMp4IsPreparedAndAvailable() throws Exception {
		prepare(inline("", "video/mp4", 5000));
		assertEquals("[available]", calls.toString());
		assertTrue(AlvirixVideoAd.getInstance().isAdAvailable());
		String query = server.requests(GET_ADV).get(0).query;
		// The query must end with a numeric time stamp and a 32-character uppercase hex hash.
		assertTrue(query, query.matches(".*&time_stamp=\\d+&hash=[0-9A-F]{32}$"));
		// The webm file is listed first, yet the mp4 is the one chosen as supported media.
		assertEquals("http://video-ads.example/v.mp4",
				VideoAdManager.getInstance().getSupportedMedia(VideoAdManager.getInstance().getCurrentAd()).getUrl());
	}

	@Test
	public void noReplyBadXmlOrNoPlayableMediaIsAPrepareError() throws Exception {
		// Three failures in a row: no reply, truncated XML, and only webm files. calls is cleared
		// between them so each prepare waits for its own callback and only the last one is left to
		// assert.
		prepare(null);
		calls.clear();
		prepare("<VAST><Ad><InLine>");
		calls.clear();
		prepare(inline("", "video/webm", 5000));
		assertEquals("[error]", calls.toString());
		assertFalse(AlvirixVideoAd.getInstance().isAdAvailable());
	}

	@Test
	public void theSkipOffsetIsAPercentageOfTheDurationOrATime() {
		VideoAdManager manager = VideoAdManager.getInstance();
		// fromXml parses without a network fetch; 50% of the 20000 ms duration gives 10000 ms.
		Linear percent = (Linear) manager.fromXml(activity, inline("", "video/mp4", 0), null).getCreatives().get(0);
		assertEquals(10000, percent.getSkipoffset());
		// 00:00:05.250 reads as 5 s plus 250 ms, so the offset is 5250 ms.
		Linear time = (Linear) manager.fromXml(activity, inline("", "video/mp4", 0)
				.replace("50%", "00:00:05.250"), null).getCreatives().get(0);
		assertEquals(5250, time.getSkipoffset());
		assertEquals(20000, time.getDuration());
	}

	@Test
	public void theVideoPlaysWithItsTrackersAndIsGoneOnceFinished() throws Exception {
		prepare(inline("", "video/mp4", 5000));
		ActivityController<VideoActivity> controller = show();
		VideoActivity video = controller.get();
		VideoView videoView = find(video.getWindow().getDecorView(), VideoView.class);
		ShadowVideoView player = shadowOf(videoView);
		assertEquals("http://video-ads.example/v.mp4", player.getVideoURIString());
		// Robolectric's VideoView plays no real media, so the duration is set by hand to the ad's
		// 20 s.
		player.setDuration(20000);

		// Calling the prepared listener directly plays the part of the media becoming ready;
		// playback starts and impression, creativeView and start are pinged.
		player.getOnPreparedListener().onPrepared(null);
		awaitPings("impression", "creativeView", "start");
		assertEquals("[available, started]", calls.toString());

		Button skip = find(video.getWindow().getDecorView(), Button.class);
		// With a 5000 ms Skip the button is hidden at the start.
		assertEquals(View.GONE, skip.getVisibility());
		// Stepping one second at a time up to 16 s passes 5, 10 and 15 s, the quartiles of 20 s,
		// as well as the skip point.
		for (int second = 1; second <= 16; second++) {
			playTo(video, videoView, second * 1000);
		}
		awaitPings("firstQuartile", "midpoint", "thirdQuartile");
		assertEquals(View.VISIBLE, skip.getVisibility());

		// A tap on the player pauses it and opens the click-through URL, pinging pause and click.
		find(video.getWindow().getDecorView(), AlvirixVideoPlayerView.class).performClick();
		awaitPings("pause", "click");
		assertEquals("http://cpa.offers.example/dragon", shadowOf(video).getNextStartedActivity().getDataString());
		// Back while the ad plays does not finish the activity.
		video.onBackPressed();
		assertFalse(video.isFinishing());
		// Pausing and resuming the activity resumes the video and pings resume.
		controller.pause().resume();
		awaitPings("resume");

		player.getOnCompletionListener().onCompletion(null);
		awaitPings("complete");
		assertTrue(video.isFinishing());
		assertEquals("[available, started, finished]", calls.toString());
		assertFalse(AlvirixVideoAd.getInstance().isAdAvailable());
		// Each of these fired exactly once, despite the repeated frames and the pause and resume.
		for (String event : new String[] { "impression", "start", "firstQuartile", "pause", "complete" }) {
			assertEquals(event, 1, server.requests("/track/" + event).size());
		}
	}

	@Test
	public void skippingPingsSkipAndFinishes() throws Exception {
		// The Skip value of 1000 ms, not the 50% offset of 10 s, sets when the button appears:
		// hidden at 500 ms, shown at 2000 ms.
		prepare(inline("", "video/mp4", 1000));
		VideoActivity video = show().get();
		VideoView videoView = find(video.getWindow().getDecorView(), VideoView.class);
		shadowOf(videoView).setDuration(20000);
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		Button skip = find(video.getWindow().getDecorView(), Button.class);
		playTo(video, videoView, 500);
		assertEquals(View.GONE, skip.getVisibility());
		playTo(video, videoView, 2000);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		awaitPings("skip");
		assertTrue(video.isFinishing());
	}

	@Test
	public void aWrapperIsFetchedInTurnAndPingsItsOwnTrackersAndItsChilds() throws Exception {
		// The wrapper's tag URI points here, so preparing fetches this inner ad in a second
		// request; prepare still reports available with its 3gpp file.
		server.respond("/vast/inline", inline("inner-", "video/3gpp", 5000));
		prepare("<VAST><Ad><Wrapper><AdSystem>net</AdSystem><VASTAdTagURI>http://video-ads.example/vast/inline</VASTAdTagURI>"
				+ "<Impression>" + T + "outer-impression</Impression><Creatives><Creative><Linear><TrackingEvents>"
				+ "<Tracking event=\"start\">" + T + "outer-start</Tracking></TrackingEvents></Linear></Creative></Creatives>"
				+ "</Wrapper><Skip>5000</Skip></Ad></VAST>");
		assertEquals("[available]", calls.toString());
		VideoActivity video = show().get();
		shadowOf(find(video.getWindow().getDecorView(), VideoView.class)).getOnPreparedListener().onPrepared(null);
		// The impression and start trackers of both levels fire, told apart by their outer- and
		// inner- prefixes.
		awaitPings("outer-impression", "inner-impression", "outer-start", "inner-start");
	}

	@Test
	public void aTrackingEventIsPingedOnceOnly() throws Exception {
		prepare(inline("", "video/mp4", 5000));
		// START is tracked twice directly on the current ad.
		VideoAdManager.getInstance().getCurrentAd().trackEvent(TrackingEvent.Event.START);
		VideoAdManager.getInstance().getCurrentAd().trackEvent(TrackingEvent.Event.START);
		awaitPings("start");
		// The pause gives a second ping time to reach the server before the count is checked.
		Thread.sleep(300);
		assertEquals(1, server.requests("/track/start").size());
	}
}
