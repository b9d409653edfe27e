package com.solvirel.afrikastvandroidtvapp;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Implemented by screens that report errors to the user in a dialog.
 */
public interface IErrorHandler {

	void showErrorDialog(String dialogHeader, String textMessage, String buttonLabel, DialogInterface.OnClickListener listener, Context context);
}
