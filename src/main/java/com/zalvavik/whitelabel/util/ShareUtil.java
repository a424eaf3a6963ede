/*
 * Answers whether sharing is on and builds an ACTION_SEND plain-text intent whose subject is the
 * title and whose text is the title, a line break, and a web link built from the link type's path
 * and the id.
 */
package com.zalvavik.whitelabel.util;

import android.content.Intent;

import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.ui.URLHandlerActivity;

import java.util.HashMap;

public class ShareUtil
{
	public static boolean isSharingAllowed()
	{
		// Both the build-wide menu option and the app's runtime switch must be on.
		return C.optionsMenu.allowSharing && App.isSharingEnabled();
	}

	/**
	 * A plain text share of the title and the web link that URLHandlerActivity opens again, e.g.
	 * http://domain/challenge?id=5.
	 */
	public static Intent createShareIntent(String title, URLHandlerActivity.WebLinkType linkType, String id)
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put(C.connection.url.param.id, id);
		String url = URLUtil.buildUrl(C.connection.url.scheme, C.connection.url.domain, linkType.getUrlPath(), params);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
		return intent;
	}
}
