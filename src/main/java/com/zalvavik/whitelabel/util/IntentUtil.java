package com.zalvavik.whitelabel.util;

import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentUtil
{
	/**
	 * Whether some installed activity can handle the intent.
	 */
	public static boolean isIntentAvailable(PackageManager packageManager, Intent intent)
	{
		return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
