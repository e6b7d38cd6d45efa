/*
 * Keeps one shared connection to Google Play location services for reading the device location,
 * and bundles static checks and prompts for the device's location mode and Wi-Fi scanning. init
 * creates the shared instance once, and its constructor connects a GoogleApiClient; when the
 * connection comes up, the last known location is cached if a location permission is granted.
 * getLastLocation and requestLocation use the client only while it is connected, and otherwise
 * fall back to the cached value or null. The handleLocationAlert methods combine the mode checks,
 * and when a check fails they show a confirm dialog whose OK opens a system settings screen with a
 * request code from Constants for the caller's activity-result handling.
 */
package com.linecorp.moments.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.linecorp.moments.R;
import com.naver.maroon.referencing.CRSHelper;
import com.naver.maroon.referencing.datum.GeodeticDatum;

import java.lang.reflect.Method;

public class LocationHelper {

	/**
	 * Set only by init; getInstance returns null until init has run.
	 */
	private static LocationHelper sInstance;
	/**
	 * Placeholder with time 0, so isValidLocation rejects it until a real fix replaces it.
	 */
	private Location fLastLocation = new Location("default");
	private GoogleApiClient fGoogleApiClient;
	private Context fContext;

    public LocationHelper(Context context) {
    	fContext = context;
    	
    	GoogleApiClient.Builder builder = new GoogleApiClient.Builder(fContext);
    	builder.addApi(LocationServices.API);
		builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
			}
		});
		builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {
			}
			
			@Override
			public void onConnected(Bundle bundle) {
				// Either fine or coarse permission is enough; with neither, the cached value stays
				// as it was.
				if (ActivityCompat.checkSelfPermission(fContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(fContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					Location location = LocationServices.FusedLocationApi.getLastLocation(fGoogleApiClient);
					// A null last location keeps the previous cached value.
					if (location != null) {
						fLastLocation = location;
					}
				}
			}
		});
		fGoogleApiClient = builder.build();
		// connect is asynchronous, so isConnected can still be false right after construction, and
		// early requestLocation calls then report null.
		fGoogleApiClient.connect();
    }
    
    public static LocationHelper getInstance() {
        return sInstance;
    }

    /**
     * Only the first call's context is kept; later calls do nothing.
     */
    public static void init(Context context){
        if (sInstance == null) {
            sInstance = new LocationHelper(context);
        }
    }

    /**
     * Returns the distance in meters between the two points on the WGS84 datum, as computed by
     * CRSHelper.
     */
    public static double getDistance(LatLng latlng1, LatLng latlng2) {
    	return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84
    			, latlng1.latitude, latlng1.longitude
    			, latlng2.latitude, latlng2.longitude);
    }

    /**
     * A location whose time is 0, such as the placeholder, counts as invalid.
     */
    public static boolean isValidLocation(Location location) {
    	return location != null && location.getTime() > 0;
    }
    
    public void requestLocation(final LocationListener listener) {
		if (fGoogleApiClient != null && fGoogleApiClient.isConnected()) {
			// Balanced-power priority with a single update; the wrapper listener below forwards
			// that one fix and then unregisters itself.
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setNumUpdates(1);
			LocationServices.FusedLocationApi.requestLocationUpdates(fGoogleApiClient, locationRequest, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					LocationServices.FusedLocationApi.removeLocationUpdates(fGoogleApiClient, this);
					
                    listener.onLocationChanged(location);
				}
			});
		} else {
			// When not connected, the caller's listener is called at once, on the calling thread,
			// with null, so listeners must accept a null location.
			listener.onLocationChanged(null);
		}
    }
    
    /**
     * Refreshes the cache while connected, otherwise returns the cache, which may still be the
     * placeholder; callers can test the result with isValidLocation.
     */
    public Location getLastLocation() {
		if (fGoogleApiClient != null && fGoogleApiClient.isConnected()) {
			Location location = LocationServices.FusedLocationApi.getLastLocation(fGoogleApiClient);
			if (location != null) {
				fLastLocation = location;
			}
		}
		return fLastLocation;
    }

	/**
	 * Returns true only when location is on and in high-accuracy mode; otherwise shows the dialog
	 * and returns false. Unlike the Activity overload, it does not check Wi-Fi always-scan.
	 */
	@SuppressLint("NewApi")
	public static boolean handleLocationAlert(final Fragment fragment) {
		final Activity activity = fragment.getActivity();
		boolean result;
		if (isLocationConsentOn(activity) && isLocationConsentHigh(activity) ) {
			result = true;
		} else {
			UIHelper.confirm(activity, activity.getString(R.string.com_msg_locoff), "ok", new ConfirmListener() {
				@Override
				public void onConfirm() {
					turnOnConsent(fragment);
				}
			});
			result = false;
		}
		return result;
	}


	/**
	 * Also requires Wi-Fi always-scan on API 18 and up, returning true only when every check
	 * passes. A failing mode check prompts for location settings, while a failing scan check
	 * prompts for scanning; both dialogs use the same message.
	 */
	@SuppressLint("NewApi")
	public static boolean handleLocationAlert(final Activity activity) {
		boolean result = false;
		if (isLocationConsentOn(activity) && isLocationConsentHigh(activity) ) {

			if (hasScanAlwaysAvailableOption() && !isScanAlwaysAvailableOn(activity)) {
				UIHelper.confirm(activity, activity.getString(R.string.com_msg_locoff), "ok", new ConfirmListener() {
					@Override
					public void onConfirm() {
						turnOnScanAlwaysAvailable(activity);
					}
				});
			} else {
				result = true;
			}
		} else {
			UIHelper.confirm(activity, activity.getString(R.string.com_msg_locoff), "ok", new ConfirmListener() {
				@Override
				public void onConfirm() {
					turnOnConsent(activity);
				}
			});
		}
		return result;
	}

	/**
	 * ENABLING counts as on, so this returns true while Wi-Fi is still starting.
	 */
	public static boolean isWifiOn(Context context) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifi.getWifiState();
		return wifiState == WifiManager.WIFI_STATE_ENABLING
				|| wifiState == WifiManager.WIFI_STATE_ENABLED;
	}

	/**
	 * Does nothing below API 18, or when the fragment is not attached to an activity; the result
	 * comes back to the fragment with REQUEST_CODE_SCAN_ALWAYS.
	 */
	@SuppressLint("InlinedApi")
	public static void turnOnScanAlwaysAvailable(final Fragment fragment) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Intent intent = new Intent();
			intent.setAction(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
			if (fragment.getActivity() != null) {
				fragment.startActivityForResult(intent, Constants.REQUEST_CODE_SCAN_ALWAYS);
			}
		}
	}

	@SuppressLint("InlinedApi")
	public static void turnOnScanAlwaysAvailable(final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Intent intent = new Intent();
			intent.setAction(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
			activity.startActivityForResult(intent, Constants.REQUEST_CODE_SCAN_ALWAYS);
		}
	}

	/**
	 * Always false below API 18, where the option does not exist.
	 */
	@SuppressLint("NewApi")
	public static boolean isScanAlwaysAvailableOn(Context context) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			result = wifi.isScanAlwaysAvailable();
		}
		return result;
	}

	public static boolean hasScanAlwaysAvailableOption() {
		return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * On KitKat and later reads LOCATION_MODE, and a missing setting is treated as off; on older
	 * releases location is on whenever the allowed-providers list is non-empty, e.g. "gps" gives
	 * true.
	 */
	@SuppressLint("NewApi") 
	public static boolean isLocationConsentOn(Context context) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int mode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			if (mode == Settings.Secure.LOCATION_MODE_OFF) {
				result = false;
			}
		} else {
			String providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (TextUtils.isEmpty(providers)) {	
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * On KitKat and later only HIGH_ACCURACY counts, and a missing setting counts as not high; on
	 * older releases the providers list must name both gps and network, e.g. "network,gps" passes
	 * and "network" fails.
	 */
	@SuppressLint("NewApi") 
	public static boolean isLocationConsentHigh(Context context) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int mode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
			}
			if (mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
				result = false;
			}
		} else {
			String providers = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if(!(providers.matches(".*gps.*") && providers.matches(".*network.*"))){			
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Opens the system location settings; the result comes back with
	 * REQUEST_CODE_LOCATION_CONSENT.
	 */
	protected static void turnOnConsent(Fragment fragment) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		fragment.startActivityForResult(intent,Constants.REQUEST_CODE_LOCATION_CONSENT);
	}

	protected static void turnOnConsent(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivityForResult(intent,Constants.REQUEST_CODE_LOCATION_CONSENT);
	}

	/**
	 * Calls WifiManager's isWifiApEnabled through reflection; any failure in lookup, access or
	 * invocation yields false.
	 */
	public static boolean isOnTethering(Context context) {
		boolean result = false;

		try {
			final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			result = (Boolean) method.invoke(manager);
		} catch (Throwable ignored) {}

		return result;
	}
}
