/* Stand-in for HoloEverywhere's TextView (no registry serves HoloEverywhere): the Android TextView. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
