/*
 * Result of asking the server to open an offer: the offer, whether the server answered Success,
 * the link to open and the session code that checkOfferSuccess later sends to confirm completion,
 * plus an error kind.
 */
package vn.alvirix.util.offers;

public class OfferRequest {
	
	public static enum Errors {NETWORK, SERVER_REFUSE}
	
	private Offer offer;
	
	private boolean isSuccess;
	
	private String link;
	
	private String sessionCode;
	
	private Errors error;

	public OfferRequest(Offer offer) {
		this.offer = offer;
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSessionCode() {
		return sessionCode;
	}

	public void setSessionCode(String sessionCode) {
		this.sessionCode = sessionCode;
	}

	public Errors getError() {
		return error;
	}

	public void setError(Errors error) {
		this.error = error;
	}
}
