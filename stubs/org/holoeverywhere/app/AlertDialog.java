/* Stand-in for HoloEverywhere's AlertDialog and its Builder (no registry serves HoloEverywhere): wraps the Android ones. */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike HoloEverywhere's AlertDialog, a Dialog subclass, this wrapper is no Dialog and offers
 * only show().
 */
public class AlertDialog {
	private final android.app.AlertDialog mDialog;

	AlertDialog(android.app.AlertDialog dialog) {
		mDialog = dialog;
	}

	public void show() {
		mDialog.show();
	}

	public static class Builder {
		private final android.app.AlertDialog.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setIcon(int iconId) {
			mBuilder.setIcon(iconId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			mBuilder.setTitle(title);
			return this;
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			mBuilder.setItems(items, listener);
			return this;
		}

		public AlertDialog create() {
			return new AlertDialog(mBuilder.create());
		}
	}
}
