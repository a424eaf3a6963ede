package com.zalvavik.whitelabel.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the app's feedback screens; its font comes from the layout (android:fontFamily).
 */
public class CustomFontButton extends Button
{
	public CustomFontButton(Context context)
	{
		super(context);
	}

	public CustomFontButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
