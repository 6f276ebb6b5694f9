/* Stand-in for HoloEverywhere's ProgressDialog (no registry serves HoloEverywhere): the Android ProgressDialog. */
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}
}
