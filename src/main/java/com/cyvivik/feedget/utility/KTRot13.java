package com.cyvivik.feedget.utility;

public class KTRot13
{
	/**
	 * Shifts ASCII letters by 13 and keeps their case; other characters are left as they are:
	 * "Hello-1" gives "Uryyb-1".
	 */
	public static String rot13Encode(String text)
	{
		StringBuilder builder = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			if (c >= 'a' && c <= 'z')
				c = (char) ('a' + (c - 'a' + 13) % 26);
			else if (c >= 'A' && c <= 'Z')
				c = (char) ('A' + (c - 'A' + 13) % 26);
			builder.append(c);
		}
		return builder.toString();
	}
}
