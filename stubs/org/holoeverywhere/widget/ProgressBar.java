/* Stand-in for HoloEverywhere's ProgressBar (no registry serves HoloEverywhere): the Android ProgressBar. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
