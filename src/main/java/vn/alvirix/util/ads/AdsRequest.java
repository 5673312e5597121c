/*
 * Parcelable holder for the settings of an ad request. writeToParcel and readFromParcel must
 * handle the fields in the same order. Enum fields are stored as ordinals and the boolean as a
 * string.
 */
package vn.alvirix.util.ads;

import android.os.Parcel;
import android.os.Parcelable;

import vn.alvirix.util.ads.notifications.AdsPushingInfo;

/**
 * Ads Request obj
 * 
 */
public class AdsRequest  implements Parcelable{
	/**
	 * Ads Category
	 */
	public AlvirixAdView.Category category;
	
	/**
	 * Ads size 
	 */
	public AlvirixAdView.WidgetSize widgetSize;

	/**
	 * Ads type
	 */
	public AdsPushingInfo.Type notiType;
	
	/**
	 * Ads Id
	 */
	public String widgetId;
	
	/**
	 * Defaults to NONE when the caller never sets it. The other fields start null or false.
	 */
	public AlvirixAdView.AnimationType animType = AlvirixAdView.AnimationType.NONE;

	public String paymentContentLevel1;

	public String paymentContentLevel2;

	public String itemProductId;

	public String channelId;

	public boolean checkNonIncent;

	public String partnerName;

	@Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// category, widgetSize, notiType and animType must be set before parceling, because
		// .ordinal() on a null field throws NullPointerException.
		dest.writeInt(category.ordinal());
		dest.writeInt(widgetSize.ordinal());
		dest.writeInt(notiType.ordinal());
		dest.writeString(widgetId);
		dest.writeInt(animType.ordinal());
		dest.writeString(paymentContentLevel1);
		dest.writeString(paymentContentLevel2);
		dest.writeString(itemProductId);
		dest.writeString(channelId);
		dest.writeString(partnerName);
		// Written as "true" or "false" and read back with Boolean.parseBoolean.
		dest.writeString(""+checkNonIncent);
	}

	    
	public static final Parcelable.Creator<AdsRequest> CREATOR = new Parcelable.Creator<AdsRequest>() {
	    public AdsRequest createFromParcel(Parcel in) {
	        return new AdsRequest(in);
	    }
	
	    public AdsRequest[] newArray(int size) {
	        return new AdsRequest[size];
	    }
	};
	
	
	public AdsRequest(){}
	
	public AdsRequest(Parcel in) {
        readFromParcel(in);
    }
	
	private void readFromParcel(Parcel in) {

		// values()[ordinal] only round-trips if both sides use the same enum constant order.
		category = AlvirixAdView.Category.values()[(in.readInt())];
		widgetSize = AlvirixAdView.WidgetSize.values()[in.readInt()];
		notiType = AdsPushingInfo.Type.values()[in.readInt()];
		widgetId = in.readString();
		animType = AlvirixAdView.AnimationType.values()[in.readInt()];
		paymentContentLevel1 = in.readString();
		paymentContentLevel2 = in.readString();
		itemProductId = in.readString();
		channelId = in.readString();
		partnerName = in.readString();
		checkNonIncent = Boolean.parseBoolean(in.readString());

    }
    
	
}
