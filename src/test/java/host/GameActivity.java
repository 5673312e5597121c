package host;

import android.app.Activity;

/**
 * The host game's own activity, which the launcher starts: a bare activity.
 */
public class GameActivity extends Activity {
}
