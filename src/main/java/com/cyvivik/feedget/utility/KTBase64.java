package com.cyvivik.feedget.utility;

import android.util.Base64;

import java.nio.charset.Charset;

public class KTBase64
{
	/**
	 * Base64 of the UTF-8 bytes, on one line: "abc" gives "YWJj".
	 */
	public static String encode(String text)
	{
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
