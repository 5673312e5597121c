/*
 * A preference manager whose unique ID is the inherited getDeviceID value. Both constructors pass
 * their arguments straight to AlvirixPreferenceManager.
 */
package vn.alvirix.util.security;

import android.content.Context;

/**
 * Preferences keyed to the device
 */
public class AlvirixPerdevicePreferenceManager extends AlvirixPreferenceManager{

	public AlvirixPerdevicePreferenceManager(Context ctx,String preferenceFolder, String preferenceName, int encryptMethod){
		super(ctx, preferenceFolder, preferenceName, encryptMethod);
	}
	
	public AlvirixPerdevicePreferenceManager(Context ctx,String preferenceFolder, String preferenceName, int encryptMethod, String initVector){
		super(ctx, preferenceFolder, preferenceName, encryptMethod, initVector);
	}

	/**
	 * Unlike the login manager, this subclass does not override getDeviceID.
	 */
	@Override
	protected String getUniqueID(){
		return getDeviceID();
	}
}
