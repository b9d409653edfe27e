package com.solvirel.afrikastvandroidtvapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builders of the app's dialogs; the caller shows them.
 */
public class Dialogs {

	// A dialog with a title, a message and one button that calls the listener
	public static AlertDialog errorDialogOneButton(String title, String message, String buttonLabel, DialogInterface.OnClickListener listener, Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonLabel, listener)
				.create();
	}
}
