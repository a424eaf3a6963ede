package com.zalvavik.whitelabel.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose icon takes the tint set on it in the layout (android:tint).
 */
public class TintableImageButton extends ImageButton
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
