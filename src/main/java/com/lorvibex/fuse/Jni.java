/*
 * Declares the Java side of a native bridge: bit flags for log categories checked against a fixed
 * mask, integer codes for event receivers and their event types, and static native entry points
 * for startup, event delivery, audio mixing, logging and byte encryption. Callers pass the integer
 * codes as arguments to the OnEvent family, so both sides must agree on their values. All state is
 * compile-time constants, so the class holds nothing that changes at run time.
 */
package com.lorvibex.fuse;

import java.nio.ByteBuffer;

public class Jni {
	static final String LOG_TAG = "FuseJni";
	static final boolean mDebug = false;

	/**
	 * Each category is a distinct bit, so categories combine with OR, for example kLogFuse |
	 * kLogTouch = 1 | 32 = 33.
	 */
	public static final int kLogFuse = (1 << 0);
	public static final int kLogAudio = (1 << 1);
	public static final int kLogEGL = (1 << 2);
	public static final int kLogSensor = (1 << 3);
	public static final int kLogSystem = (1 << 4);
	public static final int kLogTouch = (1 << 5);
	public static final int kLogWebView = (1 << 6);
	public static final int kLogMainTask = (1 << 7);
	public static final int kLogJNI = (1 << 8);
	public static final int kLogAds = (1 << 9);
	public static final int kLogBilling = (1 << 10);
	public static final int kLogFacebook = (1 << 11);
	public static final int kLogInputDialog = (1 << 12);
	public static final int kLogLicense = (1 << 13);
	public static final int kLogGameServices = (1 << 14);
	public static final int kLogShare = (1 << 15);	
	
	// No log category is enabled
	public static final int kLogMask = 0;
	
	/**
	 * Returns true only when every bit in flags is also set in kLogMask. With the mask at 0,
	 * IsLogging(kLogAudio) computes 0 & 2 = 0, which is not 2, so it returns false. Passing flags
	 * of 0 returns true.
	 */
	public static boolean IsLogging(int flags) {
		return (kLogMask & flags) == flags;
	}

	//Event receivers
	public static final int Event_Application = 0x0;
	public static final int Event_Input = 0x1;
	public static final int Event_System = 0x2;
	public static final int Event_Display = 0x3;
	public static final int Event_Sensor = 0x4;
	public static final int Event_Joystick = 0x5;
	public static final int Event_Connect = 0x6;
	public static final int Event_Media = 0x7;
	public static final int Event_Drm = 6;
	

	//Application
	public static final int ApplicationType_Exit =  0;
	public static final int ApplicationType_Update =  1;
	public static final int ApplicationType_Focus =  2;

	//Input
	public static final int InputType_Key = 0; // Event
	public static final int InputType_Touch =  1; // Event
	public static final int InputType_TrackBall =  2; // Event
	public static final int InputType_TouchPad =  3; // Event
	public static final int InputType_DeviceKeyboard =  4; // Event
	public static final int InputType_Joystick =  5; // Event

	//System
	public static final int SystemType_Dialog =  2; // Event
	public static final int SystemType_Billing =  3; // Event

	//Display
	public static final int DisplayType_ReSize = 0; // Event
	public static final int DisplayType_Format=  1; // Event

	//Sensor
	public static final int SensorType_Accelerometer =  0; // Event

	//Connect
	public static final int Connect_User = 0;
	public static final int Connect_Score = 1;
	public static final int Connect_Drm = 2;
	public static final int Connect_Asset = 3;
	public static final int Connect_Facebook = 4;
	public static final int Connect_Achievements = 5;
	public static final int Connect_Network = 8;
	public static final int Connect_Multiplayer = 10;

	//Drm
	public static final int DrmType_Platform = 0;

	//Media
	public static final int Media_Stopped = 1;
	public static final int Media_Play = 2;
	public static final int Media_Pause = 3;
	public static final int Media_Resume = 4;
	
	//Fuse Logic
	public static native int OnCreate(String path, String encoding);
	public static native int OnEvent(int receiver, int type, int action, int param1, int param2);
	public static native int OnEventMessage(int receiver, int type, int action,  int param1, String param2);
	public static native int OnEventMessage2(int receiver, int type, int action, String param2, String param3);
	/**
	 * size is passed separately from the buffer.
	 */
	public static native int OnEventMessage3(int receiver, int type, int action, int flags, ByteBuffer param2, int size);
	public static native int OnEventMessage4(int receiver, int type, int action, int flags, String param2, byte[] buffer);
	public static native int OnDestroy();
	public static native void AudioMix(ByteBuffer buffer, int frames);
	public static native void Log(String value);
	
	/**
	 * Encrypt values
	 */
	public static native byte[] FuseEncrypt(String value);
	public static native String FuseDecrypt(byte[] value);
	/**
	 * Returns a fixed string literal without making any native call.
	 */
	public static String getBase64Key() {
	
		String result = "YOUR_BASE64_PUBLIC_KEY";
	
		return result;
	}
	
}
