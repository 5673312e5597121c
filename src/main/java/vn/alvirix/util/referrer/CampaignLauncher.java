/*
 * Entry activity that first calls checkInstall to post any stored referrer code. It then starts
 * the activity whose class name LoadParam holds under the campaign ClassLauncher key, and closes
 * itself.
 */
package vn.alvirix.util.referrer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import vn.alvirix.util.LoadParam;

/**
 * Start main activity
 */
public class CampaignLauncher extends Activity {

	private String mstrActivityClass;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlvirixCampaign.checkInstall(this);
		mstrActivityClass = new LoadParam(this).getString("vn.alvirix.util.campaign.ClassLauncher");
		enterGame();
	}

	protected void enterGame(){
		try {
			// If the named class is not found, no activity starts, but finish still runs, so the
			// launcher never stays on screen.
			Intent i = new Intent(this, Class.forName(mstrActivityClass));
			startActivity(i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}
}
