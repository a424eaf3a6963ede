package com.zalvavik.whitelabel.web;

import android.app.Activity;

import im.delight.android.webview.AdvancedWebView;

/**
 * Shows a PDF through an online document viewer page, scaled to the width of the view.
 */
public class PDFBrowser extends DefaultBrowser
{
	public PDFBrowser(Activity activity)
	{
		super(activity);
	}

	/**
	 * Sets the web view up for the viewer page at url and returns the same web view.
	 */
	public static AdvancedWebView initializeSettings(AdvancedWebView webView, String url)
	{
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		return webView;
	}
}
