package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

public class FuseSystem
{
	// Android context 
	Activity mContext;
	
	// Logging
	static final String LOG_TAG = "Fuse";
	private static boolean mDebug = Jni.IsLogging( Jni.kLogSystem );
	
	/** Constructor */
	public FuseSystem( Activity context ) 
    {
    	// Get a pointer to the native context
    	mContext = context;
    	
    }
	
	// *******************************
    // Platform specific system services request
    // *******************************
    
    /**
     * Return the string with the phone number, if possible
     * @return
     * 		Phone number, "null" or empty depending if it's there or not
     */
	public String GetPhoneNr()
	{
		// The literal string "null" is returned only when there is no telephony service. Otherwise
		// this is the manager's value, which can itself be null or empty.
		String number = "null";
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if( telMgr != null )
			number = telMgr.getLine1Number();
		return number;
	}  
    
	/**
     * Return the string with the IMEI, if available.
     * This is the identifier for the phone, when it's not available then the
     * android_id is returned instead. Anyways this call is good as a unique id 
     * @return
     * 		Phone unique identifier 
     */
    public String GetIMEI()
	{
    	if( mDebug )
    		Log.i( LOG_TAG, ">GetIMEI" ); // NON-LOCALIZABLE
		String imei = null;
		try
		{
			// A missing permission throws here, so the catch falls back to ANDROID_ID instead of
			// failing. No manager, or no device id from it, falls back the same way.
			TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if( telMgr != null )
				imei = telMgr.getDeviceId();
			if( imei == null )
				imei = Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
		}
		catch( Exception ex )
		{
			// Fall back to the android_id
			imei = Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
			Log.e( LOG_TAG, "GetIMEI exception" + ex.getMessage()); // NON-LOCALIZABLE
		}
    	if( mDebug )
    		Log.i( LOG_TAG, "<GetIMEI :" + imei ); // NON-LOCALIZABLE
		return imei;
	}  

    /**
     * Return the SIM country code
     * @return
     * 		Country code or "null" if not available 
     */
    public String GetCountryCode()
	{
		String country = "null";
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if( telMgr != null )
			country = telMgr.getSimCountryIso();
		return country;
	}  

    /**
     * Return the string with the SIM operator name
     * @return
     * 		Operator name or "null" if not available
     */
    public String GetOperatorName()
	{
		String operator = "null";
		TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if( telMgr != null )
			operator  = telMgr.getSimOperatorName();
		return operator;
	}  

    /**
     * Open browser for the given url
     * @param
     * 		url for imaginable browsers 
     */
    public void LaunchUrl( String url )
	{
    	if( mDebug )
    		Log.i( LOG_TAG, ">LaunchUrl" ); // NON-LOCALIZABLE
    	// Uri.parse does not validate. If no activity handles the intent, startActivity throws and
    	// the exception reaches the caller.
    	Intent myBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url ));
    	mContext.startActivity( myBrowserIntent );
    	if( mDebug )
    		Log.i( LOG_TAG, "<LaunchUrl" ); // NON-LOCALIZABLE
	}  
 
    /**
     * Return device model name
     * @return device model name 
     */
    public String GetModelName()
	{
		return Build.MODEL;
	}  

    /**
     * Return platform that this app is running on, what API level 
     * @return platform API level
     */
    public String GetPlatformVersion()
	{
		// Build.VERSION.SDK is the API level as a string, for example "8".
		return Build.VERSION.SDK;
	}  

    /**
     * Return the inches from the screen diagonal size
     * @return device screen size in inches, in 16.16 fixed point
     */
    public int GetScreenInches()
	{
    	DisplayMetrics dm = new DisplayMetrics();
    	mContext.getWindowManager().getDefaultDisplay().getMetrics( dm );
    	
    	// xdpi is a float, so this is float division. For example, 480x800 at 240 dpi gives 2 and
    	// 3.33, about 3.89 inches.
    	double x = Math.pow(dm.widthPixels/dm.xdpi,2);
    	double y = Math.pow(dm.heightPixels/dm.ydpi,2);
    	double inches = Math.sqrt(x+y);
    	
    	if( mDebug )
    		Log.i( LOG_TAG, "GetScreenInches:" + inches ); // NON-LOCALIZABLE

    	// FIXP
    	inches = inches*65536.0;

    	return (int) inches;
	}  

    
    private static final int DEVICE_TYPE_PHONE = 0;
    private static final int DEVICE_TYPE_TABLET = 1;

    /**
     * Return the device type hint, tablet for large screens and above, phone otherwise
     * @return device type hint
     */
    public int GetDeviceTypeHint()
	{
		int hint = DEVICE_TYPE_PHONE;
		int screenlayout = mContext.getResources().getConfiguration().screenLayout;
		if( mDebug )
    		Log.i( LOG_TAG, "GetDeviceTypeHint:" + screenlayout ); // NON-LOCALIZABLE
		// Only the size bits are compared, so large and xlarge count as tablet, while undefined,
		// small and normal count as phone.
		if( ( screenlayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			hint = DEVICE_TYPE_TABLET;
		return hint;
	}  
   
}
