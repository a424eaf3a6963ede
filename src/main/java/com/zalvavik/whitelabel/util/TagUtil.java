package com.zalvavik.whitelabel.util;

/**
 * Views of lists and forms carry a numeric id (a position or a field id) in their tag.
 */
public class TagUtil
{
	public static boolean isIdTag(Object tag)
	{
		return tag instanceof Integer;
	}

	/**
	 * An Integer tag is the id itself; any other tag is parsed from its text, and 0 is returned
	 * when it holds no number.
	 */
	public static int getIdFromTag(Object tag)
	{
		if (tag instanceof Integer) return (Integer) tag;
		try
		{
			return Integer.parseInt(String.valueOf(tag));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
