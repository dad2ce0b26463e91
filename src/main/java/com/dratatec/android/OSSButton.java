/*
 * Button whose text is always set to white in each of its three constructors.
 */
package com.dratatec.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OSSButton extends Button {
	private static Typeface typeface;
	
	public OSSButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public OSSButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public OSSButton(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// isInEditMode is true only in the layout editor preview, where the default text colour is
		// kept.
		if (!isInEditMode()) {
			this.setTextColor(Color.WHITE);
		}
	}

}
