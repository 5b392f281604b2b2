/*
 * Sets the window title for the active channel view. On HONEYCOMB and newer it uses the action bar
 * through reflected setTitle and setSubtitle methods, which the constructor looks up once and
 * caches along with the action bar object. Otherwise it falls back to the activity's plain title
 * text. updateTitle picks the path by whether mActionBar is null.
 */
package com.obderex.utils;

import android.app.Activity;
import android.os.Build;

import com.obderex.view.BaseChannelView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TitleManager {

	private Activity mActivity;
	/**
	 * This stays null below HONEYCOMB, when the activity has no action bar, or when getActionBar
	 * cannot be found or invoked. updateTitle then uses the plain activity title.
	 */
	private Object mActionBar;
	private Method mActionBarSetTitle;
	private Method mActionBarSetSubtitle;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TitleManager(Activity activity) {
		mActivity = activity;
    	
    	/* Getting the setTitle and setSubTitle using reflection for Honeycomb and
    	 * newers */
    	if (Utilities.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
	    	try {
	    		// getDeclaredMethod on Activity.class only finds a method declared by Activity
	    		// itself.
	    		Method getActionBar = Activity.class.getDeclaredMethod("getActionBar",
				    	(Class[]) null);
	    		mActionBar = getActionBar.invoke(activity,(Object[]) null);
	    		if (mActionBar != null) {
	    			Class actionBarClass = mActionBar.getClass();
	    			Class[] signature = { CharSequence.class };
	    			// The lookups use the action bar's concrete runtime class. A lookup failure is
	    			// swallowed by the catches below.
	    			mActionBarSetTitle = actionBarClass.getDeclaredMethod("setTitle", signature);
	    			mActionBarSetSubtitle = actionBarClass.getDeclaredMethod("setSubtitle", signature);
	    			
	    			/* Show the BackArrow on the Action Bar */
	    			signature = new Class[] { boolean.class };
	    			Method setHomeButtonEnabled = actionBarClass.getDeclaredMethod("setHomeButtonEnabled", signature);
	    			// The home button and the up arrow are enabled once here, not on each title
	    			// update.
	    			setHomeButtonEnabled.invoke(mActionBar, true);
	    			
	    			Method setDisplayHomeAsUpEnabled = actionBarClass.getDeclaredMethod("setDisplayHomeAsUpEnabled", signature);
	    			setDisplayHomeAsUpEnabled.invoke(mActionBar, true);
	    		}
			} catch (IllegalArgumentException e) {
				/* Ignored */
			} catch (IllegalAccessException e) {
				/* Ignored */
			} catch (InvocationTargetException e) {
				/* Ignored */
			} catch (NoSuchMethodException e) {
				/* Ignored */
			}
    	}
	}
	
	public void updateTitle(BaseChannelView activeView) {
		
		/* Updating the TitleBar in function of the System version */
		CharSequence title = activeView.getServer().getName();
		CharSequence subtitle = activeView.getSubtitle();
		
		if (mActionBar == null) {
			updateTitlePreHoneycomb(title, subtitle);
		} else {
			updateTitlePostHoneycomb(title, subtitle);
		}
	}
	
	private void updateTitlePostHoneycomb(CharSequence title, CharSequence subtitle) {
		// Reflection errors are ignored, leaving the previous title in place.
		try {
			mActionBarSetTitle.invoke(mActionBar, title);
			// Example: a subtitle of "42" is shown as "Ping: 42", while null is passed through
			// unchanged to setSubtitle.
			CharSequence subtitlesend = subtitle != null
										? "Ping: " + subtitle
										: null;
			mActionBarSetSubtitle.invoke(mActionBar, subtitlesend);
		} catch (IllegalArgumentException e) {
			/* Ignored */
		} catch (IllegalAccessException e) {
			/* Ignored */
		} catch (InvocationTargetException e) {
			/* Ignored */
		}
	}
	
	private void updateTitlePreHoneycomb(CharSequence title, CharSequence subtitle) {
		if (subtitle != null) {
			// Example: title "srv" and subtitle "42" give "ObdeRex - srv - 42". This path adds no
			// "Ping:" prefix.
			mActivity.setTitle("ObdeRex - " + title + " - " + subtitle);
		} else {
			mActivity.setTitle("ObdeRex - " + title);
		}
	}

}
