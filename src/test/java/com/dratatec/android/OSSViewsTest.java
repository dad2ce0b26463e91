/*
 * Checks that OSSButton and OSSTextView set their text colour in both the code constructor and the
 * one that takes attributes from layout XML: white for the button, grey 77, 77, 77 for the text
 * view.
 */
package com.dratatec.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OSSViewsTest {
    private Activity activity;
    private AttributeSet fromXml;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(DrataTecActivity.class).setup().get();
        // One text attribute is enough to build a real AttributeSet for the XML constructor.
        fromXml = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Play").build();
    }

    @Test
    public void buttonTextIsWhite() {
        assertEquals(Color.WHITE, new OSSButton(activity).getCurrentTextColor());
        assertEquals(Color.WHITE, new OSSButton(activity, fromXml).getCurrentTextColor());
    }

    @Test
    public void textViewTextIsDarkGray() {
        assertEquals(Color.rgb(77, 77, 77), new OSSTextView(activity).getCurrentTextColor());
        assertEquals(Color.rgb(77, 77, 77), new OSSTextView(activity, fromXml).getCurrentTextColor());
    }
}
