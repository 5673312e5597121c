/*
 * A VideoView subclass that only passes the context to its parent constructor and adds no
 * behaviour.
 */
package vn.alvirix.util.ads.video.player;

import android.content.Context;
import android.widget.VideoView;

public class AlvirixVideoView extends VideoView {
  
  public AlvirixVideoView(Context context) {
    super(context);
  }

}
