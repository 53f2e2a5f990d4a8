/*
 * Holds the settings for one text-input dialog and its result in static fields, so
 * InputDialogActivity, which Show starts by an intent, can read them through the static getters
 * and write the outcome back into the shared ResultParams. A constructor call must come first,
 * because it stores the settings and creates the result holder. onEvent then passes the status and
 * text to native code through Jni.
 */
package com.lorvibex.fuse.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorvibex.fuse.Jni;

public class InputDialog {
	protected Context m_context;

	private static int m_iType = 0;
	private static String m_szTitle;
	private static String m_szMessage;
	private static String m_szBut1;
	private static String m_szBut2;
	private static String m_szText;
	class ResultParams {
		int iStatus;
		String szResult;
	}
	/**
	 * Created by the first constructor call and reused by every later dialog; until then it is
	 * null, which GetMessage and GetStatus turn into null and 0.
	 */
	private static ResultParams m_tResult;

	public static int getType() {
		return m_iType;
	}
	public static String getTitle() {
		return m_szTitle;
	}
	public static String getMsg() {
		return m_szMessage;
	}
	public static String getBut1() {
		return m_szBut1;
	}
	public static String getBut2() {
		return m_szBut2;
	}
	public static String getText() {
		return m_szText;
	}
	public static ResultParams getResultParams() {
		return m_tResult;
	}

	public InputDialog(
			Activity a,
			int iType,
			String szTitle, 
			String szMessage,
			String szBut1,
			String szBut2,
			String szText) {
		// Save the context
        m_context = a;
        m_iType = iType;
        m_szTitle = szTitle;
        m_szMessage = szMessage;
        m_szBut1 = szBut1;
        m_szBut2 = szBut2;
        m_szText = szText;
        
        if(null==m_tResult) {
        	m_tResult = new ResultParams();
        }
        
        m_tResult.iStatus = 0; //Status unknown
	}
	
	/**
	 * Results travel as ordinals: None is 0, Ok is 1 and Cancel is 2.
	 */
	public static enum ResultCode {
		None,
		Ok,
		Cancel
	}
	
	public static String GetMessage() {
		if(null!=m_tResult) {
			return m_tResult.szResult;
		} else {
			return null;
		}
	}
	
	public static int GetStatus() {
		if(null!=m_tResult) {
			return m_tResult.iStatus;
		} else {
			return 0;
		}
	}
	
	public static void onEvent() {
		// Event type and id of the input dialog close event
		Jni.OnEventMessage(
				Jni.Event_System,
				Jni.SystemType_Dialog,
				m_tResult.iStatus,
				0,
				m_tResult.szResult);
	}
	
	/**
	 * Resets the status to None and returns 1 as soon as the activity is started, before the user
	 * answers; the result arrives later through onEvent.
	 */
	public int Show() {
		m_tResult.iStatus = 0;
		
        // Create a new intent to launch the class
        Intent tIntent = new Intent(m_context, InputDialogActivity.class);
        // start it
        m_context.startActivity(tIntent);
        
        return 1;
	}
}
