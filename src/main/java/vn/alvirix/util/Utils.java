/*
 * Static helpers for preferences, MD5 hash keys, bitmap and text assets, weighted random choice,
 * the device user-agent string and a network-offline dialog. Hash keys join the non-null strings
 * with "+" and pass the result to hashMd5, which returns uppercase hex. Two static fields hold
 * shared state: preferenceManager and USER_AGENT are filled on first use and returned as they are
 * on later calls.
 */
package vn.alvirix.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import vn.alvirix.util.security.AlvirixPreferenceManager;

public class Utils {

	public static final boolean DEBUG_MODE = false;
	public static final java.util.Random random = new java.util.Random();
	private static AlvirixPreferenceManager preferenceManager;

	public static String USER_AGENT = null;
	
	/**
	 * getWeightedRandomItem uses each weight as a share of the summed total, so weights need not
	 * add up to 1.
	 */
	public interface WeightedItem {
		public float getWeight();
	}

	/**
	 * Keeps the API 17 call in its own class, which getDefaultUserAgentString reaches only after
	 * checking SDK_INT >= 17.
	 */
	@TargetApi(17)
	static class NewApiWrapper {
		static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}

	public static class DescendingComparator implements Comparator<Integer> {

		@Override
		public int compare(Integer lhs, Integer rhs) {
			// Reverses natural order: compare(5, 3) returns -1, so 5 sorts before 3.
			if (lhs > rhs) {
				return -1;
			} else if (lhs < rhs) {
				return 1;
			}
			return 0;
		}

	}

	public static final void log(String text, int status) {
	}

	public static final void log(String msg, String text, int status) {
	}

	public static final AlvirixPreferenceManager getPrefecenceManager(
			Context context) {
		// Built only once, so later calls ignore their context argument and return the first
		// instance.
		if (preferenceManager == null) {
			preferenceManager = new AlvirixPreferenceManager(context,
					"vn.alvirix", "prefs",
					AlvirixPreferenceManager.SEC_ALGOR_DES);
		}
		return preferenceManager;
	}

	public static String getAlvirixHashCode(String alvirixCode, String advertisingId,
			String model, String widgetCode, String IP,
			String version, String packages, String... extraString) {
		// Field order is part of the hash, with advertisingId before alvirixCode, and extras last;
		// reordering changes every result.
		return hash(extraString, advertisingId, alvirixCode, model, widgetCode,
				IP, version, packages);
	}

	/**
	 * Create hash key
	 * 
	 * @param params
	 * @return hashKey
	 */
	public static String hash(String... params) {
		String code = "";
		// Null entries are skipped rather than written, so ("a", null, "b") builds "a+b+", then
		// "a+b". With an empty or all-null list, the empty string is hashed.
		for (String e : params) {
			if (e != null) {
				code += e + "+";
			}
		}
		// Drops the trailing "+" left by the loop.
		if (code.length() > 0) {
			code = code.substring(0, code.length() - 1);
		}
		return hashMd5(code);
	}

	/**
	 * Create hash key
	 * 
	 * @param addextraStr
	 * @param params
	 * @return hashKey
	 */
	public static String hash(String[] addextraStr, String... params) {
		String code = "";

		for (String e : params) {
			if (e != null) {
				code += e + "+";
			}
		}

		// Extras are appended after params, so moving a value between the two groups changes the
		// key.
		for (String e : addextraStr) {
			if (e != null) {
				code += e + "+";
			}
		}

		if (code.length() > 0) {
			code = code.substring(0, code.length() - 1);
		}
		return hashMd5(code);
	}

	public static String hashMd5(String val) {
		return hashMd5(val, null);
	}

	/**
	 * Create md5 hash
	 * 
	 * @param s
	 * @param strKey
	 * @return hash key
	 */
	public static String hashMd5(String s, String strKey) {
		// The key is a plain suffix: hashMd5("a", "k") digests "ak". The one-argument form passes
		// null, so nothing is added.
		if (strKey != null) {
			s = s + strKey;
		}
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		m.update(s.getBytes(), 0, s.length());

		byte[] p_md5Data = m.digest();

		String m_szUniqueID = new String();
		for (int i = 0; i < p_md5Data.length; i++) {
			// Masking turns a signed byte into 0..255, and a leading "0" keeps every byte at two
			// digits: 10 becomes "0a" and -1 becomes "ff". A 16-byte MD5 digest therefore gives 32
			// characters.
			int b = (0xFF & p_md5Data[i]);
			// if it is a single digit, make sure it have 0 in front
			// (proper padding)
			if (b <= 0xF)
				m_szUniqueID += "0";
			// add number to string
			m_szUniqueID += Integer.toHexString(b);
		}

		return m_szUniqueID.toUpperCase();
	}

	/**
	 * Read bitmap from assets
	 * 
	 * @param context
	 * @param fileName
	 * @param scale
	 * @return Bitmap
	 */
	public static Bitmap getBitmapFromAsset(Context context, String fileName,
			float scale) {
		InputStream ims = null;
		try {
			// A failed open returns null, a scale of zero or below is treated as 1, and finally
			// closes the stream while ignoring any close error.
			ims = context.getAssets().open(fileName);
			Bitmap tmp = BitmapFactory.decodeStream(ims);
			return createScaleBitmap(tmp, scale <= 0 ? 1 : scale);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (ims != null) {
					ims.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Read bitmap from package
	 * 
	 * @param clazz
	 * @param fileName
	 * @param scale
	 * @return Bitmap
	 */
	public static Bitmap getBitmapFromPackage(Class clazz, String fileName,
			float scale) {

		// Class.getResourceAsStream resolves a name relative to the class's package unless it
		// starts with "/". A missing resource returns null here.
		InputStream in = clazz.getResourceAsStream(fileName);

		if (in == null)
			return null;

		Bitmap tmp = BitmapFactory.decodeStream(in);
		scale = scale <= 0 ? 1 : scale;
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap bmp = createScaleBitmap(tmp, scale);

		return bmp;
	}

	public static Bitmap createScaleBitmap(Bitmap bmp, float scale) {
		// Sizes are truncated by the int cast: 100x50 at scale 1.5 becomes 150x75.
		return Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale),
				(int) (bmp.getHeight() * scale), true);
	}

	public static Bitmap createScaleBitmap(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	public static String getStringFromTextAsset(Context context, String fileName) {
		String strOut = null;
		try {
			InputStream is;
			is = context.getAssets().open(fileName);
			// Sizes the buffer from available() and fills it with one read. Any exception is
			// printed and null is returned, and the bytes are decoded with the platform default
			// charset.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			strOut = new String(buffer);
		} catch (Exception e) {
			System.out.println(e);
		}
		return strOut;
	}

	public static final WeightedItem getWeightedRandomItem(
			List<WeightedItem> weightedItems) {
		double totalWeight = 0;
		for (WeightedItem i : weightedItems) {
			totalWeight += i.getWeight();
		}
		// Now choose a random item
		double random = Math.random() * totalWeight;

		for (WeightedItem i : weightedItems) {
			random -= i.getWeight();
			if (random <= 0.0d) {
				return i;
			}
		}
		// Reached only if the loop never drops to zero or below. An empty list returns null here.
		return weightedItems.size() > 0 ? weightedItems.get(0) : null;
	}

	public static String getDefaultUserAgentString(Context context) {
		// The null or empty check caches the first lookup for the life of the process.
		if (USER_AGENT == null || USER_AGENT.equals("")) {
			if (Build.VERSION.SDK_INT >= 17) {
				USER_AGENT = NewApiWrapper.getDefaultUserAgent(context);
			} else {
				try {
					// Before API 17, this tries WebSettings' non-public (Context, WebView)
					// constructor through reflection, then a real WebView, then the http.agent
					// system property.
					Constructor<WebSettings> constructor = WebSettings.class
							.getDeclaredConstructor(Context.class,
									WebView.class);
					constructor.setAccessible(true);
					try {
						WebSettings settings = constructor.newInstance(context,
								null);
						USER_AGENT = settings.getUserAgentString();
					} finally {
						// Resets accessibility whether or not newInstance succeeded.
						constructor.setAccessible(false);
					}
				} catch (Exception e) {

					try {
						USER_AGENT = new WebView(context).getSettings()
								.getUserAgentString();

					} catch (Exception ex) {
						ex.printStackTrace();

						USER_AGENT = System.getProperty("http.agent");
					}

				}
			}
		}

		return USER_AGENT;
	}

	public static void showNetworkOfflineAlertDialog(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		// Setting Dialog Message and Title
		alertDialog.setMessage("Thông báo không có kết nối mạng vui lòng bật wifi hoặc 3G");
		alertDialog.setTitle("Thông báo");

		// Not cancelable, so the user must press one of the three buttons. "Wifi" opens the
		// network picker, "3G" opens data roaming settings, and "không" only closes the dialog.
		alertDialog.setCancelable(false);

		// Setting Positive "Wifi" Button
		alertDialog.setPositiveButton("Wifi",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent dialogIntent = new Intent(
								"android.net.wifi.PICK_WIFI_NETWORK");
						context.startActivity(dialogIntent);
					}
				});

		alertDialog.setNeutralButton("3G", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent dialogIntent = new Intent(
						android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
				context.startActivity(dialogIntent);
			}
		});

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("không", null);

		// Showing Alert Message
		alertDialog.show();

	}
}
