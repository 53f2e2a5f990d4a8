package com.lorvibex.fuse;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Base for API-specific touch handlers. Each subclass instance is built only when its Holder is
 * first used, so a class using newer APIs is never loaded on an older release.
 */
abstract class FuseTouch
{
	// Debug flag
	private static boolean mDebug = Jni.IsLogging( Jni.kLogTouch );
	
	/** Get new touch event */
	abstract public boolean onTouchEvent( MotionEvent event );
	
	/** Native event type */
	static final int PEVENT_JOYSTICK = 41;		// Joystick event
		
	/** Joystick identifier */
	static final int PJOYSTICK_STICK = 1;	// One stick identifier

	/** Get the setting for a new keyboard change */
	public abstract int getKeypadChange( Configuration oldConfig, Configuration newConfig );
	
	/** Set the screen scale factors for calculating the coordinates */
	public abstract void setScale( float x, float y );
	
	/** Construct the FuseTouch object of the right class based on the android version number */
	public static FuseTouch getInstance()
	{
		FuseTouch instance;
		
		// Pick the touch handling by API level
		int version = Integer.valueOf(Build.VERSION.SDK).intValue();
		// API 5 is Eclair and API 9 is Gingerbread. Each branch's Jni.OnEvent call runs before the
		// instance is returned, so it precedes any touch event from that instance.
		if( version < 5 )
		{
			if( mDebug )
				Log.i( "TouchScreen", "Pre Eclair" );
			
			// Single touch only
			Jni.OnEvent( Jni.Event_Input, Jni.InputType_Touch, 0, 0, 0);  

			// Use pre eclair touch management
			instance = PreEclair.Holder.sInstance;
		}
		else
		if( version < 9 )
		{
			if( mDebug )
				Log.i( "TouchScreen", "Pre Ginger" );

			// Use eclair+ multitouch definitions
			Jni.OnEvent( Jni.Event_Input, Jni.InputType_Touch, 0, 0, 0x00010000 );  
			
			// Use pre gingerbread touch managment
			instance = EclairAndBeyond.Holder.sInstance;
		}
		else
		{
			if( mDebug )
				Log.i( "TouchScreen", "Ginger and later" );

			// Use eclair+ multitouch definitions
			Jni.OnEvent( Jni.Event_Input, Jni.InputType_Touch, 0, 0, 0x00010000 );  
			
			// We need at least gingerbread because it uses some APIs introduced with this release
			instance = Gingerbread.Holder.sInstance;
		}
		
		return instance;
	}
	
	/**
	 * This singleton manages the old style touch Pre Eclair
	 *
	 */
	private static class PreEclair extends FuseTouch
	{
		/** Private constructor to prevent direct creation */
		private PreEclair() {}
		
		/** Singleton instance helper */
		private static class Holder
	    {
	        private static final PreEclair sInstance = new PreEclair();
	    }
		
		/** Set the display scale to allow to fix coordinates */
		public void setScale( float x, float y )
		{
			// Just remember
			m_fScreenXScale = x;
			m_fScreenYScale = y;
		}
		
		/** Get new touch event */
		public boolean onTouchEvent( MotionEvent event )
		{
			int action = event.getAction();
			
			if( mDebug )
				Log.i( "FuseTouch Pre", "action:" + action ); // NON-LOCALIZABLE
			
			// Keep the action in the low byte and move the id bits up by 8
			int newAction = ( action & 0xff ) | ( ( action & 0xff00 ) << 8 );
			// Coordinates are multiplied by the setScale factors and truncated; x 100.7 at scale
			// 1.5 gives 151.
			Jni.OnEvent( 
						Jni.Event_Input,
						Jni.InputType_Touch,
						(int)(event.getX()*m_fScreenXScale), 
						(int)(event.getY()*m_fScreenYScale), 
						newAction );
				
			return true;
		}

		/** Keyboard change, no support for page up, page down key detection */
		public int getKeypadChange( Configuration oldConfig, Configuration newConfig )
		{
			// Keypad value to be returned, 0 when nothing changed
			int keypadChange = 0; 
			
			// See what's change, only support hardkeyboard hidden detection
			if( oldConfig.hardKeyboardHidden != newConfig.hardKeyboardHidden )
			{
				// Gives 2 when the hard keyboard was showing before the change and 1 otherwise. It
				// stays 0 when nothing changed.
				keypadChange = 
						(oldConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ) ? 
						2 : 1;
			}
			
			// Done
			return keypadChange;
		}

		/** Screen scale factor, the touch coordinates are reported in screen size */
		private float m_fScreenXScale = 1.0f;
		private float m_fScreenYScale = 1.0f;
	}
	
	/**
	 * This singleton manages the multitouch Eclair and beyond
	 * Pre gingerbread
	 *
	 */
	private static class EclairAndBeyond extends FuseTouch
	{
		/** Private constructor to prevent direct creation */
		private EclairAndBeyond() {}
		
		/** Singleton instance helper */
		private static class Holder
	    {
	        private static final EclairAndBeyond sInstance = new EclairAndBeyond();
	    }
		
		/** Set the display scale to allow to fix coordinates */
		public void setScale( float x, float y )
		{
			// Just remember
			m_fScreenXScale = x;
			m_fScreenYScale = y;
		}

		/** Get new touch event */
		public boolean onTouchEvent( MotionEvent event )
		{
			int action = event.getAction();
			
			if( mDebug )
				Log.i( "FuseTouch Eclair", "action:" + action ); // NON-LOCALIZABLE

			// Single touch events
			if( action < MotionEvent.ACTION_POINTER_DOWN )
			{
				int count = 1;
				if( action == MotionEvent.ACTION_MOVE )
					count = event.getPointerCount();
				for( int ii=0; ii < count; ii++ )
				{
					action = event.getAction();
					
					// Get the id for this pointer
					int id = event.getPointerId( ii );
					
					// Get the index for this id
					int index = event.findPointerIndex( id );
					
					// Create new action word: action in the low byte, id + 1 from bit 16
					int newAction = ( action & 0xff ) | ( ( id + 1 ) << 16 );
					
					// The id field holds id + 1, so id 0 is sent as 0x00010000 with the action,
					// and a reported pointer never has a zero id field.
					Jni.OnEvent( 
							Jni.Event_Input,
							Jni.InputType_Touch,
							(int)(event.getX(index)*m_fScreenXScale), 
							(int)(event.getY(index)*m_fScreenYScale), 
							newAction );
				}
			}
			else
			{
				// The bits above the low byte are the finger's pointer index; its id is looked up
				int id = event.getPointerId( action >> 8 ); 
				if( id == 0 )
					id = event.getPointerId( 0 );

				// Get the index for this id
				int index = event.findPointerIndex( id );
				// When no pointer has this id, the id itself is used as the index.
				if( index < 0 ) index = id;
				// Create new action word: action in the low byte, id + 1 from bit 16
				int newAction = ( action & 0xff ) | ( ( id + 1 ) << 16 );
				
				// Generate event
				Jni.OnEvent( 
						Jni.Event_Input,
						Jni.InputType_Touch,
						(int)(event.getX(index)*m_fScreenXScale), 
						(int)(event.getY(index)*m_fScreenYScale), 
						newAction );
			}
			return true;
		}

		/** Keyboard change, no support for page up, page down key detection */
		public int getKeypadChange( Configuration oldConfig, Configuration newConfig )
		{
			// Keypad value to be returned, 0 when nothing changed
			int keypadChange = 0; 
			
			// See what's change, hard keyboard first
			if( oldConfig.hardKeyboardHidden != newConfig.hardKeyboardHidden )
			{
				// A hard keyboard change takes precedence, so a navigation change in the same
				// update is not reported.
				keypadChange = 
						(oldConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ) ? 
						2 : 1;
			}
			// Then the navigation keys
			else
			if( oldConfig.navigationHidden != newConfig.navigationHidden )
			{
				keypadChange = 
						(oldConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO ) ? 
						2 : 1;
			}

			// Done
			return keypadChange;
		}
		
		/** Screen scale factor, the touch coordinates are reported in screen size */
		private float m_fScreenXScale = 1.0f;
		private float m_fScreenYScale = 1.0f;
	}
	
	/**
	 * This singleton manages the multitouch from Gingerbread on,
	 * with support for a touch navigation pad used as two sticks
	 *
	 */
	private static class Gingerbread extends FuseTouch
	{
		/** Private constructor to prevent direct creation */
		private Gingerbread() 
		{
		}

		/** Get new touch event */
		public boolean onTouchEvent( MotionEvent event )
		{
			int action = event.getAction();
			// This is an exact match, so a device reporting any extra source bits takes the
			// ordinary touch path.
			if( InputDevice.SOURCE_TOUCHPAD == event.getSource() )
			{
				// Map the position on the navigation pad onto one of two sticks,
				// left half is the first stick, right half the second one; up is positive
				final int TWOSTICK_WIDTH = 644;
				final int TWOSTICK_HEIGHT = 240;
				final int STICK_SIZE = 128;
				// The left stick is centred at x 128 (644/5) and the right at 516 (644-128). Both
				// cover 128 pixels each side horizontally and 120 each side of y 120.
				final int XSTICK_OFFSET = TWOSTICK_WIDTH/5;
				final int YSTICK_OFFSET = TWOSTICK_HEIGHT/2;
				final int STICK1_ID = 0;
				final int STICK2_ID = 1;
				
				int x = (int) (event.getX());
				int y = (int) (event.getY());

				int id = STICK1_ID; 
				int currXStickOffset = XSTICK_OFFSET;
				int currYStickOffset = YSTICK_OFFSET;
				if( x > TWOSTICK_WIDTH/2 )
				{
					id = STICK2_ID;
					currXStickOffset = TWOSTICK_WIDTH - STICK_SIZE;
					currYStickOffset = TWOSTICK_HEIGHT/2;
				}
				
				currYStickOffset = TWOSTICK_HEIGHT/2 - y;
				// Full deflection is 65536. On the left stick, x 192 gives 65536*64/128 = 32768,
				// and y 60 gives 65536*60/120 = 32768, with up positive. These are raw pad
				// coordinates, not scaled by setScale.
				int joyX = 65536*(x - currXStickOffset)/(STICK_SIZE);
				int joyY = 65536*currYStickOffset/(TWOSTICK_HEIGHT/2);
				// Touches outside the stick are clamped; x 322 would give 99328 and becomes 65536.
				if( joyX > 65536 ) joyX = 65536;
				if( joyX < -65536 ) joyX = -65536;
				if( joyY > 65536 ) joyY = 65536;
				if( joyY < -65536 ) joyY = -65536;
				// Lifting the finger centres the stick.
				if( action == MotionEvent.ACTION_UP )
					joyX = joyY  = 0;

				// The last argument carries the stick id, 0 for left and 1 for right, instead of
				// an action word.
				Jni.OnEvent( Jni.Event_Input, Jni.InputType_TouchPad, joyX, joyY, id );
			}
			else
			{
				int count = event.getPointerCount();

				// If it's a moved events
				if( action == MotionEvent.ACTION_MOVE && count > 1 )
				{
					// Multiple pointers down, report every active id and its values
					for( int ii=0; ii < count; ii++ )
					{
						// Get the id for this pointer
						int id = event.getPointerId( ii );
						
						// Get the index for this id
						int index = event.findPointerIndex( id );
						
						// Create new action word: action in the low byte, id + 1 from bit 16
						int newAction = ( action & 0xff ) | ( ( id + 1 ) << 16 );
						
						Jni.OnEvent( 
								Jni.Event_Input,
								Jni.InputType_Touch,
								(int)(event.getX(index)*m_fScreenXScale), 
								(int)(event.getY(index)*m_fScreenYScale), 
								newAction );
					}
				}
				else
				{
					// The bits above the low byte are the finger's pointer index; its id is looked up
					int id = event.getPointerId( action >> 8 ); 
					if( id == 0 )
						id = event.getPointerId( 0 );

					// Get the index for this id
					int index = event.findPointerIndex( id );
					if( index < 0 ) index = id;
					// Create new action word: action in the low byte, id + 1 from bit 16
					int newAction = ( action & 0xff ) | ( ( id + 1 ) << 16 );
					
					// Generate event
					Jni.OnEvent( 
							Jni.Event_Input,
							Jni.InputType_Touch,
							(int)(event.getX(index)*m_fScreenXScale), 
							(int)(event.getY(index)*m_fScreenYScale), 
							newAction );
				}
			}
			return true;
		}
		
		/** Get the setting for a new keyboard change */
		public int getKeypadChange( Configuration oldConfig, Configuration newConfig )
		{
			// Keypad value to be returned, 0 when nothing changed
			int keypadChange = 0; 
			
			// See what's change, hard keyboard first
			if( oldConfig.hardKeyboardHidden != newConfig.hardKeyboardHidden )
			{
				keypadChange = 
						(oldConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ) ? 
						2 : 1;
			}
			// Then the navigation keys
			else
			if( oldConfig.navigationHidden != newConfig.navigationHidden )
			{
				keypadChange = 
						(oldConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO ) ? 
						2 : 1;
			}

			// Done
			return keypadChange;
		}
		public void setScale( float x, float y )
		{
			// Just remember
			m_fScreenXScale = x;
			m_fScreenYScale = y;
		}

		/** Logging is off for this class */
		static final boolean mDebug = false;

		/** Screen scale factor, the touch coordinates are reported in screen size */
		private float m_fScreenXScale = 1.0f;
		private float m_fScreenYScale = 1.0f;

		/** Singleton instance helper */
		private static class Holder
	    {
	        private static final Gingerbread sInstance = new Gingerbread();
	    }
	}
}
