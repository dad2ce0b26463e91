/*
 * TextView that sets its text to a dark grey, rgb(77, 77, 77), from each of its three
 * constructors.
 */
package com.dratatec.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class OSSTextView extends TextView {
	private static Typeface typeface;
	
	public OSSTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public OSSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OSSTextView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// In the layout editor preview isInEditMode is true, so the default text colour is kept
		// there.
		if (!isInEditMode()) {
			this.setTextColor(Color.rgb(77, 77, 77));
		}
	}

}
