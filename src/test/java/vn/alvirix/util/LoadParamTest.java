/*
 * Checks how LoadParam resolves its settings from the host's manifest meta-data, which
 * hostMetaData() installs empty for each test. The partner name comes from another source even
 * when the manifest sets one, while the manifest fills the remaining keys. The download link is
 * either a default or is built from the distributor ID.
 */
package vn.alvirix.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadParamTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theAssetFileWinsAndTheManifestFillsWhatItLacks() {
		// The returned bundle is the one installed in the package info, so values put into it
		// before each new LoadParam is built are what that LoadParam reads.
		Bundle metaData = SdkTestCase.hostMetaData();
		metaData.putString("util.param.partner_name", "partner_from_manifest");
		metaData.putString("util.param.yocity_refcode", "ref_from_manifest");
		metaData.putInt("util.param.channel_id", 3);

		LoadParam loadParam = new LoadParam(context);
		assertEquals("partner_from_assets", loadParam.getPartnerName());
		assertEquals("ref_from_manifest", loadParam.getYocityRefCode());
		// The integer channel ID 3 comes back as the string "3".
		assertEquals("3", loadParam.getChannelID());
	}

	@Test
	public void theDownloadLinkFillsTheDistributorOrFallsBack() {
		Bundle metaData = SdkTestCase.hostMetaData();
		// With neither the hot-game flag nor a distributor set, the default link is returned.
		assertEquals("http://s.gamestore.example?sid=1", new LoadParam(context).getDownloadLink());

		metaData.putBoolean(LoadParam.PAR_DOWNLOAD_HOT_GAME, true);
		metaData.putString(LoadParam.PAR_DISTRIBUTOR_ID, "42");
		// Once the hot-game flag is on and the distributor is 42, the link ends in that ID.
		assertEquals("http://pub.gamestore.example/link/42", new LoadParam(context).getDownloadLink());

		metaData.putString(LoadParam.PAR_DOWNLOAD_URI, "http://store.example/game/<distributor_id>");
		// A custom download URI takes over, and its <distributor_id> placeholder is replaced by
		// 42.
		assertEquals("http://store.example/game/42", new LoadParam(context).getDownloadLink());
	}
}
