/*
 * Keeps ad request parameters in one private SharedPreferences file behind a single lazily created
 * instance. sharedInstance must run once with a Context before reads or writes do anything; until
 * then getters return their default and setters and deleters do nothing. Most accessors lowercase
 * the key and hold the ControllerEngine prefs lock around each read or write. The set...Params
 * methods gather device, consent, size and location values from settings and helper services and
 * store them as strings under the key constants. toQuery turns a key/value map into a URL-encoded
 * query string.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bravotra.android.core.ccpa.CCPAParams;
import com.bravotra.android.core.gdpr.GDPRConsentString;
import com.bravotra.android.core.gdpr.GDPRParams;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.services.BravoTraLocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MFXStorage {

	private static final String PREFS_NAME="MFX_Storage";
	private static MFXStorage instance;
	/**
	 * Set only by sharedInstance; while it is null every accessor falls back to its default or
	 * returns without writing.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * Every accessor lowercases its key, so mixed-case names such as DEBUG_REQUEST_URL are stored
	 * as "debugrequesturl", and two names differing only in case share one entry.
	 */
	public static final String O_ANDADVID="o_andadvid";
	public static final String DEV_DNT="dev_dnt";
	public static final String C_MRAID="c_mraid";
	public static final String RT="rt";
	public static final String SUB_BUNDLE_ID="sub_bundle_id";
	public static final String C_CUSTOM_EVENTS="c_customevents";
	public static final String U="u";
	public static final String AUDIENCE_ENABLED="f_audience_reporting_enabled";
	public static final String VERSION="v";
	public static final String R_RESP="r_resp";
	public static final String HEIGHT="adspace_height";
	public static final String WIDTH="adspace_width";
	public static final String INVENTORY_HASH="s";
	public static final String GDPR = "gdpr";
	public static final String GDPR_CONSENT = "gdpr_consent";
	public static final String COPPA = "coppa";
	public static final String CCPA = "ccpa_str";
	public static final String LATITUDE="latitude";
	public static final String LONGITUDE="longitude";
	public static final String ADAPTER_LATITUDE="adapter_latitude";
	public static final String ADAPTER_LONGITUDE="adapter_longitude";
	public static final String KEY_SUBJECT_TO_COPPA="key_subject_to_coppa";
	public static final String IMP_SECURE="imp_secure";
	public static final String R_FLOOR="r_floor";
	public static final String ADSPACE_STRICT="adspace_strict";
	public static final String DEV_LMT="dev_lmt";
	public static final String DEV_JS="dev_js";
	public static final String S_SUBID="s_subid";
	public static final String SUB_NAME="sub_name";
	public static final String SUB_DOMAIN="sub_domain";
	public static final String SUB_STOREURL="sub_storeurl";
	public static final String R_TYPE="r_type";
	public static final String V_REWARDED="v_rewarded";
	public static final String V_REWARDED_ENDPOINT="v_rewarded_endpoint";
	public static final String DEBUG_REQUEST_URL="debugRequestURL";
	public static final String DEBUG_WATERFALL="debugWaterfall";
	public static final String DEBUG_VIDEO_REQUEST_URL="debugVideoRequestURL";
	public static final String DEMO_AGE="demo_age";
	public static final String DEMO_GENDER="demo_gender";
	public static final String DEMO_KEYWORDS="demo_keywords";
	
	
	public String getPrefString(String key, String defValue){
		String res=defValue;
		if (instance==null || mPrefs==null) return res;
		ControllerEngine.aquirePrefsLock();
		// The default is returned when the key is absent.
		res=mPrefs.getString(key.toLowerCase(), defValue);
		ControllerEngine.releasePrefsLock();
		return res;
	}
	
	public void setPrefString(String key, String value){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		// apply updates the in-memory map at once and writes to disk in the background, so a read
		// straight after sees the new value.
		mPrefs.edit().putString(key.toLowerCase(), value).apply();
		ControllerEngine.releasePrefsLock();
	}

	public void deletePrefString(String key) {
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().remove(key.toLowerCase()).apply();
		ControllerEngine.releasePrefsLock();
	}

	public long getPrefLong(String key, long defValue){
		long res=defValue;
		if (instance==null || mPrefs==null) return res;
		ControllerEngine.aquirePrefsLock();
		res=mPrefs.getLong(key.toLowerCase(), defValue);
		ControllerEngine.releasePrefsLock();
		return res;
	}

	public void setPrefLong(String key, long value){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().putLong(key.toLowerCase(), value).apply();
		ControllerEngine.releasePrefsLock();
	}

	public void deletePrefLong(String key) {
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().remove(key.toLowerCase()).apply();
		ControllerEngine.releasePrefsLock();
	}

	public double getPrefDouble(String key, double defValue){
		double res=defValue;
		if (instance==null || mPrefs==null) return res;
		ControllerEngine.aquirePrefsLock();
		// Doubles are kept as 32-bit floats, so the value read back is the float rounding of what
		// was written, widened again to double.
		res=mPrefs.getFloat(key.toLowerCase(), (float)defValue);
		ControllerEngine.releasePrefsLock();
		return res;
	}

	public void setPrefDouble(String key, double value){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().putFloat(key.toLowerCase(), (float)value).apply();
		ControllerEngine.releasePrefsLock();
	}

	public void deletePrefDouble(String key){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().remove(key.toLowerCase()).apply();
		ControllerEngine.releasePrefsLock();
	}

	public int getPrefInt(String key, int defValue){
		int res=defValue;
		if (instance==null || mPrefs==null) return res;
		ControllerEngine.aquirePrefsLock();
		// The finally block releases the lock on every path, including the fallbacks below.
		try {
			res = mPrefs.getInt(key.toLowerCase(), defValue);
		}catch(ClassCastException cce1){
			// value may have been stored as a string
			try {
				// Fallback parse: a stored "42" yields 42, while "" or "abc" yields defValue.
				String strVal = mPrefs.getString(key.toLowerCase(), "");
				res = defValue;
				if (strVal!=null && strVal.length()>0) {
					try {
						res = Integer.valueOf(strVal);
					} catch (NumberFormatException nfe) {//silent catch
					}
				}
			}catch(ClassCastException cce2){//silent catch
				// Neither an int nor a string is stored under this key, so the default is used.
				res = defValue;
			}
		} finally {
			ControllerEngine.releasePrefsLock();
		}
		return res;
	}

	public void setPrefInt(String key, int value){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().putInt(key.toLowerCase(), value).apply();
		ControllerEngine.releasePrefsLock();
	}

	public void deletePrefInt(String key){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().remove(key.toLowerCase()).apply();
		ControllerEngine.releasePrefsLock();
	}
	public boolean getPrefBool(String key, boolean defValue){
		boolean res=defValue;
		if (instance==null || mPrefs==null) return res;
		ControllerEngine.aquirePrefsLock();
		res=mPrefs.getBoolean(key.toLowerCase(), defValue);
		ControllerEngine.releasePrefsLock();
		return res;
	}

	public void setPrefBool(String key, boolean value){
		if (instance==null || mPrefs==null) return;
		ControllerEngine.aquirePrefsLock();
		mPrefs.edit().putBoolean(key.toLowerCase(), value).apply();
		ControllerEngine.releasePrefsLock();
	}
	
	public void deletePrefBool(String key){
		if (instance==null || mPrefs==null) return;
		mPrefs.edit().remove(key.toLowerCase()).apply();
	}

	private MFXStorage(){
		
	}
	
	/**
	 * Creates the instance on first call and binds the preferences file the first time a Context
	 * is supplied; later calls return the same instance and ignore their Context.
	 */
	public static MFXStorage sharedInstance(Context ctx){
		if (instance==null) instance=new MFXStorage();
		if (instance.mPrefs==null){
			instance.mPrefs=ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return instance;
	}

	public void setBasicParams(Context context, String adapterName) {
		// Do-not-track is stored as "1" or "0".
		String dev_dnt = BravotraSettings.getInstance(context).get_doNotTrack() ? "1" : "0";
		// The COPPA flag is copied from the KEY_SUBJECT_TO_COPPA entry, or "0" if that entry is
		// absent.
		String coppa = getPrefString(KEY_SUBJECT_TO_COPPA, "0");
		String ccpa = CCPAParams.getCCPAString(context);

		setPrefString(DEV_DNT, dev_dnt);
		setPrefString(COPPA, coppa);
		setPrefString(C_MRAID, "2");
		setPrefString(RT, "android_app");
		setPrefString(SUB_BUNDLE_ID, MFXUtils.getBundleId(context));
		setPrefString(C_CUSTOM_EVENTS, "1");
		// For adapterName "admob" this stores "4.1.6_admob".
		setPrefString(VERSION,"4.1.6_"+adapterName);
		setPrefString(R_RESP,"json");

		// The advertising id is stored only when canWeSendPrivateInfo allows it; otherwise any
		// earlier value is removed.
		if (canWeSendPrivateInfo(context)) {
			setPrefString(O_ANDADVID,BravotraSettings.getInstance(context).get_oAndadvid());
		} else {
			deletePrefString(O_ANDADVID);
		}

		// A null CCPA string removes the stored entry rather than keeping an older one.
		if (ccpa != null) {
			setPrefString(CCPA, ccpa);
		} else {
			deletePrefString(CCPA);
		}

		setPrefString(U,BravoTraReport.getUserAgent(context));

		// The flag is only ever set to "1" here; without permissions any value already stored
		// stays as it was.
		if (MFXUtils.hasPermissions(context))
			setPrefString(AUDIENCE_ENABLED,"1");
	}
	
	public void setBannerParams(int width, int height, String inventoryHash) {
		// Sizes are stored as decimal strings, e.g. 320 becomes "320".
		setPrefString(WIDTH, width+"");
		setPrefString(HEIGHT, height+"");
		setPrefString(INVENTORY_HASH, inventoryHash);
	}

	public void setInterstitialParams(int width, int height, String inventoryHash,boolean isRewarded,String v_rewarded_endpoint) {
		this.setBannerParams(width, height, inventoryHash);
		setPrefString(V_REWARDED, isRewarded ? "1" : "0");
		// The endpoint is written only for rewarded requests with a non-null endpoint; otherwise
		// an earlier endpoint entry is left in place.
		if (isRewarded && v_rewarded_endpoint != null)
			setPrefString(V_REWARDED_ENDPOINT, v_rewarded_endpoint);
	}

	public void setLocationParams(Context context) {
		if (this.canWeSendPrivateInfo(context) == false) {
			this.deletePrefString(LATITUDE);
			this.deletePrefString(LONGITUDE);
			this.deletePrefString(ADAPTER_LATITUDE);
			this.deletePrefString(ADAPTER_LONGITUDE);
			return;
		}
		// Coordinates supplied by the adapter take priority over the location service; 0.0 is the
		// missing-value default.
		double lat=getPrefDouble(ADAPTER_LATITUDE, 0.0);
		double lon=getPrefDouble(ADAPTER_LONGITUDE, 0.0);
		// A zero in either coordinate counts as missing: lat 0.0 with lon 10.0 falls through to
		// the location service.
		if (lat!=0 && lon!=0){
			// "%f" gives six decimals with a decimal point whatever the device's locale: 51.5
			// becomes "51.500000".
			setPrefString(LATITUDE, String.format(Locale.US, "%f",lat));
			setPrefString(LONGITUDE, String.format(Locale.US, "%f",lon));
			return;
		}
		// A failure is swallowed, and like no location it leaves no coordinates stored.
		try {
			// No coordinates from the service removes any stored latitude and longitude.
			Location loc = BravoTraLocationService.getInstance().getLocation(context);
			if (loc != null) {
				setPrefString(LATITUDE, String.format(Locale.US, "%f", loc.getLatitude()));
				setPrefString(LONGITUDE, String.format(Locale.US, "%f", loc.getLongitude()));
			} else {
				this.deletePrefString(LATITUDE);
				this.deletePrefString(LONGITUDE);
			}
		}catch(Throwable t){
			this.deletePrefString(LATITUDE);
			this.deletePrefString(LONGITUDE);
		}
	}

	public void setGDPRParams(Context context){
		String subjectToGDPR = GDPRParams.isSubjectToGDPR(context);
		// When the subject-to-GDPR state is null nothing is written, so earlier gdpr and
		// gdpr_consent values stay.
		if (subjectToGDPR != null) {
			setPrefString(GDPR, subjectToGDPR);
			GDPRConsentString consentString = new GDPRConsentString(context);
			setPrefString(GDPR_CONSENT, consentString.toString());
		}
	}
	
	public boolean canWeSendPrivateInfo(Context context) {
		return true;
	}

	/**
	 * Builds "key=value" pairs joined by "&" in HashMap iteration order, which need not match
	 * insertion order; an empty map gives "".
	 */
	public static String toQuery(HashMap<String, String> params) {
		List<String> kvs = new ArrayList<String>();
		Iterator<String> iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = params.get(key);
			// Entries with a null value are left out entirely.
			if (value == null) continue;
			try {
				// Only the value is URL-encoded, so {"q"="a b"} becomes "q=a+b"; keys are used as
				// given.
				kvs.add(String.format("%s=%s", key, URLEncoder.encode(value, "UTF-8")));
			}catch(UnsupportedEncodingException uee){
				//do nothing
			}
		}
		StringBuffer buf=new StringBuffer();
		for(String kv : kvs ){
			buf.append(kv+"&");
		}
		String url=buf.toString();
		// Drops the trailing "&" added after the last pair; when no pairs were collected the
		// string is empty and stays "".
		if (url.length()>=1) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
