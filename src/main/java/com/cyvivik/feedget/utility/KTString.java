package com.cyvivik.feedget.utility;

import java.text.Normalizer;

public class KTString
{
	/**
	 * "Crème brûlée" gives "Creme brulee": the text is decomposed (NFD) and the combining marks
	 * removed.
	 */
	public static String removeAccent(String text)
	{
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
