package com.zalvavik.whitelabel.util;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;

import java.io.File;
import java.net.URLConnection;

public class FileUtil
{
	/**
	 * The kinds of media a claim can attach, with the MIME prefix, the usual file extension and
	 * the message shown when a picked file is of another kind.
	 */
	public enum MediaType
	{
		IMAGE("image", ".jpg", Environment.DIRECTORY_PICTURES, R.string.txt_failure_userinput_claimchallenge_notimage),
		VIDEO("video", ".mp4", Environment.DIRECTORY_MOVIES, R.string.txt_failure_userinput_claimchallenge_notvideo);

		private final String mimeTypePrefix;
		private final String fileExtension;
		private final String directory;
		private final int mismatchErrorMessageResId;

		MediaType(String mimeTypePrefix, String fileExtension, String directory, int mismatchErrorMessageResId)
		{
			this.mimeTypePrefix = mimeTypePrefix;
			this.fileExtension = fileExtension;
			this.directory = directory;
			this.mismatchErrorMessageResId = mismatchErrorMessageResId;
		}

		public String getMimeTypePrefix()
		{
			return mimeTypePrefix;
		}

		public String getFileExtension()
		{
			return fileExtension;
		}

		public int getMismatchErrorMessageResId()
		{
			return mismatchErrorMessageResId;
		}
	}

	/**
	 * A new, not yet written file in the app's own media folder, named by the current time; null
	 * when the folder cannot be made.
	 */
	public static File makeOutputMediaFile(MediaType type, Context context)
	{
		File dir = context.getExternalFilesDir(type.directory);
		if (dir == null) dir = new File(context.getFilesDir(), type.directory);
		if (!dir.exists() && !dir.mkdirs()) return null;
		return new File(dir, type.name() + "_" + System.currentTimeMillis() + type.fileExtension);
	}

	/**
	 * The MIME type for the path's extension, or for defaultExt when the path has none; null
	 * when it is not known.
	 */
	public static String getMimeTypeFromFilePath(String path, String defaultExt)
	{
		if (path == null) return null;
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String ext = (dot >= 0) ? name.substring(dot + 1) : defaultExt.replace(".", "");
		ext = ext.toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return (mimeType != null) ? mimeType : URLConnection.guessContentTypeFromName("file." + ext);
	}

	public static boolean hasMediaTypeOf(String mimeType, MediaType type)
	{
		return mimeType != null && mimeType.startsWith(type.mimeTypePrefix + "/");
	}

	public static File getCacheFile(String fileName)
	{
		return new File(App.getContext().getCacheDir(), fileName);
	}
}
