package com.zalvavik.whitelabel.component.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image button whose icon takes the tint set on it in the layout (android:tint).
 */
public class TintableImageButton extends WordImageButton
{
	public TintableImageButton(Context context)
	{
		super(context);
	}

	public TintableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
