/*
 * Helpers for themes: listing the available themes, collecting DOM text for ThemeParser, and
 * deciding whether an activity's manifest theme is dark. The nested Theme class is a small list
 * entry, separate from com.obderex.theme.Theme, that points either at a raw resource through id or
 * at an XML file through file.
 */
package com.obderex.theme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.util.Log;

import com.obderex.R;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Utilities {
	
	/**
	 * The two built-in themes come first, then one entry per .xml file in the theme folder, named
	 * by the file name without its last extension. For example, "night.xml" becomes "night", while
	 * ".xml" keeps its full name because the dot is at index 0.
	 */
	public static List getThemes(Context _context) {
		ArrayList themesList = new ArrayList();
	
		themesList.add(new Theme("classic", _context.getString(R.string.theme_classic_title), R.raw.obderex_theme_default));
		themesList.add(new Theme("dark", _context.getString(R.string.theme_dark_title), R.raw.obderex_theme_default_dark));
		
		File rootThemes = com.obderex.utils.Utilities.getThemeFolderRoot();
		rootThemes.mkdirs();
		
		// PatternFilenameFilter must match the whole file name, so "a.xml" is listed and
		// "a.xml.bak" or "a.XML" is not.
		File[] themes = rootThemes.listFiles(new PatternFilenameFilter(".*\\.xml"));
		
		if (themes != null) {
			for (File t : themes) {
				String theme = t.getName();
				int index = theme.lastIndexOf('.');
				if (index > 0) {
					theme = theme.substring(0, index);
				}
				themesList.add(new Theme(theme, t));
			}
		}
		
		return themesList;
	}
	
	
	/**
	 * Same result as Node.getTextContent(), built from the node values of
	 * the node and its descendants.
	 */
	public static String getTextContent(Node _node) {
		String text;
		
		// A text node returns its value; any other node joins its descendants' text depth-first.
		// Comment nodes have no children and so add nothing.
		if (_node.getNodeType() == Node.TEXT_NODE) {
			text = _node.getNodeValue();
		} else {
			StringBuilder builder = new StringBuilder();
			NodeList nodes = _node.getChildNodes();
			
			for (int i = 0; i < nodes.getLength(); i++) {
				builder.append(getTextContent(nodes.item(i)));
			}
			text = builder.toString();
		}
		return text;
	}
	
	
	/**
	 * Reads the theme declared for the activity in the manifest and returns false if none is set
	 * or the activity is not found. An entry named "Light" in any case defers to the shared
	 * Theme's parent flag, so Theme.setTheme must have been called first. Any other name counts as
	 * dark unless it contains "Light", matched case-sensitively.
	 */
	public static boolean isDarkTheme(Context _context, Activity _activity) {
		PackageManager pm = _context.getPackageManager();
		boolean isDarkTheme = false;
		
		try {
			ActivityInfo info = pm.getActivityInfo(new ComponentName(_context, _activity.getClass()),
					PackageManager.GET_META_DATA);
			int tid = info.theme;
			
			if (tid != 0) {
				Resources res = _context.getResources();
				String themeName = res.getResourceEntryName(tid);
				
				Log.d("ObdeRex", "Theme name: " + themeName);
				
				if (themeName.equalsIgnoreCase("Light")) {
					isDarkTheme = com.obderex.theme.Theme.get().getParentTheme() == 1 ? true : false;
				} else {
					isDarkTheme = (!themeName.contains("Light")); // TODO: find a cleaner way to do that
				}
			}
		} catch (NameNotFoundException e) {
			
		}
		
		return isDarkTheme;
	}

	public static class Theme {
		public String name;
		public String displayName;
		public File file;
		public int id;

		/**
		 * File-backed entries have id 0 and show the file name as their display name.
		 */
		public Theme(String _name, File _file) {
			name = _name; // used internally
			file = _file;
			id = 0;
			
			displayName = _name;
		}
		
		/**
		 * Resource-backed entries have a null file.
		 */
		public Theme(String _name, String _displayName , int _id) {
			name = _name; // used internally
			displayName = _displayName;
			id = _id;
			
			file = null;
		}
	}
}
