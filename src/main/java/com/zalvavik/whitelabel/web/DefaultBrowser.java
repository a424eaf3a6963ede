package com.zalvavik.whitelabel.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web pages inside the web view and hands every other kind of link (mail, phone, market,
 * app schemes) to the app that handles it.
 */
public class DefaultBrowser extends WebViewClient
{
	protected final Activity activity;

	public DefaultBrowser(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("http://") || url.startsWith("https://")) return false;
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
		return true;
	}
}
