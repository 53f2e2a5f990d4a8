package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Feeds accelerometer readings to native code, with the axes remapped so they follow the current
 * screen orientation rather than the device's natural one.
 */
public class FuseSensor implements SensorEventListener
{
	// Data
	private SensorManager m_sensormanager;
	private Sensor m_sensor;
	private Display m_display;

	Activity mContext;
	static final String LOG_TAG = "FuseSensor"; 

	// Debug flag
	private static boolean mDebug = Jni.IsLogging( Jni.kLogSensor );
	
	// State
	boolean mSensorOn = false;
	boolean mHasSensor = false;
	/**
	 * Software rotation used to remap the axes. It stays in 0..3 because +1 is only applied to 0
	 * or 2, and -1 only to 1 or 3.
	 */
	int mRotation = 0;
	int mDisplayRotation = Surface.ROTATION_0;
	
	// Measure the number of SensorEvent per second onSensorChanged
	long mLastTick = 0;
	long mCount = 0;
	
	/** Constructor */
	public FuseSensor(Activity context) 
    {
		// Init
		m_sensor = null;

    	// Get a pointer to the native context
    	mContext = context;

    	// Get handles
		m_sensormanager = (SensorManager) mContext.getSystemService( Context.SENSOR_SERVICE );
		if (m_sensormanager != null)
		{
			// Get the current display rotation
			m_display = ( (WindowManager) mContext.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
			mDisplayRotation = m_display.getOrientation();
			
			// Start from the display rotation
			mRotation = mDisplayRotation;
			
			/* DisplayRotation effectively means how the device is held
			* 0 = natural orientation
			* 1 = rotated 90 degrees
			* 2 = rotated 180 degrees
			* 3 = rotated 270 degrees
			*/
			
			int width = m_display.getWidth();
			int height = m_display.getHeight();
			
			// Shift the rotation by one step when the current screen is wider than high
			if( width > height && (mDisplayRotation == Surface.ROTATION_0 || mDisplayRotation == Surface.ROTATION_180 ) )
			{
				// A wide screen at rotation 0 or 180 means the natural orientation is landscape,
				// so the axes shift a quarter turn: 0 becomes 1 and 2 becomes 3.
				mRotation = mDisplayRotation + 1;
			}
			else
			if( width > height && (mDisplayRotation == Surface.ROTATION_90 || mDisplayRotation == Surface.ROTATION_270 ) )
			{
				mRotation = mDisplayRotation - 1;
			}

			if( mDebug )
				Log.i( LOG_TAG, 
										"Rotation=" + Integer.toString(mDisplayRotation) + 
										" width=" + Integer.toString(width) + 
										" height" + Integer.toString(height) +
										" new rotation" +  Integer.toString(mRotation)	); 
	
			// Find the accelerometer among all sensors
			List<Sensor> sensors = m_sensormanager.getSensorList( Sensor.TYPE_ALL );
			int acckIndex = -1;
			for( int ii=0; ii < sensors.size(); ii++ ) 
			{
				if( mDebug )
					Log.i( "Sensor type:",  Integer.toString( sensors.get(ii).getType()) + 
												  " max:" +	sensors.get(ii).getMaximumRange() +
												  " res:" + sensors.get(ii).getResolution() );
				
				if( sensors.get(ii).getType() == Sensor.TYPE_ACCELEROMETER )
				{
					acckIndex = ii;
					// With logging on, keep going to list all sensors
					if( !mDebug )
						break;
					Log.i( "Sensor ACC:", "" + ii );
				}
			} 

			// Without an accelerometer, mHasSensor stays false and ActivateAccelerometer always
			// returns false without touching the manager.
			if( acckIndex >= 0 )
			{
				m_sensor = sensors.get( acckIndex );
				mHasSensor = true;
				mSensorOn = false;
		    	// Default value for pitch and roll
		    	Jni.OnEvent( Jni.Event_Sensor, Jni.SensorType_Accelerometer, 0, 0, 0 );
			}
		}
    }

	/** Activate accelerometer events */
	public boolean ActivateAccelerometer( boolean bOn )
	{
		// Registration only changes when the requested state differs, so repeated calls never
		// register the listener twice.
		if( mHasSensor )
		{
			// Only if it's not already the target state
			if( bOn != mSensorOn )
			{
				// Remember and activate new state
				mSensorOn = bOn;
				if( !mSensorOn )
					m_sensormanager.unregisterListener( this );
				else
					m_sensormanager.registerListener( this, m_sensor, mUpdateInterval );
			}
		}
		return mHasSensor && mSensorOn;
	}
	
	/** Got new sensor data */
	@Override
	public void onSensorChanged( SensorEvent event )
	{
		// If it's the ACK event
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
			// Zero means no timing window has started yet. onResume resets it to zero.
			if( mLastTick == 0 )
				mLastTick =	System.currentTimeMillis();
			
			// Every 1000 events measure the elapsed time and recheck the display rotation
			if( mCount == 1000 )
			{
				// Reset count
				mCount = 0;
				
				// See how much time there was between now and last reset
				long newTick =	System.currentTimeMillis();
				// Milliseconds taken by 1000 events; for example, 20000 ms means 50 events per
				// second.
				long elapse = newTick - mLastTick;
				if( mDebug )
					Log.i( "Ticks:", "" + elapse );	
				mLastTick = newTick;

				// Check the display rotation again, based on that calculate and save the software rotation 
				int rotation =  m_display.getOrientation();
				// Display rotation is only rechecked here, so a change is picked up within 1000
				// events, about 20 s at 50 events per second.
				if( rotation != mDisplayRotation )
				{
					mDisplayRotation = rotation;
					mRotation = rotation;

					int width = m_display.getWidth();
					int height = m_display.getHeight();
					
					// Same fix as above
					if( width > height && (mDisplayRotation == Surface.ROTATION_0 || mDisplayRotation == Surface.ROTATION_180 ) )
					{
						mRotation = mDisplayRotation + 1;
					}
					else
					if( width > height && (mDisplayRotation == Surface.ROTATION_90 || mDisplayRotation == Surface.ROTATION_270 ) )
					{
						mRotation = mDisplayRotation - 1;
					}
				}
			}
			mCount++;
			
			// Save new coordinates after converting to fixed point
			final float FIXP_SCALE = 6553.0f;
			// Fixed point at 6553 per unit, so 9.81 becomes 64284. The cast truncates toward zero.
			int[] values = new int[3];
			for( int ii=0; ii < 3; ii++ )
			{
				values[ii] = (int) (event.values[ii]*FIXP_SCALE);
			}
			
			// Post new event to native code
			final int PEVENT_CONTROLLER = 4;
			final int PCONTROLLER_IDENTIFIER = 0;
			// At 90 the native x is the sensor y and the native y is minus the sensor x. The z
			// axis is never changed.
			if( mRotation == Surface.ROTATION_90 )
				Jni.OnEvent( PEVENT_CONTROLLER, PCONTROLLER_IDENTIFIER, values[1], -values[0], values[2] );
			else
			if( mRotation == Surface.ROTATION_180 )
				Jni.OnEvent( PEVENT_CONTROLLER, PCONTROLLER_IDENTIFIER, -values[0], -values[1], values[2] );
			else
			if( mRotation == Surface.ROTATION_270 )
				Jni.OnEvent( PEVENT_CONTROLLER, PCONTROLLER_IDENTIFIER, -values[1],  values[0], values[2] );
			// Any other rotation is passed unchanged
			else
				Jni.OnEvent( PEVENT_CONTROLLER, PCONTROLLER_IDENTIFIER,  values[0],  values[1], values[2] );
		}
	}
	
	/** Accuracy changed */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if( mDebug )
			Log.i( LOG_TAG, "onAccuracyChanged=" + Integer.toString(accuracy));
	}

	/** Pause */
	public void onPause() 
	{
		// mSensorOn is kept, so onResume registers again without a new ActivateAccelerometer call.
		if(mSensorOn)
			m_sensormanager.unregisterListener(this);
	}

	/** Resume */
	public void onResume()
	{
		if(mSensorOn)
			m_sensormanager.registerListener(this, m_sensor, mUpdateInterval);	    
		// Counters are reset so the first timing window after resume does not include the paused
		// time.
		mCount = 0;
		mLastTick = 0;
	}

	// Sensor delay used when registering for accelerometer updates
	int mUpdateInterval = SensorManager.SENSOR_DELAY_GAME;
	
	// Last interval
	int mLastInterval = SensorManager.SENSOR_DELAY_GAME*3;
}
