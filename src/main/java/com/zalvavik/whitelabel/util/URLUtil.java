package com.zalvavik.whitelabel.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtil
{
	/**
	 * Builds scheme://domain/path?key=value&..., with each key and value encoded.
	 */
	public static String buildUrl(String scheme, String domain, String path, HashMap<String, Object> params)
	{
		Uri.Builder builder = new Uri.Builder().scheme(scheme).encodedAuthority(domain).appendEncodedPath(path);
		if (params != null)
		{
			for (Map.Entry<String, Object> param : params.entrySet())
			{
				builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
			}
		}
		return builder.build().toString();
	}

	/**
	 * Splits a query string into its decoded keys and values; null when there is no query.
	 */
	public static Map<String, String> parseQueryStringForParams(String query)
	{
		if (query == null) return null;
		Map<String, String> params = new LinkedHashMap<>();
		Uri uri = new Uri.Builder().encodedQuery(query).build();
		for (String key : uri.getQueryParameterNames())
		{
			params.put(key, uri.getQueryParameter(key));
		}
		return params;
	}
}
