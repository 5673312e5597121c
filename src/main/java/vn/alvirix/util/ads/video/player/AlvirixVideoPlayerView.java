/*
 * Shows an ad video with a countdown ring at the bottom left, a hidden skip button at the top
 * right and a loading spinner in the center. setVideo loads a MediaFile and shows the spinner. The
 * caller's OnPreparedListener is told when the player is ready, and start hides the spinner and
 * begins playback. Playback events go to the VideoEventListener, and the inner TimeView keeps
 * redrawing while the video plays, driving the countdown, progress reports and the skip button.
 */
package vn.alvirix.util.ads.video.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import vn.alvirix.util.ads.video.VideoAdManager;
import vn.alvirix.util.ads.video.data.MediaFile;

public class AlvirixVideoPlayerView extends RelativeLayout implements OnCompletionListener,
        OnPreparedListener {
    /**
     * Delay in ms between countdown redraws posted by TimeView.onDraw.
     */
    private static final int REFRESH_UI_INTERVAL = 200;
    private static final int MSG_INVALIDATE = 1;
    private VideoActivity activity;
    VideoView videoView;
    TimeView timeView;
    Button btnSkip;
    ProgressBar progressBar;

    private MediaFile mediaFile;
    /**
     * Position saved by pause and restored by start on the inner VideoView, so playback resumes
     * where it stopped.
     */
    public int currentPos;

    private OnPreparedListener onPreparedListener;
    private VideoEventListener videoEventListener;
    private boolean videoFinished;

    /**
     * Created without a Looper argument, so it is bound to the constructing thread, and
     * MSG_INVALIDATE redraws the timer there after the posted delay.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INVALIDATE:
                    timeView.invalidate();
                    break;
            }
        };
    };

    public AlvirixVideoPlayerView(VideoActivity context) {
        super(context);

        activity  = context;
        videoView = new VideoView(context) {
            @Override
            public void pause() {
                // Saving the position before pausing lets start seek back if the player later
                // reports position 0.
                currentPos = getCurrentPosition();
                super.pause();
            }

            @Override
            public void start() {
                // Seeks only when a saved position exists and the player is back at 0; otherwise
                // playback continues from the player's own position.
                if (currentPos > 0 && getCurrentPosition() == 0) {
                    seekTo(currentPos);
                }
                
                super.start();
                // Invalidating restarts the TimeView redraw loop, which stops posting while the
                // video is paused.
                timeView.invalidate();
            }
        };
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        addView(videoView, videoParams);

        timeView = new TimeView(context);
        LayoutParams timeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        timeParams.addRule(ALIGN_PARENT_LEFT);
        timeParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(timeView, timeParams);

        btnSkip = new Button(context);
        btnSkip.setText("Bỏ qua");
        btnSkip.setTextColor(Color.WHITE);
        btnSkip.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
        // setBackground needs API level 16, so older devices clear the button background with
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            btnSkip.setBackgroundDrawable(null);
        } else {
            btnSkip.setBackground(null);
        }
        LayoutParams skipParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        skipParams.addRule(ALIGN_PARENT_RIGHT);
        skipParams.addRule(ALIGN_PARENT_TOP);
        addView(btnSkip, skipParams);
        btnSkip.setVisibility(GONE);

        progressBar = new ProgressBar(context);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(progressBar, progressParams);
        progressBar.setVisibility(GONE);

        videoFinished = false;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap counts only while the video plays: the video pauses, and the listener gets
                // a click followed by a pause.
                if (videoView.isPlaying()) {
                    videoView.pause();

                    if (videoEventListener != null) {
                        videoEventListener.onVideoClicked();
                        videoEventListener.onVideoPause();
                    }
                }
            }
        });

        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoEventListener.onSkipped();
            }
        });
    }

    /**
     * Continue play if already paused
     */
    public void onResume() {
        // Restarts playback and notifies the listener when a position was saved or the video is
        // not playing; start on the inner view then seeks back to the saved position if needed.
        if ((currentPos > 0 || !videoView.isPlaying())) {
            if (videoEventListener != null) {
                videoEventListener.onVideoResume();
            }

            videoView.start();
        }
    }

    public void setVideo(MediaFile mediaFile) {
        // TimeView reads this media file's Linear duration on every draw.
        this.mediaFile = mediaFile;
        progressBar.setVisibility(VISIBLE);
        videoView.setVideoURI(Uri.parse(mediaFile.getUrl()));
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setVideoEventListener(VideoEventListener videoEventListener) {
        this.videoEventListener = videoEventListener;
    }

    public void start() {
        progressBar.setVisibility(GONE);
        videoFinished = false;
        videoView.start();
        timeView.invalidate();
        
        if (videoEventListener != null) {
            videoEventListener.onVideoStart();
        }
    }
    
    public boolean isFinished() {
        return videoFinished;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        videoFinished = true;
        
        if (videoEventListener != null) {
            videoEventListener.onVideoFinish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
    }

    /**
     * Draws the number of seconds left inside a ring that shrinks as playback advances.
     */
    private class TimeView extends View {
        RectF timerRound = new RectF();

        private int elapsedTime;
        private boolean firstDraw = true;
        /**
         * Skip time read once from the current ad on the first draw while playing; a value of 0 or
         * less keeps the skip button hidden.
         */
        private int skipOffset;
        private float anglePerSec;
        private float currentAngle;
        private Paint textPaint;
        private Paint circlePaint;

        public TimeView(Context context) {
            super(context);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(20f);
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(2.0f, 0f, 0f, Color.BLACK);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setLinearText(true);

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Style.STROKE);

            // A stroke of 2 dp, converted to pixels with the screen density.
            circlePaint.setStrokeWidth(getContext().getResources().getDisplayMetrics().density * 2);
            circlePaint.setColor(Color.WHITE);

            Rect bounds = new Rect();
            textPaint.getTextBounds("0123456789", 0, 9, bounds);
            // The ring is a square three times the digit height, inset on the left and top by the
            // stroke width.
            int width = bounds.height() * 3;
            int height = width;

            timerRound.set(circlePaint.getStrokeWidth(), circlePaint.getStrokeWidth(), width, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Adds twice the stroke width so the stroke drawn around timerRound is not clipped.
            setMeasuredDimension(
                    (int) timerRound.width() + (int) (circlePaint.getStrokeWidth() * 2),
                    (int) timerRound.height() + (int) (circlePaint.getStrokeWidth() * 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn and no redraw is posted until setVideo has supplied a media file.
            if (mediaFile == null) {
                return;
            }

            elapsedTime = videoView.getCurrentPosition();
            int timeLeft = (int) (mediaFile.getLinear().getDuration() - elapsedTime);
            // Rounds up to whole seconds: with a duration of 15000 and a position of 12300,
            // timeLeft is 2700, and (2700 + 999) / 1000 gives 3; a time left of 0 shows 0.
            int secsLeft = (timeLeft + 999) / 1000;

            // Everything below runs only while playing, so a paused video stops posting redraws
            // until start invalidates the view again.
            if (videoView.isPlaying()) { 
            	if (videoEventListener != null) {
            		videoEventListener.updateVideoProgress((float) elapsedTime / videoView.getDuration());
            	}
                                
            	if (firstDraw) {
            		// Degrees per second of ad duration, for example 360 / 15 = 24 for a duration
            		// of 15000; set on the first draw while playing only.
            		anglePerSec = 360.0f / (mediaFile.getLinear().getDuration() / 1000.0f);
	                skipOffset = VideoAdManager.getInstance().getCurrentAd().getSkipTime(); 
	                firstDraw = false;
            	}
                                
                // The visibility check stops the button from being made visible again on every
                // redraw.
                if (skipOffset > 0
                        && videoView.getCurrentPosition() > skipOffset
                        && btnSkip.getVisibility() != View.VISIBLE) {
                    btnSkip.setVisibility(View.VISIBLE);
                }

                canvas.drawText("" + secsLeft, timerRound.centerX(),
                        (float) (timerRound.centerY() + (textPaint.getFontMetrics().bottom * 1.35)),
                        textPaint);

                // The sweep is degrees per second times seconds left: with 24 degrees per second
                // and 5000 elapsed out of 15000, 24 * 10 = 240 degrees.
                currentAngle = (float) (anglePerSec * (mediaFile.getLinear().getDuration() / 1000.0 - elapsedTime / 1000.0));
                // A start angle of 270 is the top of the circle and a positive sweep runs
                // clockwise, so the ring empties toward the top.
                canvas.drawArc(timerRound, 270, currentAngle, false, circlePaint);

                mHandler.sendEmptyMessageDelayed(MSG_INVALIDATE, REFRESH_UI_INTERVAL);
            }
        }
    }
}
