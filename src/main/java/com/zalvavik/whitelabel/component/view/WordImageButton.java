package com.zalvavik.whitelabel.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that writes its content description across its image, so that a button whose
 * art is a plain placeholder shape shows its word. The word is white with a dark outline, readable
 * on any colour of the shape (and its states) or on a picture; it shrinks to fit the button.
 */
public class WordImageButton extends ImageButton
{
	private static final float LARGEST_TEXT_SP = 12, SMALLEST_TEXT_SP = 7;

	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private StaticLayout layout;
	private CharSequence laidWord;
	private int laidHeight;

	public WordImageButton(Context context)
	{
		this(context, null);
	}

	public WordImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		int width = getWidth() - (int) Math.ceil(paint.getStrokeWidth());
		if (word == null || width <= 0) return;
		if (layout == null || !word.equals(laidWord) || layout.getWidth() != width || laidHeight != getHeight())
			layOut(word, width);

		canvas.save();
		canvas.translate((getWidth() - width) / 2f, (getHeight() - layout.getHeight()) / 2f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		layout.draw(canvas);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		layout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Lays the word out at the largest size at which its longest piece fits the width and its
	 * lines the height; kept until the word or the button's size changes.
	 */
	private void layOut(CharSequence word, int width)
	{
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		float sp = LARGEST_TEXT_SP;
		while (true)
		{
			paint.setTextSize(sp * scaledDensity);
			layout = new StaticLayout(word, paint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
			float longest = 0;
			for (String piece : word.toString().split(" "))
				longest = Math.max(longest, paint.measureText(piece));
			if (sp <= SMALLEST_TEXT_SP || (longest <= width && layout.getHeight() <= getHeight())) break;
			sp--;
		}
		laidWord = word;
		laidHeight = getHeight();
	}
}
