/*
 * Replaces decimal character references in text with the characters they name and leaves
 * everything else unchanged, including hexadecimal references.
 */
package com.apps.pvt.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Converter
{
	/**
	 * At most seven digits, so parseInt never overflows: the largest value, 9999999, fits an int.
	 */
	private static final Pattern DEC_NCR = Pattern.compile("&#(\\d{1,7});");

	/**
	 * Decimal character references become their characters: "&#1234;" gives "\u04d2". A
	 * reference past the last code point is kept as written. Null gives null.
	 */
	public static CharSequence convertDecNCR2Char(CharSequence pText)
	{
		if (pText == null) return null;
		Matcher _matcher = DEC_NCR.matcher(pText);
		StringBuffer _result = new StringBuffer();
		while (_matcher.find())
		{
			int _codePoint = Integer.parseInt(_matcher.group(1));
			String _replacement = _matcher.group();
			if (Character.isValidCodePoint(_codePoint))
			{
				_replacement = new String(Character.toChars(_codePoint));
			}
			// quoteReplacement is needed because "&#36;" yields "$", which appendReplacement would
			// otherwise read as a group reference.
			_matcher.appendReplacement(_result, Matcher.quoteReplacement(_replacement));
		}
		_matcher.appendTail(_result);
		return _result.toString();
	}
}
