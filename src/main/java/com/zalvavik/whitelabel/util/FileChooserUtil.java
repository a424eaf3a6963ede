package com.zalvavik.whitelabel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileChooserUtil
{
	/**
	 * The file path behind a picked URI: the path of a file URI, or the data column of a media
	 * content URI; null when the provider gives none.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null) return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
		String[] columns = {MediaStore.MediaColumns.DATA};
		try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getString(cursor.getColumnIndexOrThrow(columns[0]));
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
