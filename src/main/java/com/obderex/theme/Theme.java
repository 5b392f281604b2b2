/*
 * Holds one color theme: string-keyed named colors, 16 IRC colors keyed by number and named text
 * patterns, plus name, author, version and a light/dark parent flag. ThemeParser fills an instance
 * through the setters. fillWithDefaultTheme then supplies any missing mandatory color or pattern
 * from the raw default resource that matches the parent flag. One static instance is shared
 * through setTheme and get. Setting a color id twice throws, while adding a pattern under an
 * existing name replaces it.
 */
package com.obderex.theme;

import android.content.Context;
import android.text.SpannedString;
import android.util.SparseIntArray;

import com.obderex.R;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class Theme {
	
	/**
	 * Keys that areColorsComplete requires and that fillColors copies from the default theme when
	 * they are absent.
	 */
	private static String[] MANDATORY_COLORS = {"error", "information", "highlight", "state_hl",
			"state_newmessage", "state_systemmessage",
			"operator", "half_operator", "text_light",
			"misc",
			"join", "part", "away", "quit", "mode", "nick", "invite", "topic", "whois", "ping",
			"ctcp", "notice", "raw",
			"connexion", "disconnexion", "stars", "title", "voice", "kick"
			};
	
	/**
	 * Pattern names that arePatternsComplete requires and that fillPatterns copies when they are
	 * absent.
	 */
	private static String[] MANDATORY_PATTERNS = {"message", "action"};
	
	private HashMap mColors;
	private HashMap mPatterns;
	private SparseIntArray mIRCColors;

	private String mAuthor;
	private String mName;
	private String mVersion;
	/**
	 * 0 means light and 1 means dark; fillWithDefaultTheme uses it to pick which default resource
	 * to parse.
	 */
	private int mParent = 0;
	
	/**
	 * Shared current theme; it stays null until setTheme is called.
	 */
	private static Theme mTheme = null;
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public void setAuthor(String author) {
		mAuthor = author;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	public void setVersion(String version) {
		mVersion = version;
	}
	
	/**
	 * Valid values are 0 (light) or 1 (dark)
	 */
	public int getParentTheme() {
		return mParent;
	}
	
	/**
	 * Valid values are 0 (light) or 1 (dark)
	 */
	public void setParentTheme(int parent) {
		mParent = parent;
	}
	
	/**
	 * IRC colors are stored in a SparseIntArray, keyed by their id
	 */
	public void setColor(int id, int val) {
		if (mIRCColors == null) {
			mIRCColors = new SparseIntArray();
		}
		// A repeated id is rejected instead of overwritten, so a theme file that lists an IRC
		// color twice fails; the parser wraps this exception in a SAXException.
		if (mIRCColors.indexOfKey(id) >= 0) {
			throw new IllegalArgumentException("A color with id '" + id + "' already exists");
		}
		mIRCColors.put(id, val);
	}
	
	public int getColor(int id) {
		// SparseIntArray.get defaults to 0, so an absent id and a theme with no IRC colors both
		// yield 0; for example, getColor(3) on a new Theme returns 0.
		return mIRCColors == null ? 0 : mIRCColors.get(id);
	}
	
	public void setColor(String id, int val) {
		if (mColors == null) {
			mColors = new HashMap();
		}
		if (mColors.containsKey(id)) {
			throw new IllegalArgumentException("A color with id '" + id + "' already exists");
		}
		mColors.put(id, Integer.valueOf(val));
	}
	
	public int getColor(String id) {
		// The stored Integer is unboxed, so an unknown id, or a theme with no named colors yet,
		// ends in a NullPointerException rather than 0.
		return (Integer) mColors.get(id);
	}
	
	public void addPattern(String id, SpannedString str) {
		if (mPatterns == null) {
			mPatterns = new HashMap();
		}
		// Unlike setColor, a repeated name here replaces the earlier pattern.
		mPatterns.put(id, str);
	}
	
	public SpannedString getPattern(String id) {
		return (SpannedString) mPatterns.get(id);
	}
	
	
	/**
	 * If either map is still null, the completeness checks are skipped and the default is always
	 * parsed. The fill steps copy only keys that are absent, so values already set take priority
	 * over the defaults. A parse error is printed and leaves this theme unchanged.
	 */
	public void fillWithDefaultTheme(Context context) {
		boolean emptyHash = true;
		if (mColors != null && mPatterns != null) {
			emptyHash = !areColorsComplete();
			if (!emptyHash) {
				emptyHash = !arePatternsComplete();
			}
		}
		if (emptyHash) {
			// The strict parser requires the default resource to have every section and exactly 16
			// IRC colors.
			ThemeParser parser = new ThemeParser(true);
			Theme theme;
			try {
				theme = parser.parse(context, (mParent == 1 ?
						R.raw.obderex_theme_default_dark : R.raw.obderex_theme_default));
				fillColors(theme);
				fillPatterns(theme);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private boolean areColorsComplete() {
		boolean areComplete = false;
		if (mColors != null && mIRCColors != null) {
			for (String color : MANDATORY_COLORS) {
				if (!mColors.containsKey(color)) {
					return false;
				}
			}
			// Only the number of entries is checked, so 16 entries pass even if some id lies
			// outside 0 to 15.
			if (mIRCColors.size() == 16) {
				areComplete = true;
			}
		}
		return areComplete;
	}
	
	
	private boolean arePatternsComplete() {
		boolean areComplete = false;
		if (mPatterns != null) {
			for (String pattern: MANDATORY_PATTERNS) {
				if (!mPatterns.containsKey(pattern)) {
					return false;
				}
			}
			areComplete = true;
		}
		return areComplete;
	}
	
	
	private void fillColors(Theme t) {
		if (mColors == null) {
			mColors = new HashMap();
		}
		for (String color : MANDATORY_COLORS) {
			if (!mColors.containsKey(color)) {
				// This cannot throw a duplicate error, because the key was just found to be
				// absent.
				setColor(color, t.getColor(color));
			}
		}
		
		if (mIRCColors == null) {
			mIRCColors = new SparseIntArray();
		}
		// Each id from 0 to 15 that is still missing is taken from the default; if the default
		// also lacks it, the value is 0.
		for (int i = 0; i < 16; i++) {
			if (mIRCColors.indexOfKey(i) < 0) {
				int color =  t.getColor(i);
				setColor(i, color);
			}
		}
	}
	
	private void fillPatterns(Theme t) {
		if (mPatterns == null) {
			mPatterns = new HashMap();
		}
		for (String pattern : MANDATORY_PATTERNS) {
			if (!mPatterns.containsKey(pattern)) {
				addPattern(pattern, t.getPattern(pattern));
			}
		}
	}
	
	@Override
	public String toString() {
		// Fields that were never set appear as "null" in the result.
		return mName + " v" + mVersion + ", by " + mAuthor;
	}
	
	public static void setTheme(Theme theme) {
		mTheme = theme;
	}
	
	public static Theme get() {
		return mTheme;
	}
}
