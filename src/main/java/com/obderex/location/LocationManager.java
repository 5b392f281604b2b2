package com.obderex.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.obderex.R;
import com.obderex.fragment.ChannelFragment;
import com.obderex.utils.Utilities;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that look up the device's last network location and post it as a message to a
 * channel.
 */
public final class LocationManager {

	/**
	 * Returns null if we could not retrieve the current location.
	 * 
	 * @param context the application context
	 * @return the address of the current location or null if we could not get
	 *         an address.
	 */
	private static Address getLocation(Context context) {
		Address address = null;
		// Without a geocoder backend, getFromLocation would fail, so the lookup is skipped and
		// null is returned.
		if (isGeocoderPresent()) {
			android.location.LocationManager lLocationManager = (android.location.LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// Only the cached network fix is read; no new location request is made, so this
			// returns null until some other app or service has obtained a fix.
			Location lLocation = lLocationManager
					.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
			if (lLocation != null) {
				Geocoder lGeocoder = new Geocoder(context, Locale.getDefault());
				try {
					// We try to retrieve 2 addresses but only use the first one.
					final List<Address> lAddresses = lGeocoder.getFromLocation(
							lLocation.getLatitude(), lLocation.getLongitude(),
							2);
					// The geocoder may return an empty list, or null, when no address matches the
					// coordinates; that case yields null.
					if (lAddresses != null && lAddresses.size() > 0)
						address = lAddresses.get(0);
				} catch (IOException e) {

				}
			}
		}
		return address;
	}

	/**
	 * Returns null when no address could be resolved; otherwise formats locality and country name,
	 * either of which may itself be null.
	 */
	public static String getFullLocation(Context context) {
		String fullLocation;
		Address address = getLocation(context);
		if (address == null) {
			fullLocation = null;
		} else {
			fullLocation = context.getString(R.string.current_location,
					address.getLocality(),
					address.getCountryName());
		}
		return fullLocation;
	}

	/**
	 * Geocoding does network I/O, so the lookup runs on its own thread; the message is sent from
	 * that thread and only when an address was found.
	 */
	public static void startRetreivingCurrentLocation(
			final ChannelFragment fragment) {
		Runnable locationRetreiver = new Runnable() {

			public void run() {
				// getActivity() returns null if the fragment was detached before this thread ran;
				// nothing is sent then.
				final Context context = fragment.getActivity();
				final String fullLocation = context == null ? null : getFullLocation(context);
				if (fullLocation != null)
					fragment.getController().sendMessage(fullLocation);

			}
		};
		Thread thread = new Thread(locationRetreiver, "location thread");
		thread.start();
	}

	/**
	 * Defaults to true; isPresent is looked up by reflection so the class still loads on platform
	 * versions below 9, and any reflection failure keeps the default.
	 */
	private static boolean isGeocoderPresent() {
		boolean geocoderPresent = true;
		if (Utilities.getSDKVersion() >= 9) {
			try {
				final Method isGeocoderPresent = Geocoder.class
						.getMethod("isPresent");
				geocoderPresent = (Boolean) isGeocoderPresent.invoke(null);

			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}

		}
		return geocoderPresent;
	}

}
