package vn.alvirix.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedValuesReadBackAlsoFromANewManager() throws Exception {
		AlvirixPreferenceManager prefs = new AlvirixPreferenceManager(context, "alvirix/test", "prefs", 1);
		prefs.saveValue("name", "player one");
		prefs.saveValue("coins", 1500);
		prefs.saveValue("sound", true);

		AlvirixPreferenceManager again = new AlvirixPreferenceManager(context, "alvirix/test", "prefs", 1);
		assertEquals("player one", again.getStringValue("name", null));
		assertEquals(1500, again.getIntValue("coins", 0));
		assertTrue(again.getBooleanValue("sound", false));
		assertEquals("default", again.getStringValue("missing", "default"));

		Utils.getPrefecenceManager(context).saveValue("player", "two");
		assertEquals("two", Utils.getPrefecenceManager(context).getStringValue("player", null));

		AlvirixPreferenceManager blowfish = new AlvirixPreferenceManager(context, "alvirix/test", "blowfish",
				AlvirixPreferenceManager.SEC_ALGOR_BLOWFISH);
		blowfish.saveValue("name", "player three");
		assertEquals("player three", blowfish.getStringValue("name", null));
	}

	@Test(expected = InvalidChecksumException.class)
	public void aValueChangedBehindItsBackThrows() throws Exception {
		AlvirixPreferenceManager prefs = new AlvirixPreferenceManager(context, "alvirix/test", "tamper", 1);
		File file = new File(Environment.getExternalStorageDirectory(), "data/alvirix/test/tamper.properties");
		prefs.saveValue("coins", 10);
		Properties before = load(file);
		prefs.saveValue("coins", 99999);
		Properties after = load(file);
		// the old value put back under the new checksum
		after.setProperty("coins::phrase", before.getProperty("coins::phrase"));
		after.setProperty("coins", before.getProperty("coins"));
		after.store(new FileOutputStream(file), null);

		prefs.getIntValue("coins", 0);
	}

	@Test(expected = InvalidChecksumException.class)
	public void theChecksumOfNothingDoesNotPassAValue() throws Exception {
		AlvirixPreferenceManager prefs = new AlvirixPreferenceManager(context, "alvirix/test", "nothing", 1);
		File file = new File(Environment.getExternalStorageDirectory(), "data/alvirix/test/nothing.properties");
		prefs.saveValue("coins", 10);
		Properties stored = load(file);
		stored.setProperty("coins::sum", java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest()));
		stored.store(new FileOutputStream(file), null);

		prefs.getIntValue("coins", 0);
	}

	@Test
	public void theLoginNameReachesLoadParamFiltered() {
		AlvirixLoginPreferenceManager.getSunnetPreference(context)
				.saveValue(AlvirixLoginPreferenceManager.DATA_FIELD_NAME, "Nguyễn_Văn-A 99");

		assertEquals("NguynVnA99", new LoadParam(context).getYocityName());
	}

	@Test
	public void anEncryptedSmsNumberDecryptsBackUnlessTheChecksumIsWrong() {
		SecurityManifestManager manager = new SecurityManifestManager("unique-id-1");
		String[] lines = manager.encryptSMSNumber("8785").split("\n");
		String phrase = lines[0].substring("phrase_encode::".length());
		String value = lines[1].substring("encode::".length());
		String sum = lines[2].substring("check_sum::".length());

		SecurityManifestManager reader = new SecurityManifestManager("unique-id-1");
		assertEquals("8785", reader.decryptSMSNumber(value, phrase, sum));
		assertNull(reader.decryptSMSNumber(value, phrase, "x" + sum));
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(file);
		properties.load(in);
		in.close();
		return properties;
	}
}
