/* Stand-in for HoloEverywhere's ListView (no registry serves HoloEverywhere): the Android ListView. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
