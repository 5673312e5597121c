/*
 * Callbacks a video player sends to its host: fractional progress, start, pause, resume, end,
 * close, sound toggle, click and skip.
 */
package vn.alvirix.util.ads.video.player;

public interface VideoEventListener {

	public void updateVideoProgress(float percent);

	public void onVideoStart();

	public void onVideoPause();

	public void onVideoResume();

	public void onVideoFinish();

	public void onVideoClosed();

	public void onVideoSoundStateChange(boolean soundOn);

	public void onVideoClicked();

	public void onSkipped();
}
