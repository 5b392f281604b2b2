package com.obderex.parser;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.obderex.R;
import com.obderex.theme.Theme;

/**
 * Wraps text in colour and bold spans for the chat display; init(Context) must run before
 * formatError.
 */
public final class MessageFormatter {
	/**
	 * Built once on first use, so later changes to the theme's "stars" colour are not picked up.
	 */
	private static CharSequence mStars = null;
	private static CharSequence ERROR;

	public static void init(Context c) {
		ERROR = c.getText(R.string.error);
	}

	/**
	 * Color a char sequence
	 * @param in CharSequence
	 * @param color int
	 * @return CharSequence
	 */
	public static CharSequence colorText(CharSequence in, int color) {
		return colorText(in, color, false);
	}

	/**
	 * Color a char sequence
	 * @param in CharSequence
	 * @param color int
	 * @param beforeFirstCharacter boolean
	 * @return CharSequence
	 */
	public static CharSequence colorText(CharSequence in, int color, boolean beforeFirstCharacter) {
		// Spans cover the whole text; an empty input gives a zero-length span.
		SpannableString from = new SpannableString(in);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		// With EXCLUSIVE_EXCLUSIVE the colour does not spread to text inserted at either end, so
		// appending after the prefix leaves the new text uncoloured; INCLUSIVE_INCLUSIVE lets the
		// colour grow with the text.
		from.setSpan(colorSpan, 0, in.length(), beforeFirstCharacter ? Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				: Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return from;
	}

	/**
	 * Set the text bold
	 * @param in CharSequence
	 * @return CharSequence
	 */
	public static CharSequence boldText(CharSequence in) {
		SpannableString from = new SpannableString(in);
		StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		from.setSpan(boldSpan, 0, in.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return from;
	}

	/**
	 * Creates a CharSequence with (Error) in bold and your text, all in the error color.
	 * @param in CharSequence
	 * @return CharSequence
	 */
	public static CharSequence formatError(CharSequence in) {
		// For example, ERROR "Error" and in "timeout" give "(Error) timeout" with "Error" in bold
		// and the whole line in the error colour.
		CharSequence out = boldText(ERROR);
		SpannableStringBuilder withFrom = new SpannableStringBuilder("(");
		withFrom.append(out);
		withFrom.append(") ");
		withFrom.append(in);
		return colorText(withFrom, Theme.get().getColor("error"));
	}
	
	/**
	 * Creates a CharSequence with your text preceded by stars, in the information color
	 * @param in CharSequence
	 * @return CharSequence
	 */
	public static CharSequence formatInfo(CharSequence in) {
		// The stars keep their own colour, and the message text gets the information colour.
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(stars());
		stringBuilder.append(colorText(in, Theme.get().getColor("information")));
		return stringBuilder;
	}

	/**
	 * Creates a CharSequence with your text preceded by stars
	 * @param in CharSequence
	 * @param color int
	 * @return CharSequence
	 */
	public static CharSequence formatWithStars(CharSequence in, int color) {
		return formatWithStars(in, color, false);
	}

	/**
	 * Creates a CharSequence with your text preceded by stars
	 * @param in CharSequence
	 * @param color int
	 * @param beforeFirstCharacter boolean
	 * @return CharSequence
	 */
	public static CharSequence formatWithStars(CharSequence in, int color, boolean beforeFirstCharacter) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(stars());
		stringBuilder.append(colorText(in, color, beforeFirstCharacter));

		return stringBuilder;
	}

	/**
	 * Creates a CharSequence with only stars in your theme color.
	 * @return CharSequence
	 */
	public static CharSequence stars() {
		if (mStars == null) {
			// Result is "** " followed by the text; the trailing space sets the prefix apart from
			// the message.
			CharSequence tmpStars = new SpannedString("** ");
			mStars = colorText(tmpStars, Theme.get().getColor("stars"), true);
		}
		return mStars;
	}
}
