/* Stand-in for HoloEverywhere's Button (no registry serves HoloEverywhere): the Android Button. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
