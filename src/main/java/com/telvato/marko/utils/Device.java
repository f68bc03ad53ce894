/*
 * Static helpers that read build properties, app version data and stored preferences to describe
 * the running device. The single getters feed both getOSInfo, an HTML-formatted summary, and
 * getDeviceJsonObject, the request body part sent by the splash screen's device check. isOnline
 * separately reports network connectivity. No state is kept; every call reads the system again.
 */
package com.telvato.marko.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;

public class Device {

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model that already starts with the manufacturer is not prefixed again: manufacturer
		// "acme" with model "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1".
		// The match is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Pasa a mayúscula la primera letra de un string.
	 *
	 * @param s El string a cambiar
	 * @return El mismo string con la primera letra en mayúscula
	 */
	@SuppressWarnings("unused")
	private static String capitalize(String s) {
		// Null or empty input yields an empty string rather than an exception.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes: "x1 pro" becomes "X1 pro".
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getVersionRelease() {
		return Build.VERSION.RELEASE;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getVersionIncremental() {
		return Build.VERSION.INCREMENTAL;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getVersionSdk() {
		// The SDK level is turned into text so that every build getter returns a string.
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getBoard() {
		return Build.BOARD;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getBrand() {
		return Build.BRAND;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getDevice() {
		return Build.DEVICE;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getFingerprint() {
		return Build.FINGERPRINT;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getHost() {
		return Build.HOST;
	}

	/** Devuelve la información del dispositivo. */
	@SuppressWarnings("unused")
	public static String getBuildId() {
		return Build.ID;
	}

	/**
	 * Devuelve el id de registro guardado en las preferencias.
	 *
	 * @param ctx El contexto de la aplicación.
	 * @return El regId
	 */
	@SuppressWarnings("unused")
	public static String getRegistrationId(Context ctx) {
		// Reads the value saved under "regid" in the same preferences file the splash screen uses.
		return GenericSharedPreferences.loadString(ctx,  "wearc3_shared_preferences", "regid");
	}

	/**
	 * Devuelve el nombre de la versión de la aplicación.
	 *
	 * @param ctx El contexto de la aplicación.
	 * @return El versionName
	 */
	@SuppressWarnings("unused")
	public static String getAppVersionName(Context ctx) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing package yields an empty name instead of an exception.
		return "";
	}

	/**
	 * Devuelve el código de la versión de la aplicación.
	 *
	 * @param ctx El contexto de la aplicación.
	 * @return El versionCode
	 */
	@SuppressWarnings("unused")
	public static int getAppVersionCode(Context ctx) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A failed lookup returns 0 as the version code.
		return 0;
	}

	/**
	 * Devuelve toda la información importante sobre el dispositivo.
	 *
	 * @return Un String con toda la información.
	 */
	@SuppressWarnings("unused")
	public static String getOSInfo() {
		// Fields are joined with HTML line breaks, so the text is meant for HTML display.
		StringBuffer buf = new StringBuffer();
		buf.append("VERSION.RELEASE: " + getVersionRelease());
		buf.append("<br/>VERSION.INCREMENTAL: " + getVersionIncremental());
		buf.append("<br/>VERSION.SDK: " + getVersionSdk());
		buf.append("<br/>BOARD: " + getBoard());
		buf.append("<br/>BRAND: " + getBrand());
		buf.append("<br/>DEVICE: " + getDevice());
		buf.append("<br/>FINGERPRINT: " + getFingerprint());
		buf.append("<br/>HOST: " + getHost());
		buf.append("<br/>ID: " + getBuildId());
		return buf.toString();
	}
	
	/** Devuelve el id del teléfono.
	 * 
	 * @param context El context de la aplicación
	 * @return El device id.
	 */
	@SuppressWarnings("unused")
	public static String getUniqueId(Context context)
	{
	
		// ANDROID_ID from secure settings, sent as unique_id in the device JSON.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
    
    /** Devuelve la info del dispositivo como un JsonObject.
     * 
     * @param ctx El contexto de la aplicación.
     * @return El Json request.
     */
    @SuppressWarnings("unused")
    public static JsonObject getDeviceJsonObject(Context ctx)
    {
  
	  // The key names make up the request format read by the receiving server, so renaming one
	  // changes the payload; registration_id, version_name, version_code and unique_id need the
	  // context, and the rest come from Build.
	  JsonObject json = new JsonObject();
	  json.addProperty("version_release", Device.getVersionRelease());
	  json.addProperty("version_incremental", Device.getVersionIncremental());
	  json.addProperty("version_sdk", Device.getVersionSdk());
	  json.addProperty("board", Device.getBoard());
	  json.addProperty("brand", Device.getBrand());
	  json.addProperty("device", Device.getDevice());
	  json.addProperty("fingerprint", Device.getFingerprint());
	  json.addProperty("host", Device.getHost());
	  json.addProperty("build_id", Device.getBuildId());
	  json.addProperty("registration_id", Device.getRegistrationId(ctx));
	  json.addProperty("version_name", Device.getAppVersionName(ctx));
	  json.addProperty("version_code", Device.getAppVersionCode(ctx));
	  // os_type is a fixed value, not read from the device.
	  json.addProperty("os_type", 0);
	  json.addProperty("unique_id", Device.getUniqueId(ctx));
	  return json;
                
    }
    
    /** Comprueba que el dispositivo tenga conexion a Internet.
     * 
     * @param context El context de la aplicación.
     * @return True si se tiene conexion, False en otro caso.
     */
    public static boolean isOnline(Context context)
    {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// No active network gives null and so false; a connection still being set up already
    	// counts as online.
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) 
    		return true;

    	return false;
    }

}
