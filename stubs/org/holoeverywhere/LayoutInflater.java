/* Stand-in for HoloEverywhere's LayoutInflater (no registry serves HoloEverywhere): hands out the Android inflater. */
package org.holoeverywhere;

import android.content.Context;

public final class LayoutInflater {

	/**
	 * Returns Android's plain inflater, not a HoloEverywhere inflater subclass.
	 */
	public static android.view.LayoutInflater from(Context context) {
		return android.view.LayoutInflater.from(context);
	}
}
