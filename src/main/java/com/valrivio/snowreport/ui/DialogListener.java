/*
 * Callback pair letting a dialog's host learn that the tagged dialog was confirmed, with
 * arguments, or cancelled.
 */
package com.valrivio.snowreport.ui;

import android.os.Bundle;

public interface DialogListener {
		
		public void onDialogOk(String tag, Bundle args);

		public void onDialogCancel(String tag);

}
