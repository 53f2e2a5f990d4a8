/*
 * Shows the input dialog described by InputDialog's static settings and reports how it closed.
 * onCreate asks for a dialog, and onCreateDialog builds the edit field and either buttons or key
 * handlers from the type's bits. Every way out goes through closeSend, which writes the status and
 * text into the shared result, fires InputDialog.onEvent and finishes. Because closeSend clears
 * mEditText, only the first close sends an event, and later calls from onPause or onDestroy do
 * nothing.
 */
package com.lorvibex.fuse.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvibex.fuse.Jni;

public class InputDialogActivity extends Activity implements View.OnKeyListener {
	
	private static final String LOG_TAG = "Fuse_Input";
	private static boolean mDebug = Jni.IsLogging(Jni.kLogInputDialog);
	/**
	 * Set by onCreateDialog and cleared by closeSend; null means either no dialog has been built
	 * yet or the result has already been sent.
	 */
	private EditText mEditText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mDebug) Log.i(LOG_TAG, "onCreate");
		// The type serves as the dialog id; onCreateDialog builds its dialog without looking at
		// the id it receives.
		showDialog(InputDialog.getType());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(mDebug) Log.i(LOG_TAG, "onConfigurationChanged:");
	}

	private void sendText() {
		if(mDebug) Log.i(LOG_TAG, "sendText:");
	}

	private void closeSend(int iStatus) {
		//Ignore double calls to this function
		if(null==mEditText) {
			return;
		}
		
		String szText = mEditText.getText().toString();
		InputDialog.ResultParams tResult = InputDialog.getResultParams();
		tResult.iStatus = iStatus;
		tResult.szResult = szText;
        // Goes out only after both result fields are set, since onEvent reads them from the shared
        // holder.
        InputDialog.onEvent();
        finish();
        InputMethodManager imm = (InputMethodManager)getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        	// Uses mEditText's window token, so the keyboard is hidden before the field is cleared
        	// below.
        	imm.hideSoftInputFromWindow(mEditText.getApplicationWindowToken(), 0);
        mEditText = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeSend(InputDialog.ResultCode.Cancel.ordinal());
		if(mDebug) Log.i(LOG_TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the activity before a button or key closed the dialog counts as Cancel; after an
		// earlier close this call does nothing.
		closeSend(InputDialog.ResultCode.Cancel.ordinal());
		if(mDebug) Log.i(LOG_TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mDebug) Log.i(LOG_TAG, "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mDebug) Log.i(LOG_TAG, "onStop");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		mEditText = new EditText(this);
		if(mDebug) Log.i(LOG_TAG, "onCreateDialog");
		mEditText.setText(InputDialog.getText());
		// Pick the raw input type from the type flags
		if((InputDialog.getType()&4)==4) {
			mEditText.setRawInputType(32);
		} else if((InputDialog.getType()&8)==8) {
			mEditText.setRawInputType(3);
		} else if((InputDialog.getType()&0x10)==16) {
			mEditText.setRawInputType(2);
		}	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// An empty title or message is left out of the dialog; a null one is still passed to the
		// builder, since "".equals(null) is false.
		if(!"".equals(InputDialog.getTitle())) builder.setTitle(InputDialog.getTitle());
		if(!"".equals(InputDialog.getMsg())) builder.setMessage(InputDialog.getMsg());
		
		builder.setView(mEditText);
		
		// Bit 1 gives two buttons and is checked before bit 2, which gives one; type 3 therefore
		// gets OK and Cancel.
		if((InputDialog.getType()&1)==1) {
			//setup dialog with ok and cancel button
			builder.setPositiveButton(InputDialog.getBut1(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closeSend(InputDialog.ResultCode.Ok.ordinal());
				}
			});
			
			// Closes through closeSend like the other buttons, so the onPause that follows sends
			// nothing more.
			builder.setNegativeButton(InputDialog.getBut2(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closeSend(InputDialog.ResultCode.Cancel.ordinal());
				}
			});
		} else if((InputDialog.getType()&2)==2) {
			//setup dialog with ok button
			builder.setPositiveButton(InputDialog.getBut1(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closeSend(InputDialog.ResultCode.Ok.ordinal());
				}
			});
		} else {
			//setup dialog without buttons, closed from the keyboard
		mEditText.setOnKeyListener(this);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										KeyEvent event) {
				if(mDebug) Log.i(LOG_TAG, "onEditorAction:"+actionId);
				closeSend(InputDialog.ResultCode.Ok.ordinal());
				return true;
			}

		});
		 InputMethodManager imm = (InputMethodManager)getSystemService(
      Context.INPUT_METHOD_SERVICE);
	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		
		return builder.create();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(mDebug) Log.i(LOG_TAG, "onKey:"+keyCode);
		// Stays false, so the field handles the key as usual, unless one of the closing keys below
		// is pressed on key-down.
		boolean bEatEvent = false;
		// Only handle key-down events when the dialog has no buttons
		if((InputDialog.getType()&3)==0 && event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        case KeyEvent.KEYCODE_ENTER:
	        	bEatEvent = true;
	        	closeSend(InputDialog.ResultCode.Ok.ordinal());
	        	break;
	        case KeyEvent.KEYCODE_BACK:
	        	bEatEvent = true;
	        	closeSend(InputDialog.ResultCode.Cancel.ordinal());
	        	break;
	        case KeyEvent.KEYCODE_MENU:
	        	bEatEvent = true;
	        	closeSend(InputDialog.ResultCode.Cancel.ordinal());
	        	break;
	        }
		}
        return bEatEvent;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mDebug) Log.i(LOG_TAG, "onKeyDown:"+keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only records Cancel in the shared result; it neither sends the event nor closes the
			// activity, which is left to closeSend.
			InputDialog.ResultParams tResult = InputDialog.getResultParams();
			tResult.iStatus = InputDialog.ResultCode.Cancel.ordinal();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mDebug) Log.i(LOG_TAG, "onKeyUp:"+keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputDialog.ResultParams tResult = InputDialog.getResultParams();
			tResult.iStatus = InputDialog.ResultCode.Cancel.ordinal();
		}
		return super.onKeyUp(keyCode, event);
	}
}
