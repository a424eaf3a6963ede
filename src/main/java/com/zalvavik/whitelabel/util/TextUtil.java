package com.zalvavik.whitelabel.util;

import android.text.util.Linkify;
import android.widget.TextView;

public class TextUtil
{
	/**
	 * Shows the text with its web addresses and e-mail addresses as links; null shows nothing.
	 */
	public static void setLinkableText(TextView textView, String text)
	{
		textView.setText(text == null ? "" : text);
		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	}
}
