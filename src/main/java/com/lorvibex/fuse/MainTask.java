/*
 * Connects an Android activity to a native engine driven through Jni. It builds a SurfaceView,
 * turns touch, key, joystick, trackball, configuration and lifecycle callbacks into Jni.OnEvent
 * calls, and runs a RenderThread that repeatedly calls the native update until it returns 0. The
 * UI thread and the render thread share mWidth, mHeight, mSizeChanged, mHasSurface and the pause
 * flags under the activity's monitor, using wait and notify, while mLock keeps resize events apart
 * from update calls. Construction order matters: building RenderSurface creates the RenderThread
 * and its FuseEgl before FuseOnInit hands them to native code.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainTask 
{
    /**
     * Read once, when the class loads; the nested RenderThread declares its own mDebug that hides
     * this one.
     */
    private static boolean mDebug = Jni.IsLogging(Jni.kLogMainTask);
    static final String LOG_TAG = "FuseMainTask";
    static final int PEVENT_SCREENSIZE = 1;
    static final int PEVENT_DEVICE = 45;	
    static final int PEVENT_DEVICE_KEYBOARD_VISIBLE = 0;

    /**
     * Has one permit, and each RenderThread.run holds it for its whole run, so a second render
     * thread blocks until the first releases it in its finally block.
     */
    static final Semaphore sEglSemaphore = new Semaphore(1);
    /**
     * Held by surfaceChanged around the resize event and by the render thread around each update
     * call, so a resize is never delivered in the middle of an update.
     */
    static final Lock mLock = new ReentrantLock();
 
    SurfaceHolder   mSurfaceHolder;
    private ConnectivityManager mCM;
    boolean mkeyPadEvent=false;
    
    private FuseAudio mAudio;
	String mAppPath;

    Activity mContext;
    Configuration mConfig;
    RenderThread mThread = null;
    private FuseEgl 	mEgl;
    
	/**
	 * Passed to processTouchpadAsPointer; nothing in this class changes it from 0.
	 */
	int mInstance = 0;
	/**
	 * mWidth and mHeight hold the surface size from surfaceChanged; mRealWidth and mRealHeight
	 * hold the even measured view size from onMeasure.
	 */
	int mWidth;
	int mHeight;
	float mfScreenX;
	float mfScreenY;
	int mRealWidth;
	int mRealHeight;
	/**
	 * API level, parsed from the string Build.VERSION.SDK; it gates immersive flags (19 and up)
	 * and getButtonState (above 13).
	 */
	int mOSVersion=0;
	/**
	 * Size requested through setDispParams; SendEvent applies it to the holder, and
	 * displayLockCanvas compares it with mWidth.
	 */
	int mFixedWidth=0;
	int mFixedHeight=0;
	/**
	 * Set by surfaceChanged and cleared by the render thread, both while holding the mContext
	 * monitor.
	 */
	boolean mSizeChanged;
    boolean mHasSurface = false;
    /**
     * Becomes true on the render thread just before Jni.OnCreate; until then a waiting render
     * thread waits with no timeout.
     */
    boolean mInit = false;   
    
    FuseTouch mTouch ;
    RenderSurface mRenderSurface = null;
    private FuseSensor mSensor = null;    
    private FuseSystem mUtils = null; 

    
    private static native void FuseOnInit(Object context, Object main, Object sensor, Object utils, Object sound, Object egl);

    /**
     * Steps run in this order: window flags, the view (which starts the render thread and creates
     * mEgl), sensor, system utilities, audio, then the native init call that receives them all.
     */
    public MainTask(Activity context, String path, Configuration config)
    {
    	mRenderSurface=null;  
    	mThread = null;
    	mTouch = FuseTouch.getInstance();
    	mEgl = null;
        mSensor = null;
        mAudio = null;
        mInstance = 0;
    	
        mContext = context;
        mAppPath = path;
        // Copied, so onConfigurationChanged compares against the last configuration this class
        // recorded and not against an object the caller may change.
        mConfig = new Configuration(config);
        // Kept for checkInternetConnection, which runs on the render thread.
        mCM = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);   
        
        mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mOSVersion= Integer.valueOf(Build.VERSION.SDK);
        // Immersive sticky mode hides the system bars; the same flags are set again in
        // onWindowFocusChanged and surfaceCreated, because the system can clear them.
        if (mOSVersion >= 19) {
        	int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        			| View.SYSTEM_UI_FLAG_FULLSCREEN
        			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        	mContext.getWindow().getDecorView().setSystemUiVisibility(flags);
        } 

        // The RenderSurface constructor creates and starts the RenderThread, whose constructor
        // assigns mEgl, so mEgl is no longer null when FuseOnInit runs below.
        mRenderSurface = new RenderSurface();    

        mSensor = new FuseSensor(mContext);        

        mUtils = new FuseSystem(mContext);
        
        mAudio = new FuseAudio(mContext);        
        
        FuseOnInit(mContext, this, mSensor, mUtils, mAudio, mEgl);
    }
   
    public SurfaceView GetView()
    {
    	return mRenderSurface;
    }

    // ----------------------------------------------------------------------
    // Canvas option 
    
	private	Bitmap mBitmap = null;
	private	Canvas mCanvas = null;	
	public final Handler mHandler = new Handler();
	/**
	 * Posted by setDispParams and setFormat, so setFixedSize runs on the looper thread of
	 * whichever thread built this object.
	 */
	final Runnable mEventHandler = new Runnable() {
		public void run() {
			MainTask.this.SendEvent();
		}
	};
    
    private void SendEvent()
    {
    	if (mDebug) 
    		Log.i(LOG_TAG, ">SendEvent width:"+ mFixedWidth );
    	// Applies the size that setDispParams stored; surfaceChanged follows with it.
    	mSurfaceHolder.setFixedSize(mFixedWidth, mFixedHeight);
    }

    /**
     * Returns null when a fixed size was requested that differs from mWidth and the canvas clip
     * does not yet span mWidth. For example, with mFixedWidth 640, mWidth 1280 and a clip right
     * edge of 640, the canvas is posted back at once and null is returned. When mFixedWidth equals
     * mWidth, any locked canvas is returned.
     */
    public Canvas displayLockCanvas()
    { 
        mCanvas = mSurfaceHolder.lockCanvas();
    	if (mDebug && mCanvas != null) 
    		Log.i(LOG_TAG, "displayLockCanvas width:"+ mCanvas.getWidth() );
    	
    	if (mDebug && mCanvas != null) 
    		Log.i(LOG_TAG, "displayLockCanvas rect:"+ mCanvas.getClipBounds().right );
    	
    	Canvas canvas = mCanvas;
    	if(mCanvas != null)
    	{
    		if (mFixedWidth!=mWidth && mCanvas.getClipBounds().right!=mWidth) 
            {
    			mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    			canvas = null;
            } 
    		
    	}
        return canvas;
    }

    /**
     * Posts mCanvas, the canvas most recently locked, so it should follow only a displayLockCanvas
     * call that returned non-null.
     */
    public void displayUnlockCanvas()
    { 
        mSurfaceHolder.unlockCanvasAndPost(mCanvas);
    }
	
	public void setFormat(PixelFormat format)
	{
		// The format is not used; this posts SendEvent, which applies the fixed size on the
		// handler's thread.
		mHandler.post(mEventHandler);
	}
	
	/**
	 * Stores the size first and then posts SendEvent, so the handler reads the new values.
	 */
	public void setDispParams(int width, int height)
	{
    	if (mDebug) Log.i(LOG_TAG, ">setDispParams w:"+ width +" h:"+height);
    	
		mFixedHeight =height;
		mFixedWidth =width;
		mHandler.post(mEventHandler);
	}

	/**
	 * Sends 1 when getKeypadChange, comparing against the stored configuration, returns
	 * HARDKEYBOARDHIDDEN_YES, and 0 otherwise. The stored configuration is then updated so that
	 * the next change is compared with this one.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{      
        if (mTouch.getKeypadChange(newConfig, mConfig) == Configuration.HARDKEYBOARDHIDDEN_YES)  
        	Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, 1, 0, 0);	        	
        else
        	Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, 0, 0, 0);
        
        mConfig.updateFrom(newConfig);
        
		return;
	}
	
	public void onLeave()
	{
        // The exit event is sent before Jni.OnDestroy.
        Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Exit, 0, 0, 0);
        Jni.OnDestroy();
	}

	public void onPause(boolean display)
	{
		if (mDebug) Log.i(LOG_TAG, "onPause: "+display);
    	
		if (mSensor != null)
			mSensor.onPause();    	 

		if (mThread != null)
			mThread.onPause(display);
	}

	public void onResume()
	{
		if (mDebug) Log.i(LOG_TAG, "onResume");
    	
		if (mSensor != null)
			mSensor.onResume();

		// true clears only the display-side pause; the thread resumes only once the input-side
		// pause from window focus is cleared too.
		if (mThread != null)
			mThread.onResume(true);
	}
    
	static private native boolean processTouchpadAsPointer(int instance, ViewParent root, boolean join);
	
	
    public class RenderSurface extends SurfaceView implements SurfaceHolder.Callback 
    {  
    	/**
    	 * Index of "R800" in the device model, or -1 when it is absent; the key handlers remap the
    	 * back key only when it was found.
    	 */
    	int m_isZeus=-1;
    	/**
    	 * Last values sent for each axis pair and trigger; events are sent only when a value
    	 * differs from these.
    	 */
    	float	m_oldX=0.0f;
    	float	m_oldY=0.0f;
    	float	m_oldX2=0.0f;
    	float	m_oldY2=0.0f;
    	float	m_oldX3=0.0f;
    	float	m_oldY3=0.0f;
    	float	m_oldLT=0f;
    	float	m_oldRT=0f;
    	
        public RenderSurface() 
        {
            super(MainTask.this.mContext);

            init();
        }

        /**
         * Create our surface and us as its callback.
         */
        private void init() 
        {
            // The holder is stored before the RenderThread is built below, because its constructor
            // passes mSurfaceHolder to FuseEgl.
            mSurfaceHolder = getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            String model = Build.MODEL;
            
            m_isZeus = model.indexOf("R800", 0);
            
            if(mDebug)
            	Log.i(LOG_TAG, "Model:"+model+" Zeus:"+m_isZeus);
            
            // Allows the view to take focus in touch mode so the key handlers below receive
            // events.
            setFocusableInTouchMode(true);
            
            mThread = new RenderThread(mContext);             
            mThread.start();
        }
        
        @Override
        protected void onDetachedFromWindow() 
        {
        	
            // Blocks until the render thread has left its loop, then terminates the whole process
            // with System.exit.
            super.onDetachedFromWindow();
            
            if (mDebug) Log.i(LOG_TAG, "onDetachedFromWindow");
        	
        	mThread.requestExitAndWait();
        	 
            if (mDebug) Log.i(LOG_TAG, "<<<onDetachedFromWindow");
            System.exit(0);
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event)
        {
        	if (mDebug) Log.i(LOG_TAG, "onGenericMotionEvent "+event.getSource());
        	
        	// Events that are not from a joystick are returned unhandled so default handling can
        	// take them.
        	if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
        		return false;
        	
        	InputDevice device = event.getDevice();
        	if (device == null)
        	{
        		if (mDebug) Log.i(LOG_TAG, "onGenericMotionEvent SOURCE_CLASS_JOYSTICK Device=NULL");
        		return false;
        	}
        	
        	// Left stick, values inside the flat zone count as centered
        	float x = event.getAxisValue(MotionEvent.AXIS_X);
        	float y = event.getAxisValue(MotionEvent.AXIS_Y);
        	// Example: with a flat value of 0.1, a reading of 0.05 becomes 0 and a reading of 0.2
        	// is kept as 0.2.
        	if (Math.abs(x) <= device.getMotionRange(MotionEvent.AXIS_X).getFlat())
        		x = 0.0f;
        	if (Math.abs(y) <= device.getMotionRange(MotionEvent.AXIS_Y).getFlat())
        		y = 0.0f;
        	
        	// Right stick
        	float x2 = event.getAxisValue(MotionEvent.AXIS_Z);
        	float y2 = event.getAxisValue(MotionEvent.AXIS_RZ);
        	if (Math.abs(x2) <= device.getMotionRange(MotionEvent.AXIS_Z).getFlat())
        		x2 = 0.0f;
        	if (Math.abs(y2) <= device.getMotionRange(MotionEvent.AXIS_RZ).getFlat())
        		y2 = 0.0f;
        	
        	float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        	float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        	float lTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        	float rTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        	
        	// The last argument tells the native side which control changed: 0 left stick, 1 right
        	// stick, 2 hat, 3 left trigger, 4 right trigger. While the hat moves, a left stick
        	// change in the same event is left for the next event, because m_oldX is not updated.
        	if (hatX == m_oldX3 && hatY == m_oldY3)
        	{
        		if (x != m_oldX || y != m_oldY)
        		{
        			m_oldX = x;
        			m_oldY = y;
        			// Values are multiplied by 65536 and truncated: 0.5 becomes 32768 and -1.0
        			// becomes -65536.
        			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Joystick, (int)(x*65536.0), (int)(y*65536.0), 0);
        		}
        	}
        	else
        	{
        		if (mDebug)
        			Log.i(LOG_TAG, "dpad x:"+hatX+" oldx:"+m_oldX3+" y:"+hatY+" oldy:"+m_oldY3+" keypad:"+mkeyPadEvent);
        		
        		// The raw hat values are stored before the range clamp below, so the next
        		// comparison uses the raw readings.
        		m_oldX3 = hatX;
        		m_oldY3 = hatY;
        		
        		// Out of range hat values are treated as centered
        		if (hatX > 1.0 || hatX < -1.0)
        			hatX = 0.0f;
        		if (hatY > 1.0 || hatY < -1.0)
        			hatY = 0.0f;
        		
        		Jni.OnEvent(Jni.Event_Input, Jni.InputType_Joystick, (int)(hatX*65536.0), (int)(hatY*65536.0), 2);
        		
        		if (mDebug) Log.i(LOG_TAG, "dpad x:"+hatX+" y:"+hatY);
        	}
        	
        	if (x2 != m_oldX2 || y2 != m_oldY2)
        	{
        		m_oldX2 = x2;
        		m_oldY2 = y2;
        		Jni.OnEvent(Jni.Event_Input, Jni.InputType_Joystick, (int)(x2*65536.0), (int)(y2*65536.0), 1);
        	}
        	
        	if (lTrigger != m_oldLT)
        	{
        		m_oldLT = lTrigger;
        		// Triggers use a single axis, so the second value is always 0.
        		Jni.OnEvent(Jni.Event_Input, Jni.InputType_Joystick, (int)(lTrigger*65536.0), 0, 3);
        	}
        	
        	if (rTrigger != m_oldRT)
        	{
        		m_oldRT = rTrigger;
        		Jni.OnEvent(Jni.Event_Input, Jni.InputType_Joystick, (int)(rTrigger*65536.0), 0, 4);
        	}
        	
        	if (mDebug)
        	{
        		String info = "MotionEvent:" + "\r\nDevice: " + device.getName();
        		info = info + "\r\nAction: " + event.getAction();
        		info = info + "\r\nActionIndex: " + event.getActionIndex();
        		info = info + "\r\nActionMasked: " + event.getActionMasked();
        		
        		// The debug dump walks axis ids 0 to 49 and prints only the nonzero ones together
        		// with their ranges.
        		for (int axis = 0; axis < 50; axis++)
        		{
        			double value = event.getAxisValue(axis);
        			if (value != 0.0)
        			{
        				info = info + "\r\n  Axis " + axis + ": " + value;
        				InputDevice.MotionRange range = device.getMotionRange(axis);
        				info = info + "\r\n  max: " + range.getMax();
        				info = info + "\r\n  min: " + range.getMin();
        				info = info + "\r\n  flat: " + range.getFlat();
        				info = info + "\r\n  fuzz: " + range.getFuzz();
        				info = info + "\r\n  range: " + range.getRange();
        			}
        		}
        		
        		Log.i(LOG_TAG, "FuseOnJoystick all:" + info);
        	}
        	
        	return true;
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) 
        {
        	if (mDebug)
        		Log.i(LOG_TAG, "onTouchEvent: x="+event.getX()*mfScreenX+" y ="+event.getY()*mfScreenY);
        	
        	// getButtonState is only called above API 13.
        	if(mOSVersion > 13)
        	{
        		int button = event.getButtonState();
        		//Mouse tertiary button event
        		if(MotionEvent.BUTTON_TERTIARY == button)
        		{
        			// The action is masked with 255; a masked action of 0 (ACTION_DOWN) sends 0 as
        			// the last argument, and any other action sends 1.
        			Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key,button, 0, ((event.getAction()&255) == 0) ? 0 : 1);
        			return true;
        		}
        	}
        	
           	mTouch.onTouchEvent(event);
            return true;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) 
        {
            // Same 65536 scaling as the joystick; returning false leaves the event to default
            // handling after it is forwarded.
            int x = (int)(event.getX()*65536.0);
            int y = (int)(event.getY()*65536.0);
            Jni.OnEvent(Jni.Event_Input, Jni.InputType_TrackBall, x, y, 0);  
        	
            return false;
        }

        // All the nasty zeus key stuff 
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) 
        {  
        	int scancode = keyCode;
        	
        	if(mDebug)
        		Log.i(LOG_TAG, "key down="+keyCode+","+event.getKeyCode()+"\r\n");         	

        	// A keyCode of 0 (KEYCODE_UNKNOWN) is replaced by the hardware scan code, so unmapped
        	// keys still reach native code.
        	if(keyCode == 0)
        	{
        		scancode = event.getScanCode();
        		
        		if(mDebug)
        			Log.i(LOG_TAG, "key down scan="+scancode);
        	}
        	else
        	{
        		if(m_isZeus != -1 && keyCode == KeyEvent.KEYCODE_BACK)
        		{
        			scancode = event.getScanCode();
        			
        			// Only scan code 305 is passed through as is; every other scan code on the
        			// back key is sent as KEYCODE_BACK.
        			if(scancode != 305)
        				scancode = KeyEvent.KEYCODE_BACK;
        			
        			if(mDebug)
        				Log.i(LOG_TAG, "Zeus key down scan="+scancode);
        		}
        	}
        	
        	if( (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) || 
        			(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode==KeyEvent.KEYCODE_DPAD_UP))
        	{
        		mkeyPadEvent = true;
        	}
        	
            // The last argument is 1 for key down; onKeyUp sends 0.
            Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, scancode, 0, 1);
            
            // Volume keys are passed on so the system can change the volume
            boolean callParent = ( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || 
            		(keyCode == KeyEvent.KEYCODE_VOLUME_UP));
    		
            if(callParent)
            	return super.onKeyDown(keyCode, event);
            
    		// Every key except the volume keys is consumed, back included, so default key handling
    		// does not run for it.
    		return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) 
        {  
        	// Mirrors onKeyDown without the D-pad flag, and sends 0 as the last argument.
        	int scancode = keyCode;
        	
        	if(keyCode == 0)
        	{
        		scancode = event.getScanCode();
        		
        		if(mDebug)
        			Log.i(LOG_TAG, "key up scan="+scancode);
        	}
        	else
        	{
        		if(m_isZeus!= -1 && keyCode == KeyEvent.KEYCODE_BACK)
        		{
        			scancode = event.getScanCode();
        			
        			if(scancode != 305)
        				scancode = KeyEvent.KEYCODE_BACK;
        			
        			if(mDebug)
        				Log.i(LOG_TAG, "Zeus key up scan="+scancode);
        		}
        	}
        	
            Jni.OnEvent(Jni.Event_Input, Jni.InputType_Key, scancode, 0, 0);

            boolean callParent = ( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || 
            		(keyCode == KeyEvent.KEYCODE_VOLUME_UP));
    		
            if(callParent)
            	return super.onKeyUp(keyCode, event);
            
    		return true;
        }  

        /**
         * Rounds the measured size down to even dimensions.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Clearing bit 0 rounds down to even: a measured width of 1081 becomes 1080, and 1080
            // stays 1080.
            mRealWidth = getMeasuredWidth() & ~1;
            mRealHeight = getMeasuredHeight() & ~1;
        	
            if (mDebug) Log.i(LOG_TAG, "onMeasure:w="+mRealWidth+" h="+mRealHeight);
            
            setMeasuredDimension(mRealWidth, mRealHeight);
        }
        
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus)
        {
        	if (mDebug) Log.i(LOG_TAG, "onWindowFocusChanged="+hasWindowFocus);
        	
        	// Losing focus pauses the input side only; regaining it reapplies the immersive flags
        	// and clears the input pause.
        	if (!hasWindowFocus)
        		mThread.onPause(false);
        	else
        	{
                if (Integer.valueOf(Build.VERSION.SDK) >= 19) 
                {
                	int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                			| View.SYSTEM_UI_FLAG_FULLSCREEN
                			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                	       	
                	MainTask.this.mContext.getWindow().getDecorView().setSystemUiVisibility(flags);
                }
                mThread.onResume(false);
        	}
        }

        /* Callback invoked when the surface dimensions change. */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
        	if (mDebug) Log.i(LOG_TAG, "surfaceChanged w="+width+" h="+height);
        	
            // Uses the same monitor the render thread waits on; the notify at the end wakes it so
            // it can see the new size and mSizeChanged.
            synchronized (mContext) 
            {
            	mLock.lock();
                mWidth = width;
                mHeight = height;
                // Ratio of surface size to view size, passed to mTouch. Example: a fixed width of
                // 640 on a view measured at 1280 gives 0.5.
                mfScreenX = (float)mWidth / mRealWidth;
                mfScreenY = (float)mHeight / mRealHeight;
                mTouch.setScale(mfScreenX, mfScreenY);
                mSizeChanged = true;
                Jni.OnEvent(Jni.Event_Display, Jni.DisplayType_ReSize, mWidth, mHeight, 0);
                mLock.unlock();
        		mContext.notify();
            }
        }

        public void surfaceCreated(SurfaceHolder holder) 
        {
        	if (mDebug) Log.i(LOG_TAG, "surfaceCreated");
        	
            // No notify is sent here; the waiting render thread is woken by surfaceChanged, which
            // also supplies the nonzero size that needToWait requires.
            mHasSurface = true;
            
        	View rv = MainTask.this.mContext.getWindow().getDecorView().getRootView();
        	if(rv != null) 
        	{
        		ViewParent vp = rv.getParent();
        		if(vp != null) 
        		{
        			if(processTouchpadAsPointer(mInstance, vp, true)) 
        			{
        				if (mDebug) Log.i(LOG_TAG, "processTouchpadAsPointer == true!");
        			}
        			else 
        			{
        				if (mDebug) Log.i(LOG_TAG, "processTouchpadAsPointer == false :(");
        			}
        		}
        	}
      
            if (mOSVersion >= 19) 
            {
            	int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            			| View.SYSTEM_UI_FLAG_FULLSCREEN
            			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            	       	
            	MainTask.this.mContext.getWindow().getDecorView().setSystemUiVisibility(flags);
            }

            // Gives the EGL wrapper the holder to draw on; surfaceDestroyed clears it again.
            mEgl.SetSurfaceHolder(mSurfaceHolder);
        }

        public void surfaceDestroyed(SurfaceHolder holder) 
        {
            // Surface will be destroyed when we return
            mHasSurface = false;
            mEgl.SetSurfaceHolder(null);  
            
        	if (mDebug) Log.i(LOG_TAG, "surfaceDestroyed");
        }
    }

    // ----------------------------------------------------------------------

    class RenderThread extends Thread 
    {
    	static final String LOG_TAG = "FuseThread";
    	static final boolean mDebug = false;
    	  	
    	/**
    	 * While true, the next loop pass runs start-up work: it activates EGL, and on the first
    	 * pass it calls Jni.OnCreate.
    	 */
    	public boolean needStart = true; 
    	
    	/**
    	 * mPaused is set by onPause and cleared by onResume only when both mPausedInput and
    	 * mPausedDisplay are false; mResume asks the next start to send a focus-gained event.
    	 */
    	boolean mPaused = false;
    	boolean mResume = false;
        boolean mFinishRequested = false;
        boolean mPausedInput = false;
        boolean mPausedDisplay = false;
        /**
         * Set from needStart when the pause is handled and sent as the second value of both focus
         * events.
         */
        boolean mWasPausedDisplay = false;
        /**
         * Last connectivity state reported to native code, so a network event is sent only on a
         * change.
         */
        boolean mHasInet = false;

        public RenderThread(Context context) 
        {
        	mEgl = new FuseEgl(mSurfaceHolder);
        }
     
        /**
         * Waits while paused, without a surface, or with a zero or negative size, unless an exit
         * was requested.
         */
        private boolean needToWait()
        {
            return !mFinishRequested && (mPaused || !mHasSurface || mWidth <= 0 || mHeight <= 0);
        }

        @Override
        public void run()
        {
            try 
            {
                // The permit is held for the whole loop and released in finally, even when the
                // wait is interrupted.
                sEglSemaphore.acquire();
                guardedRun();
            } 
            catch (InterruptedException e) 
            {
                // fall thru and exit normally
            } 
            finally 
            {
                sEglSemaphore.release();
            }
        }

        public void guardedRun()  throws InterruptedException
        {
            while(!mFinishRequested) 
            {
                boolean sizeChanged = false;
                int w = 0;
                int h = 0;

                synchronized (mContext) 
                {
                	// Runs once per pause. It sends focus-lost, makes one update call (0 ends the
                	// thread), deactivates EGL if needStart was set by a display pause, and then
                	// sets needStart so that EGL is activated again on resume.
                	if(mPaused)
                	{
                		mWasPausedDisplay = this.needStart;

                		Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Focus, 0, mWasPausedDisplay ? 1 : 0, 0);
                		
                		if(Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Update, 0, 0, 0) == 0)
                			mFinishRequested = true;
                		
                		if(this.needStart)
                			mEgl.Activate(false);

                		this.needStart = true;
                	}
                	
                    while(needToWait()) 
                    {
                    	// After init, native update keeps running while paused, about every 500
                    	// ms; before init, the thread waits until a notify.
                    	if(mInit)
                    	{
                        	if(Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Update, 0, 0, 0) == 0)
                   			{
                        		mFinishRequested = true;
                        		// The continue re-checks needToWait, which returns false once an
                        		// exit is requested, so the loop ends.
                        		continue;
                   			}
                    		
                    		mContext.wait(500);
                    	}
                        else
                        	mContext.wait(0);
                    }
                    
                    if(mFinishRequested)
                    	break;
                    
                    // The size is copied and the flag cleared while the monitor is held, so a
                    // resize arriving later sets the flag again for the next pass.
                    sizeChanged = mSizeChanged;
                    w = mWidth;
                    h = mHeight;
                    mSizeChanged = false;                   
                }             
                
                if(this.needStart)
                {
                	this.needStart = false;

                	// Before the first OnCreate, EGL is not activated here; later starts
                	// reactivate it. sizeChanged is cleared because activation already covers a
                	// pending resize.
                	if(mInit)
                		mEgl.Activate(true);                
                
                	sizeChanged = false;            
                
                	if(!mInit)
                	{
                		mInit = true;
                				
                        File filesDir = mContext.getFilesDir();
            		
                		// The files directory is passed with a trailing slash. A return of 0 ends
                		// EGL and finishes the activity; otherwise the initial keyboard state is
                		// sent, with 0 when the hard keyboard is hidden.
                		if (Jni.OnCreate(mAppPath, filesDir.getAbsolutePath() + "/") == 0)
                		{
                			Log.e(LOG_TAG, "FuseOnCreate failed, aborting");
                			mEgl.end();
                			mContext.finish();
                		}
                		else 
                			Jni.OnEvent(Jni.Event_Input, Jni.InputType_DeviceKeyboard, mConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ? 0 : 1, 0, 0);
                	}
                	else if(mResume)                		
                		Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Focus, 1, mWasPausedDisplay ? 1 : 0, 0);
                
                	mResume = false;
                }
                
                if (sizeChanged) 
                	mEgl.Activate(true);
                
                // Nothing is updated until the surface has a positive size.
                if(w <= 0 || h <= 0)
                	continue;

                // Connectivity is checked on every pass, but an event is sent only when the state
                // changes.
                boolean hasInet = checkInternetConnection();
                
                if (hasInet != mHasInet) 
                {
                	Jni.OnEvent(Jni.Event_Connect, Jni.Connect_Network, 57, hasInet ? 0 : -64, 0);
                	mHasInet = hasInet;
                }
                
                // The lock covers the update call so surfaceChanged cannot deliver a resize during
                // it; a return of 0 unlocks and leaves the loop.
                mLock.lock();
                              
                if (Jni.OnEvent(Jni.Event_Application, Jni.ApplicationType_Update, 0, 0, 0) == 0)
        		{
                	mLock.unlock();
                	break;
        		}

                mLock.unlock();                
            }

            // On any loop exit, EGL is ended and the activity finished; mFinishRequested is set so
            // a later requestExitAndWait returns at once.
            mEgl.end();
            mContext.finish();
            mFinishRequested = true;
        }

        /**
         * Records which source paused. Only a thread past its start (needStart false) is marked
         * paused; needStart then records whether this was a display pause, which decides whether
         * the paused block deactivates EGL.
         */
        public void onPause(boolean fromDisplay)
        {
            if (fromDisplay)
            	mPausedDisplay = true;
            else
            	mPausedInput = true;
            
            if(!needStart)
	            synchronized (mContext) 
	            {
	            	needStart = fromDisplay;
	                this.mPaused = true;
	            }
        }

        public void onResume(boolean forceJustRunIt)
        {
        	// Example: onPause(true) followed by a focus loss; onResume(true) leaves the input
        	// pause in place, and only onResume(false) from focus regain wakes the thread and sets
        	// mResume.
        	synchronized (mContext) 
            {
            	if (forceJustRunIt)
            		mPausedDisplay = false;
            	else
            		mPausedInput = false;
        	
                if (!mPausedInput && !mPausedDisplay)
                {        		
                	mContext.notify();
                	mPaused = false;
                	mResume = true;
                }
            }
        }

        /**
         * Sets the finish flag and notifies under the monitor so a waiting thread wakes, then
         * joins it; an interrupt during join is restored on the calling thread.
         */
        public void requestExitAndWait() 
        {
            if(mFinishRequested)
            	return;
            
            synchronized (mContext) 
            {
                mFinishRequested = true;
                mContext.notify();
            }
            
            try 
            {
                join();
            } 
            catch (InterruptedException ex) 
            {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Any exception from the connectivity service is reported as not connected; a null active
     * network also means false.
     */
    private boolean checkInternetConnection() 
    {
    	boolean connected;
    	try
    	{
    		connected = mCM.getActiveNetworkInfo() != null && mCM.getActiveNetworkInfo().isConnected();
    	} 
    	catch(Exception exc)
    	{
    		connected = false;
    	} 
    	return connected;
    }
}
