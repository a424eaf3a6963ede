package com.zalvavik.whitelabel.component.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image button that previews a picture file of the device, read at a reduced size.
 */
public class LocalFileImageButton extends WordImageButton
{
	private static final int PREVIEW_SIZE = 512;

	public LocalFileImageButton(Context context)
	{
		super(context);
	}

	public LocalFileImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows the picture at path; null leaves the image as it is.
	 */
	public void setFilePath(String path)
	{
		if (path == null) return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > PREVIEW_SIZE)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		setImageBitmap(decode(path, options));
	}

	private static Bitmap decode(String path, BitmapFactory.Options options)
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(path)))
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
