package vn.alvirix.util.ads.utils;

public class DateTimeUtil {

	/**
	 * VAST time HH:MM:SS or HH:MM:SS.mmm to milliseconds; null, empty or malformed gives 0.
	 */
	public static int timeToMiliSecs(String time) {
		if (time == null || !time.trim().matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d{1,3})?")) {
			return 0;
		}
		String[] parts = time.trim().split("[:.]");
		// e.g. 01:02:03 gives (3600 + 120 + 3) * 1000 = 3723000.
		int millis = (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2])) * 1000;
		if (parts.length > 3) {
			// The fraction is padded to three digits: ".5" gives 500 ms, ".05" gives 50.
			millis += Integer.parseInt((parts[3] + "00").substring(0, 3));
		}
		return millis;
	}
}
