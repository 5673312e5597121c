package vn.alvirix.util.ads;

public interface AdEventInterface {

	/**
	 * Failure reasons delivered through onLoadAdError.
	 */
	enum ErrorCode {
		NETWORK_ERROR,
		TIME_OUT,
		NO_ADS
	}

	/**
	 * Invoked when an ad view has finished loading.
	 */
	void onAdViewLoaded();

	/**
	 * Invoked when an ad view fails to load. The reason for the error will be
	 * indicated by the provided {@code ErrorCode}.
	 * 
	 * @param errorCode
	 *            The reason for the error, represented by an enum.
	 */
	void onLoadAdError(ErrorCode errorCode);

	/**
	 * Invoked when the ad view is closed.
	 */
	void onAdViewClose();
}
