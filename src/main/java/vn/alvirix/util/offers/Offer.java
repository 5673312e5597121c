/*
 * Holds one offer's data as plain fields with getters and setters. Two setters turn server or
 * stored values into enums: setActionType takes a 1-based number or an enum name, and setLinkType
 * takes a 0-based index. getApkName derives the APK file name from the package name.
 */
package vn.alvirix.util.offers;

public class Offer {

	public enum ActionType {
		INSTALL
	}

	/**
	 * Declaration order matters, because setLinkType picks a value by its position.
	 */
	public enum LinkType {
		GOOGLE_PLAY, QPLAY, OTHER_TYPE, DIRECT
	}

	private String id;
	private String name;
	private String campaignName;
	private String iconLink;
	private String bannerLink;
	private String description;
	/**
	 * Product.getWeight returns this value, so it weights the choice among campaigns.
	 */
	private int alvirixValue;
	private int money;
	private String currency;
	private String packageName;
	private int fileSize;
	private boolean progressing;
	private boolean hasTracker;
	private ActionType actionType;
	private LinkType linkType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}

	public void setBannerLink(String bannerLink) {
		this.bannerLink = bannerLink;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAlvirixValue() {
		return alvirixValue;
	}

	public void setAlvirixValue(int alvirixValue) {
		this.alvirixValue = alvirixValue;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isProgressing() {
		return progressing;
	}

	public void setProgressing(boolean progressing) {
		this.progressing = progressing;
	}

	public boolean isHasTracker() {
		return hasTracker;
	}

	public void setHasTracker(boolean hasTracker) {
		this.hasTracker = hasTracker;
	}

	/**
	 * The file that the download writes and the install dialog opens.
	 */
	public String getApkName() {
		// For example, pkg.name gives pkg.name.apk; a null package name gives "null.apk".
		return packageName + ".apk";
	}

	public ActionType getActionType() {
		return actionType;
	}

	/**
	 * @param actionType the server's type_action, 1-based (1 is INSTALL)
	 */
	public void setActionType(int actionType) {
		// With a single type only 1 is valid; 0 or any number above 1 throws
		// ArrayIndexOutOfBoundsException.
		this.actionType = ActionType.values()[actionType - 1];
	}

	/**
	 * @param actionType the name that the preference files write
	 */
	public void setActionType(String actionType) {
		// The name must match exactly, as "INSTALL". Any other text throws
		// IllegalArgumentException, and null throws NullPointerException.
		this.actionType = ActionType.valueOf(actionType);
	}

	public LinkType getLinkType() {
		return linkType;
	}

	/**
	 * @param linkType the 0-based index of the type
	 */
	public void setLinkType(int linkType) {
		// Indexes 0 to 3 give GOOGLE_PLAY, QPLAY, OTHER_TYPE and DIRECT in that order; for example
		// 3 gives DIRECT. Anything outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		this.linkType = LinkType.values()[linkType];
	}
}
