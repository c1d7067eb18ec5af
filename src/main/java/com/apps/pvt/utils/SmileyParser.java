/*
 * Builds one regular expression from six smiley texts and maps each match to its drawable, then
 * lays an ImageSpan over every match in a copy of the text.
 */
package com.apps.pvt.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.apps.pvt.floatsms.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws a few text smileys as images.
 */
public class SmileyParser
{
	private static final String[] SMILEY_TEXTS = {":-)", ":)", ":-(", ":(", ";-)", ";)"};
	/**
	 * Parallel to SMILEY_TEXTS: entry i is the drawable for text i, so both arrays must stay the
	 * same length.
	 */
	private static final int[] SMILEY_RES_IDS = {
		R.drawable.smiley_happy, R.drawable.smiley_happy,
		R.drawable.smiley_sad, R.drawable.smiley_sad,
		R.drawable.smiley_wink, R.drawable.smiley_wink
	};

	private static SmileyParser sInstance;

	private final Context mContext;
	private final Pattern mPattern;
	private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();

	private SmileyParser(Context pContext)
	{
		// The application context is kept, since this singleton outlives any activity that first
		// asks for it.
		mContext = pContext.getApplicationContext();
		StringBuilder _pattern = new StringBuilder();
		for (int i = 0; i < SMILEY_TEXTS.length; i++)
		{
			mSmileyToRes.put(SMILEY_TEXTS[i], SMILEY_RES_IDS[i]);
			if (_pattern.length() > 0) _pattern.append('|');
			// The longer form of each smiley comes first, so ":-)" is not read as "-" and ":)".
			_pattern.append(Pattern.quote(SMILEY_TEXTS[i]));
		}
		mPattern = Pattern.compile(_pattern.toString());
	}

	public static SmileyParser getInstance(Context pContext)
	{
		if (sInstance == null)
		{
			sInstance = new SmileyParser(pContext);
		}
		return sInstance;
	}

	/**
	 * The text with an ImageSpan over each smiley; the smiley's characters stay in the text.
	 */
	public CharSequence addSmileySpans(CharSequence pText)
	{
		// The spans go on a copy, so pText itself is not modified.
		SpannableStringBuilder _builder = new SpannableStringBuilder(pText);
		Matcher _matcher = mPattern.matcher(pText);
		while (_matcher.find())
		{
			// Every match is one of the pattern's own texts, so the map lookup never gives null
			// here.
			int _resId = mSmileyToRes.get(_matcher.group());
			_builder.setSpan(new ImageSpan(mContext, _resId), _matcher.start(), _matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return _builder;
	}
}
