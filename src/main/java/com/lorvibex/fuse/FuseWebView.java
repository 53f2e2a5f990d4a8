package com.lorvibex.fuse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.security.SecureRandom;

/**
 * open and close only send broadcasts. The view work happens in onReceive, which runs on the main
 * thread for a receiver registered this way, so callers need not be on the UI thread.
 */
public class FuseWebView extends BroadcastReceiver
{
	/**
	 * The context must be a Fuse activity, or the cast throws.
	 */
	public FuseWebView( Context context )
	{
		if( mDebug )
			Log.i( LOG_TAG, "FuseWebView()" ); // NON-LOCALIZABLE

		// Remember the layout and the context
    	mViewGroup = ((Fuse) context).getLayout();
		mContext = context;
	}
	
	public void finalize()
	{
		if( mDebug )
			Log.i( LOG_TAG, "finalize()" ); // NON-LOCALIZABLE
	}
	
	public int open( String url, int x, int y, int width, int height )
	{
		if( mDebug )
			Log.i( LOG_TAG, "open()" ); // NON-LOCALIZABLE
		// The receiver stays registered until a "close" broadcast reaches onReceive. An open while
		// it is registered does not register it again, which would deliver each broadcast twice.
		if( !mRegistered )
		{
			mRegistered = true;
			mContext.registerReceiver( 
									this, 
									new IntentFilter( INTENT_FILTER ) 
									);
		}
		Intent intent = createIntent();
		intent.putExtra( "action", "open" );
		intent.putExtra( "url", url );
		intent.putExtra( "x", x );
		intent.putExtra( "y", y );
		intent.putExtra( "width", width );
		intent.putExtra( "height", height );
		mContext.sendBroadcast(intent);
		return 1;
	}
	
	void close()
	{
		Intent intent = createIntent();
		intent.putExtra( "action", "close" );
		mContext.sendBroadcast(intent);
	}

	private Intent createIntent()
	{
		// Address only this object within this application, tagged by its token
		Intent intent = new Intent();
		intent.setAction( INTENT_FILTER );
		// setPackage keeps the broadcast inside this application. The token lets several instances
		// share one action.
		intent.setPackage( mContext.getPackageName() );
		intent.putExtra( "object", mToken );
		return intent;
	}

	/**
	 * Adding only when absent avoids addView throwing for a view that already has a parent.
	 */
	private void attachWebView( int x, int y, int width, int height )
	{
		// Attach to the target view
		if( mViewGroup != null )
		{
			// Check that this is not attached
			if( mViewGroup.indexOfChild( mWebView )  == -1 )
				mViewGroup.addView(mWebView, new AbsoluteLayout.LayoutParams(width, height, x, y));
		}
		else
		{
			((Activity) mContext).addContentView( 
				mWebView,
				new AbsoluteLayout.LayoutParams(width, height, x, y));
		}
	}

   private void detachWebView()
   {
      if( mViewGroup != null )
      {
    	  int index = mViewGroup.indexOfChild( mWebView );
    	  if( index != -1 )
    		  mViewGroup.removeViewAt( index );
      }
      else if( mWebView.getParent() != null )
        ((FrameLayout) mWebView.getParent()).removeView( mWebView );
   }
   
	// Event sent from a no native context, "open" or "close" our webview
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The WebView is created on the first broadcast received, before the token is checked, and
		// is reused for every later open.
		if( !mIsInitialized )
		{
			mIsInitialized = true;

			// Also set the client, so links load inside this view
			// Create only one for all future uses
			mWebView = new WebView(mContext);
			mWebView.setWebViewClient(new FuseWebViewClient());
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
		}

		if( mToken.equals( intent.getStringExtra( "object" ) ) )
		{
			
			// Get an action value
			String action = intent.getStringExtra( "action" );
			if( action == null )
				return;
			
			// Get the values
			if(  action.compareTo( "open" ) == 0 )
			{
				int x = intent.getIntExtra( "x", 0 );
				int y = intent.getIntExtra( "y", 0 );
				// A missing size defaults to 1x1, and a missing position to 0,0.
				int width = intent.getIntExtra( "width", 1);
				int height = intent.getIntExtra( "height", 1 );
				String url = intent.getStringExtra( "url" );

				// First detach the web view if necessary
				detachWebView();
				
				// Now attach it again and load the url to show it
				attachWebView( x, y, width, height );
				mWebView.loadUrl( url );
			}
			else
			if(  action.compareTo( "close" ) == 0 )
			{
				// The "close" removes the web view and stops listening
				detachWebView();
				// After this, no broadcast reaches this object until open registers it again.
				mContext.unregisterReceiver( this );
				mRegistered = false;
			}
		}
	}
	
	// Keeps navigation inside the web view
	private class FuseWebViewClient extends WebViewClient 
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			if( mDebug )
				Log.i( LOG_TAG, "shouldOverrideUrlLoading()" ); // NON-LOCALIZABLE
			view.loadUrl( url );
			// Loading in the same view and returning true keeps links from opening in another app.
			return true;
		}
	}

	// Instant web browser, Intent filter
	private static final String INTENT_FILTER = "com.lorvibex.fuse.custom.intent.action.FuseWebView"; // NON-LOCALIZABLE

	// Logging
	static final String LOG_TAG = "FuseWebView";
	private static boolean mDebug = Jni.IsLogging( Jni.kLogWebView );

	// Whether open registered this receiver and no "close" has unregistered it since
	private boolean mRegistered = false;

	// Webview is created the first time a broadcast is received
	private boolean mIsInitialized = false;

	// Random tag identifying the broadcasts addressed to this object
	private final String mToken = Long.toHexString( new SecureRandom().nextLong() );
	
	// Context, this is the android activity
	private Context mContext;

	// Fuse's layout, prefer to attach to the provided layout
	private ViewGroup mViewGroup = null;
	
	// Web view
    private WebView mWebView;
}
