package vn.alvirix.util.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import vn.alvirix.util.SdkTestCase;
import vn.alvirix.util.ads.AlvirixAdsLauncher;

/**
 * The start: AlvirixAdsLauncher run as a game runs it, against the ad network stand-in. The host's
 * part (its settings and background in the test assets, its GameActivity) and the WebView's part
 * (fetching the page and finishing it) are played here. Run with
 * {@code mvn test -Dtest=LauncherStart}; it asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart extends SdkTestCase {

	private static final String AD_PAGE = "<html><body><a href=\"http://cpa.offers.example/index/chose-link\">Play Dragon Quest</a>"
			+ "<script>AndroidWebInterface.setError('2|ok')</script></body></html>";

	@Test
	public void start() throws Exception {
		server.respond("/index/widget-ad", AD_PAGE);
		final Activity launcher = Robolectric.buildActivity(AlvirixAdsLauncher.class).setup().get();
		final WebView webView = find(launcher.getWindow().getDecorView(), WebView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(webView).getLastLoadedUrl() != null;
			}
		});

		// the WebView's part: fetch the page, run its script, finish the load
		String url = shadowOf(webView).getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebInterface");
		bridge.getClass().getMethod("setError", String.class).invoke(bridge, "2|ok");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// the ad fades in over 1.5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		System.out.println("== The ad request the launcher made (as the stand-in got it):");
		System.out.println(server.requests("/index/widget-ad").get(0));
		System.out.println("== The page the stand-in served: " + page);
		System.out.println("== The launcher screen:");
		describe(launcher.getWindow().getDecorView(), "  ");

		View screen = launcher.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/launcher-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: target/launcher-screen.png");

		Button enterGame = find(screen, Button.class);
		System.out.println("== Pressing \"" + enterGame.getText() + "\"");
		enterGame.performClick();
		System.out.println("== Started: " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName()
				+ "; the launcher finished: " + launcher.isFinishing());
	}

	private static void describe(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String what = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ " at " + view.getLeft() + "," + view.getTop();
		if (view instanceof TextView) {
			what += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			what += " showing an image";
		}
		if (view instanceof WebView) {
			// Robolectric's WebView draws and measures nothing: its size is the one the ad view set
			what += " sized " + view.getLayoutParams().width + "x" + view.getLayoutParams().height
					+ ", showing " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		System.out.println(indent + what);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
