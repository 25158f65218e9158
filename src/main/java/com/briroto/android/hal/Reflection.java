/*
 * Wraps Android classes, methods, fields and constructors that the running platform may lack,
 * using static nested helpers that look them up by reflection. Each helper has a Load method that
 * sets a static loaded flag, resolves its targets and caches them in static fields, leaving any
 * lookup that fails as null. Public wrappers call Load and then invoke the cached handle. When the
 * handle is null or the call throws, they return a fixed default (zero, false or null), do
 * nothing, or fall back to an older API or a content provider query. Several helpers chain
 * together: the calendar helpers derive fallback URIs from _CalendarContract, _NdefMessage gets
 * its record array type from _NdefRecord, _NfcAdapter needs _NfcEvent, and _Activity hands its
 * action bar to _ActionBar.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class contains static methods providing reflective access to Android APIs that may be missing on older platforms.
 */
public class Reflection
{
    /**
     * Reaches the UI mode service through a class looked up by name. The service object and five
     * method handles are cached in static fields and shared by every wrapper below.
     */
    public static class _UiModeManager {
		/**
		 * Set true before any lookup is tried, so Load works once per process even when every
		 * lookup fails. Later calls see the cached nulls and go straight to the defaults.
		 */
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass = null;
		private static Object ms_oUIModeManager = null;
    	private static Method ms_oMethod_getCurrentModeType = null;
    	private static Method ms_oMethod_disableCarMode = null;
    	private static Method ms_oMethod_enableCarMode = null;
    	private static Method ms_oMethod_getNightMode = null;
    	private static Method ms_oMethod_setNightMode = null;
    	
		public static void Load(Context context) {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
					// Both the class and the service object are needed. If either lookup throws,
					// the exception is swallowed and every method handle stays null.
					ms_oClass = Class.forName("android.app.UiModeManager");
					ms_oUIModeManager = context.getSystemService(Context.UI_MODE_SERVICE);
	    		}
	    		catch (Throwable t) {
	    		}
	    		if ((ms_oUIModeManager != null) && (ms_oClass != null))
	    		{
		    		// The five getMethod calls share one try block. The first method that cannot
		    		// be found leaves itself and every handle after it null, while the handles
		    		// found before it stay usable.
		    		try {
						ms_oMethod_getCurrentModeType = ms_oClass.getMethod("getCurrentModeType");
						ms_oMethod_disableCarMode = ms_oClass.getMethod("disableCarMode", new Class[] { int.class });
						ms_oMethod_enableCarMode = ms_oClass.getMethod("enableCarMode", new Class[] { int.class });
						ms_oMethod_getNightMode = ms_oClass.getMethod("getNightMode");
						ms_oMethod_setNightMode = ms_oClass.getMethod("setNightMode", new Class[] { int.class });
		    		}
		    		catch (Throwable t) {
		    			Debug.ex(t, false);
		    		}
	    		}
			}
		}
		
		/**
		 * Returns the service's current mode type, unboxed from the reflective Integer. Returns 0
		 * when the service or method is unavailable or the call throws.
		 */
		public static int getCurrentModeType(Context context) {
			int ret = 0;
			Load(context);
			if ((ms_oUIModeManager != null) && (ms_oMethod_getCurrentModeType != null))
			{
				try {
					Object oRet = ms_oMethod_getCurrentModeType.invoke(ms_oUIModeManager);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
			return ret;
		}

		/**
		 * A silent no-op when the handle is missing. The flags are passed through unchanged and
		 * boxed by invoke.
		 */
		public static void disableCarMode(Context context, int flags) {
			Load(context);
			if ((ms_oUIModeManager != null) && (ms_oMethod_disableCarMode != null))
			{
				try {
					ms_oMethod_disableCarMode.invoke(ms_oUIModeManager, flags);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
		}

		/**
		 * Same pattern as disableCarMode: the flags pass through unchanged, and failures are only
		 * logged through Debug.ex.
		 */
		public static void enableCarMode(Context context, int flags) {
			Load(context);
			if ((ms_oUIModeManager != null) && (ms_oMethod_enableCarMode != null))
			{
				try {
					ms_oMethod_enableCarMode.invoke(ms_oUIModeManager, flags);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
		}

		/**
		 * The starting value of 1 is what the caller gets when the getter is unavailable or
		 * throws. Otherwise the service's own value is returned.
		 */
		public static int getNightMode(Context context) {
			int ret = 1;
			Load(context);
			if ((ms_oUIModeManager != null) && (ms_oMethod_getNightMode != null))
			{
				try {
					Object oRet = ms_oMethod_getNightMode.invoke(ms_oUIModeManager);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
			return ret;
		}

		/**
		 * Passes the mode straight through and returns nothing, so the caller cannot tell whether
		 * the change was applied.
		 */
		public static void setNightMode(Context context, int mode) {
			Load(context);
			if ((ms_oUIModeManager != null) && (ms_oMethod_setNightMode != null))
			{
				try {
					ms_oMethod_setNightMode.invoke(ms_oUIModeManager, mode);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
		}
	}
	/**
	 * Queries calendar event instances inside a time window. It prefers the platform's static
	 * Instances.query method and otherwise queries a content URI built from the window bounds.
	 */
	public static class _Instances {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass = null;
    	private static Method ms_oMethod_query = null;
    	private static Uri ms_CONTENT_URI = null;

		/**
		 * Resolves three things once: the Instances class, its static query(ContentResolver,
		 * String[], long, long) method and its CONTENT_URI field. Each failure silently leaves a
		 * null.
		 */
		private static void Load(ContentResolver resolver) {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
					ms_oClass = Class.forName("android.provider.CalendarContract$Instances");
	    		}
	    		catch (Throwable t) {
	    		}
	    		if (ms_oClass != null)
	    		{
		    		try {
						ms_oMethod_query = ms_oClass.getMethod("query", new Class[] { ContentResolver.class, String[].class, long.class, long.class });
		    		}
		    		catch (Throwable t) {
		    		}

	    			try {
	    				ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null);
	    			} catch (Throwable t) {
	    			}
	    		}
				// When the platform gives no Instances URI, one is derived from the calendar
				// provider root found by _CalendarContract. If that root is also null, the URI
				// query path below stays disabled.
				if ((ms_CONTENT_URI == null) && (_CalendarContract.CONTENT_URI(resolver) != null)) {
					ms_CONTENT_URI = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(resolver), "instances/when");
				}
			}
		}

		/**
		 * Returns whatever the reflective query returns, null included. Control falls through to
		 * the URI query only when that call throws or the method is missing.
		 */
		public static Cursor query(ContentResolver resolver, String[] projection, long begin, long end) {
			Cursor ret = null;
			Load(resolver);
			
    		if (ms_oMethod_query != null)
    		{
				try {
	    			// The method is static, so the receiver is null. The two long bounds are boxed
	    			// by invoke.
	    			Object oRet = ms_oMethod_query.invoke(null, resolver, projection, begin, end);
					return (Cursor)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
    		}
			if (ms_CONTENT_URI != null) {
				Uri.Builder builder = Uri.withAppendedPath(ms_CONTENT_URI, begin + "/" + end).buildUpon();
				// Only the projection is supplied; the selection, its arguments and the sort order
				// are all null.
				ret = resolver.query(builder.build(), projection, null, null, null);
			}
			// Null when neither the platform method nor a derived URI is available.
			return ret;
		}
	}
	/**
	 * Reads the attendees of one calendar event with the same two-tier approach as _Instances: the
	 * platform's static Attendees.query method first, then a plain provider query.
	 */
	public static class _Attendees {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass = null;
    	private static Method ms_oMethod_query = null;
    	private static Uri ms_CONTENT_URI = null;

    	private static void Load(ContentResolver resolver) {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
					ms_oClass = Class.forName("android.provider.CalendarContract$Attendees");
	    		}
	    		catch (Throwable t) {
	    		}
	    		if (ms_oClass != null)
	    		{
		    		try {
						ms_oMethod_query = ms_oClass.getMethod("query", new Class[] { ContentResolver.class, long.class, String[].class });
		    		}
		    		catch (Throwable t) {
		    		}
		    		
	    			try {
	    				ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null);
	    			} catch (Throwable t) {
	    			}
	    		}
				// The derived URI is the calendar provider root with "attendees" appended.
				if ((ms_CONTENT_URI == null) && (_CalendarContract.CONTENT_URI(resolver) != null)) {
					ms_CONTENT_URI = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(resolver), "attendees");
				}
			}
		}

    	public static Cursor query(ContentResolver resolver, long eventId, String[] projection) {
    		Cursor ret = null;
			Load(resolver);
			
    		if (ms_oMethod_query != null)
    		{
				try {
	    			// The argument order (resolver, eventId, projection) must match the signature
	    			// looked up in Load, or invoke throws and the URI path is used instead.
	    			Object oRet = ms_oMethod_query.invoke(null, resolver, eventId, projection);
					return (Cursor)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
    		}
			if (ms_CONTENT_URI != null) {
				// Filters rows with a selection built from the event id; for example, id 42 gives
				// event_id=42. No selection arguments are used.
				ret = resolver.query(ms_CONTENT_URI, projection, "event_id=" + eventId, null, null);
			}
			return ret;
    	}
	}
	
	/**
	 * Supplies only the calendar alerts URI, taken from the platform field when that field exists.
	 */
	public static class _CalendarAlerts {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass = null;
    	private static Uri ms_CONTENT_URI = null;

    	private static void Load(ContentResolver resolver) {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
					ms_oClass = Class.forName("android.provider.CalendarContract$CalendarAlerts");
	    		}
	    		catch (Throwable t) {
	    		}
	    		if (ms_oClass != null)
	    		{
	    			try {
	    				ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null);
	    			} catch (Throwable t) {
	    			}
	    		}
			}
			// This fallback sits outside the loaded-flag check. While the URI is still null, every
			// call asks _CalendarContract again and appends "calendar_alerts" once a root is
			// known.
			if ((ms_CONTENT_URI == null) && (_CalendarContract.CONTENT_URI(resolver) != null)) {
				ms_CONTENT_URI = Uri.withAppendedPath(_CalendarContract.CONTENT_URI(resolver), "calendar_alerts");
			}
		}

    	public static Uri CONTENT_URI(ContentResolver resolver) {
    		Load(resolver);
    		return(ms_CONTENT_URI);
    	}
	}

	/**
	 * Finds the calendar provider's root URI and the name of the calendars column that holds
	 * account names. The root is shared by the other calendar helpers as the base for their
	 * fallback URIs.
	 */
	public static class _CalendarContract {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass = null;
    	private static Uri ms_CONTENT_URI = null;
		/**
		 * A column name, not an account. GetAccountNames uses it as its only projected column.
		 */
		private static String ms_ACCOUNT_NAME = null;

		private static void Load(ContentResolver resolver) {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
					ms_oClass = Class.forName("android.provider.CalendarContract");
	    		}
	    		catch (Throwable t) {
	    		}
	    		if (ms_oClass != null)
	    		{
	    			try {
	    				ms_CONTENT_URI = (Uri)ms_oClass.getField("CONTENT_URI").get(null);
	    			} catch (Throwable t) {
	    			}
	    			try {
	    				ms_ACCOUNT_NAME = (String)ms_oClass.getField("ACCOUNT_NAME").get(null);
	    			} catch (Throwable t) {
	    			}
	    		}
				// The probe runs whenever either value is still missing after the field lookups,
				// including when the root came from the platform but the account column did not.
				if ((ms_CONTENT_URI == null) || (Helpers.isEmpty(ms_ACCOUNT_NAME))) {
					// At a parsed API level of 8 or more, the com.android.calendar authority is
					// probed first and the plain calendar authority second; below 8 the order is
					// reversed. When the root is already known, only that root is probed, because
					// aURI[1] is then null.
					boolean fNewAPI = (Helpers.parseInt(Build.VERSION.SDK) >= 8);
					Uri uriCalendar = Uri.parse("content://calendar");
					Uri uriComAndroidCalendar = Uri.parse("content://com.android.calendar");
					Uri aURI[] = new Uri[2];
					aURI[0] = (ms_CONTENT_URI == null) ? (fNewAPI ? uriComAndroidCalendar : uriCalendar): ms_CONTENT_URI;
					aURI[1] = (ms_CONTENT_URI == null) ? (fNewAPI ? uriCalendar : uriComAndroidCalendar) : null;
					for (Uri test : aURI) {
						if (test != null) {
							try {
								// Each probe is a full query of the calendars table with no
								// projection. A non-null cursor marks the authority as working and
								// ends the loop; a thrown exception is logged and the next
								// candidate is tried.
								Cursor cursor = resolver.query(Uri.withAppendedPath(test, "calendars"), null, null, null, null);
								if (cursor != null) {
									if (ms_CONTENT_URI == null) {
										ms_CONTENT_URI = test;
									}
									// account_name wins and ends the column scan at once.
									// _sync_account is kept only if no account_name column follows
									// it; for example, columns [_id, _sync_account, account_name]
									// end with account_name.
									if (Helpers.isEmpty(ms_ACCOUNT_NAME)) {
										int nNumColumn = cursor.getColumnCount();
										for (int i = 0; i < nNumColumn; ++i) {
											String sName = cursor.getColumnName(i);
											if (sName.equalsIgnoreCase("account_name")) {
												ms_ACCOUNT_NAME = sName;
												break;
											}
											else if (sName.equalsIgnoreCase("_sync_account")) {
												ms_ACCOUNT_NAME = sName;
											}
										}
									}
									// The probe cursor is closed before leaving the loop, so at
									// most one authority is adopted.
									cursor.close();
									break;
								}
							}
							catch (Throwable t) {
								Debug.ex(t, false);
							}
						}
					}
				}
			}
		}

    	/**
    	 * Returns distinct account names from the calendars table, compared without case and kept
    	 * in first-seen order; for example, "Work", "work", "Home" yield [Work, Home]. Returns an
    	 * empty list when the root or column is unknown or the query returns null.
    	 */
    	public static ArrayList<String> GetAccountNames(ContentResolver resolver) {
    		ArrayList<String> ret = new ArrayList<String>();
			Load(resolver);
			if ((ms_CONTENT_URI != null) && (!Helpers.isEmpty(ms_ACCOUNT_NAME)))
			{
				// Projects only the discovered account column, which is why each value is read
				// from column index 0.
				Cursor cursor = resolver.query(Uri.withAppendedPath(ms_CONTENT_URI, "calendars"), new String[] { ms_ACCOUNT_NAME }, null, null, null);
				if (cursor != null) {
					for (boolean bResult = cursor.moveToFirst(); bResult; bResult = cursor.moveToNext()) {
						String sName = cursor.getString(0);
						// Empty names are skipped. The duplicate check is a linear scan of the
						// names collected so far.
						if (!Helpers.isEmpty(sName)) {
							boolean fFound = false;
							for (String test : ret) {
								if (test.equalsIgnoreCase(sName)) {
									fFound = true;
									break;
								}
							}
							if (!fFound) {
								ret.add(sName);
							}
						}
					}
					cursor.close();
				}
			}
			return ret;
    	}

    	public static Uri CONTENT_URI(ContentResolver resolver) {
    		Load(resolver);
    		return(ms_CONTENT_URI);
    	}
    }

	/**
	 * Wraps the NFC record class and hands records out as plain Object, so callers need no
	 * compile-time reference to NFC types.
	 */
	public static class _NdefRecord {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass_NdefRecord = null;
		private static Constructor<?> ms_oConstructor_NdefRecord = null;
    	private static Method ms_oMethod_createApplicationRecord = null;
    	private static Method ms_oMethod_getPayload = null;

		/**
		 * Everything shares one try: the class, a public constructor taking (short, byte[],
		 * byte[], byte[]), then createApplicationRecord and getPayload. A failure at any step logs
		 * once and leaves the later handles null.
		 */
		public static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					ms_oClass_NdefRecord = Class.forName("android.nfc.NdefRecord");
					Constructor<?> oConstructors[] = ms_oClass_NdefRecord.getConstructors();
					
					// The constructor is chosen by scanning parameter types. If none matches, the
					// field stays null without any exception, and the method lookups still run.
					for (Constructor<?> test : oConstructors) {
						Class<?> oArgs[] = test.getParameterTypes();
						if ((oArgs != null) && (4 == oArgs.length)) {
							if ((short.class.equals(oArgs[0])) &&
								(byte[].class.equals(oArgs[1])) &&
								(byte[].class.equals(oArgs[2])) &&
								(byte[].class.equals(oArgs[3])))
							{
								ms_oConstructor_NdefRecord = test;
								break;
							}
						}
					}
					
					ms_oMethod_createApplicationRecord = ms_oClass_NdefRecord.getMethod("createApplicationRecord", new Class[] { String.class });
					ms_oMethod_getPayload = ms_oClass_NdefRecord.getMethod("getPayload");
				}
				catch (Throwable t) {
					Debug.log(5, "Failure locating NfcRecord via reflection");
				}
			}
		}
		
		/**
		 * Boxes tnf and passes the three arrays as given. Returns null when the constructor is
		 * missing or the platform rejects the arguments.
		 */
		public static Object createInstance(short tnf, byte[] type, byte[] id, byte[] payload) {
			Object ret = null;
			Load();
			if (ms_oConstructor_NdefRecord != null)
			{
				try {
					ret = ms_oConstructor_NdefRecord.newInstance(tnf, type, id, payload);
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			return ret;
		}

		/**
		 * Uses the getPayload handle as the readiness test: it is looked up last, so a non-null
		 * handle means the class was found. The result is an NdefRecord array of the given length
		 * with null elements, typed as Object.
		 */
		public static Object createArray(int size) {
			Object ret = null;
			Load();
			if (ms_oMethod_getPayload != null) {
				ret = Array.newInstance(ms_oClass_NdefRecord, size);
			}
			return ret;
		}

		/**
		 * A static factory on the record class, so invoke gets a null receiver. Returns null on
		 * any failure.
		 */
		public static Object createApplicationRecord(String type) {
			Object ret = null;
			Load();
			if (ms_oMethod_createApplicationRecord != null)
			{
				try {
					ret = ms_oMethod_createApplicationRecord.invoke(null, type);
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			return ret;
		}

    	/**
    	 * The argument must be a record instance. A null or a different type makes invoke throw,
    	 * which is logged and yields null.
    	 */
    	public static byte[] getPayload(Object event) {
    		byte[] ret = null;
    		Load();
			if (ms_oMethod_getPayload != null)
			{
				try {
					Object oRet = ms_oMethod_getPayload.invoke(event);
					ret = (byte[])oRet;
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			return ret;
		}
	}

	/**
	 * Wraps the NFC message class: building a message from a record array and reading its records
	 * back, both handled as Object.
	 */
	public static class _NdefMessage {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass_NdefMessage = null;
		private static Constructor<?> ms_oConstructor_NdefMessage = null;
    	private static Method ms_oMethod_getRecords = null;

		public static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					ms_oClass_NdefMessage = Class.forName("android.nfc.NdefMessage");
					// The record array type comes from an empty array built by _NdefRecord. If
					// that returns null, getClass throws and the catch below leaves every handle
					// null.
					Class<?> oNdefRecordClass = _NdefRecord.createArray(0).getClass();
					Constructor<?> oConstructors[] = ms_oClass_NdefMessage.getConstructors();
					
					// Picks the public constructor whose single parameter is exactly the record
					// array type.
					for (Constructor<?> test : oConstructors) {
						Class<?> oArgs[] = test.getParameterTypes();
						if ((oArgs != null) && (1 == oArgs.length)) {
							if (oNdefRecordClass.equals(oArgs[0]))
							{
								ms_oConstructor_NdefMessage = test;
								break;
							}
						}
					}
					
					ms_oMethod_getRecords = ms_oClass_NdefMessage.getMethod("getRecords");
				}
				catch (Throwable t) {
					Debug.log(5, "Failure locating NfcMessage via reflection");
				}
			}
		}
		
		/**
		 * oArray should be an array from _NdefRecord.createArray, filled with records. Returns
		 * null when the constructor is missing or construction fails.
		 */
		public static Object createInstance(Object oArray) {
			Object ret = null;
			Load();
			if (ms_oConstructor_NdefMessage != null)
			{
				try {
					ret = ms_oConstructor_NdefMessage.newInstance(oArray);
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			return ret;
		}

    	/**
    	 * Returns the message's record array as Object, or null when the method is unavailable or
    	 * the call fails.
    	 */
    	public static Object getRecords(Object message) {
    		Object ret = null;
    		Load();
			if (ms_oMethod_getRecords != null)
			{
				try {
					ret = ms_oMethod_getRecords.invoke(message);
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			return ret;
		}
	}

	/**
	 * Only resolves the NFC event class. _NfcAdapter reads this cached class directly as the
	 * parameter type for its callback method lookups.
	 */
	public static class _NfcEvent {
		private static boolean ms_fLoaded = false;
   		private static Class<?> ms_oClass_NfcEvent = null;

   		public static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					ms_oClass_NfcEvent = Class.forName("android.nfc.NfcEvent");
				}
				catch (Throwable t) {
					Debug.log(5, "Failure locating NfcEvent via reflection");
				}
			}
		}
    }

	/**
	 * App-side version of the platform callback. The event arrives as the platform event object,
	 * and the return value should be a message built with _NdefMessage.
	 */
	public interface _CreateNdefMessageCallback {
		Object createNdefMessage(Object event);
	};

	/**
	 * The completion counterpart; the event is passed through as an Object.
	 */
	public interface _OnNdefPushCompleteCallback {
		void onNdefPushComplete(Object event);
	};

	/**
	 * Registers app callbacks on the NFC adapter by wrapping them in dynamic proxies that
	 * implement the platform's callback interfaces.
	 */
	public static class _NfcAdapter {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oInterface_CreateNdefMessageCallback = null;
    	/**
    	 * Kept so the proxy handler can tell the real callback method apart from other calls made
    	 * on the proxy.
    	 */
    	private static Method ms_oMethod_createNdefMessage = null;
    	private static Class<?> ms_oInterface_OnNdefPushCompleteCallback = null;
    	private static Method ms_oMethod_onNdefPushComplete = null;
		private static Class<?> ms_oClass_NfcAdapter = null;
    	private static Method ms_oMethod_getDefaultAdapter = null;
    	private static Method ms_oMethod_setNdefPushMessageCallback = null;
    	private static Method ms_oMethod_setOnNdefPushCompleteCallback = null;

		/**
		 * _NfcEvent must load first, because both callback method lookups need the event class as
		 * their parameter type. Without it nothing else is looked up, and the seven lookups share
		 * one try, so the first failure leaves the rest null.
		 */
		public static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				_NfcEvent.Load();
				if (_NfcEvent.ms_oClass_NfcEvent != null) {
					try {
						ms_oInterface_CreateNdefMessageCallback = Class.forName("android.nfc.NfcAdapter$CreateNdefMessageCallback");
						ms_oMethod_createNdefMessage = ms_oInterface_CreateNdefMessageCallback.getMethod("createNdefMessage", new Class[] { _NfcEvent.ms_oClass_NfcEvent });
						ms_oInterface_OnNdefPushCompleteCallback = Class.forName("android.nfc.NfcAdapter$OnNdefPushCompleteCallback");
						ms_oMethod_onNdefPushComplete = ms_oInterface_OnNdefPushCompleteCallback.getMethod("onNdefPushComplete", new Class[] { _NfcEvent.ms_oClass_NfcEvent });
						ms_oClass_NfcAdapter = Class.forName("android.nfc.NfcAdapter");
						ms_oMethod_getDefaultAdapter = ms_oClass_NfcAdapter.getMethod("getDefaultAdapter", new Class[] { Context.class });
						ms_oMethod_setNdefPushMessageCallback = ms_oClass_NfcAdapter.getMethod("setNdefPushMessageCallback", new Class[] { ms_oInterface_CreateNdefMessageCallback, Activity.class, Activity[].class });
						ms_oMethod_setOnNdefPushCompleteCallback = ms_oClass_NfcAdapter.getMethod("setOnNdefPushCompleteCallback", new Class[] { ms_oInterface_OnNdefPushCompleteCallback, Activity.class, Activity[].class });
					}
					catch (Throwable t) {
						Debug.log(5, "Failure locating NfcAdapter via reflection");
					}
				}
			}
    	}

		/**
		 * Static method, so the receiver is null. Returns the adapter as Object, or null when
		 * unavailable or on failure.
		 */
		public static Object getDefaultAdapter(Context context) {
			Object ret = null;
			Load();
			if (ms_oMethod_getDefaultAdapter != null)
			{
				try {
					ret = ms_oMethod_getDefaultAdapter.invoke(null, context);
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			return ret;
		}

    	/**
    	 * Load runs before the proxy is built. This also fills ms_oMethod_createNdefMessage, which
    	 * the handler compares against. The activities array becomes the third argument, matching
    	 * the Activity[] parameter.
    	 */
    	public static void setNdefPushMessageCallback(Object adapter, _CreateNdefMessageCallback callback, Activity activity, Activity... activities) {
    		Load();
    		if ((ms_oInterface_CreateNdefMessageCallback != null) && (ms_oMethod_setNdefPushMessageCallback != null))
    		{
    			try {
    				// The proxy is defined in the platform interface's class loader, and every
    				// call on it is sent to a CreateNdefMessageCallbackProxy holding the app
    				// callback.
    				Object proxy = Proxy.newProxyInstance(ms_oInterface_CreateNdefMessageCallback.getClassLoader(), new Class[] { ms_oInterface_CreateNdefMessageCallback }, new CreateNdefMessageCallbackProxy(callback));
    				ms_oMethod_setNdefPushMessageCallback.invoke(adapter, proxy, activity, activities);
    			}
    			catch (Throwable t) {
    				Debug.ex(t, false);
    			}
    		}
		}

		/**
		 * Mirrors setNdefPushMessageCallback but for push completion, using an
		 * OnNdefPushCompleteCallbackProxy.
		 */
		public static void setOnNdefPushCompleteCallback(Object adapter, _OnNdefPushCompleteCallback callback, Activity activity, Activity... activities) {
			Load();
			if ((ms_oInterface_OnNdefPushCompleteCallback != null) && (ms_oMethod_setOnNdefPushCompleteCallback != null))
			{
    			try {
    				Object proxy = Proxy.newProxyInstance(ms_oInterface_OnNdefPushCompleteCallback.getClassLoader(), new Class[] { ms_oInterface_OnNdefPushCompleteCallback }, new OnNdefPushCompleteCallbackProxy(callback));
    				ms_oMethod_setOnNdefPushCompleteCallback.invoke(adapter, proxy, activity, activities);
    			}
    			catch (Throwable t) {
    				Debug.ex(t, false);
    			}
			}
		}

		/**
		 * Invocation handler behind the message-creation proxy; it holds the app callback for the
		 * lifetime of the registration.
		 */
		private static class CreateNdefMessageCallbackProxy implements InvocationHandler {
			private _CreateNdefMessageCallback m_oCreateNdefMessageCallback;
			
			public CreateNdefMessageCallbackProxy(_CreateNdefMessageCallback callback) {
				m_oCreateNdefMessageCallback = callback;
			}
			
			@Override
			public Object invoke(Object obj, Method method, Object args[]) throws Throwable {
				Object ret = null;
				try {
	    			// A call to the platform callback method goes to the app callback with the
	    			// event as args[0], and its result is returned to the platform. Any other
	    			// method, such as toString, is invoked reflectively on the wrapped callback.
	    			if (method.equals(_NfcAdapter.ms_oMethod_createNdefMessage)) {
	    				ret = m_oCreateNdefMessageCallback.createNdefMessage(args[0]);
	    			}
	    			else {
	    				ret = method.invoke(m_oCreateNdefMessageCallback, args);
	    			}
	    		}
	    		catch (Throwable t) {
	    			// An exception from the callback is logged, and the handler returns null
	    			// instead of rethrowing.
	    			Debug.ex(t, false);
	    		}
	    		return ret;
			}
		}
		
		/**
		 * Invocation handler behind the push-complete proxy.
		 */
		private static class OnNdefPushCompleteCallbackProxy implements InvocationHandler {
			private _OnNdefPushCompleteCallback m_oOnNdefPushCompleteCallback;
			
			public OnNdefPushCompleteCallbackProxy(_OnNdefPushCompleteCallback callback) {
				m_oOnNdefPushCompleteCallback = callback;
			}
			
			@Override
			public Object invoke(Object obj, Method method, Object args[]) throws Throwable {
				Object ret = null;
				try {
	    			if (method.equals(_NfcAdapter.ms_oMethod_onNdefPushComplete)) {
	    				// The app callback returns void, so ret stays null on this path.
	    				m_oOnNdefPushCompleteCallback.onNdefPushComplete(args[0]);
	    			}
	    			else {
	    				ret = method.invoke(m_oOnNdefPushCompleteCallback, args);
	    			}
	    		}
	    		catch (Throwable t) {
	    			Debug.ex(t, false);
	    		}
	    		return ret;
			}
		}
	}

	/**
	 * Reads the importanceReasonCode field when it exists. A null info returns 0 before Load runs,
	 * and a missing field also gives 0.
	 */
	public static class _RunningAppProcessInfo {
		private static boolean ms_fLoaded = false;
    	private static Field ms_oField_importanceReasonCode = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oField_importanceReasonCode = ActivityManager.RunningAppProcessInfo.class.getField("importanceReasonCode");
	    		} catch (Throwable t) {
	    		}
			}
		}

    	public static int importanceReasonCode(ActivityManager.RunningAppProcessInfo info) {
    		int ret = 0;
    		if (info != null) {
	    		Load();
	    		if (ms_oField_importanceReasonCode != null)
	    		{
	    			try {
	    				ret = (Integer)ms_oField_importanceReasonCode.get(info);
	    			} catch (Throwable t) {
	    				Debug.ex(t, false);
	    			}
	    		}
    		}
	    	return ret;
    	}
	}

	/**
	 * Three memory totals from Debug.MemoryInfo. Each is looked up in its own try, so one missing
	 * method does not hide the others.
	 */
	public static class _Debug_MemoryInfo {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_getTotalPrivateDirty = null;
    	private static Method ms_oMethod_getTotalPss = null;
    	private static Method ms_oMethod_getTotalSharedDirty = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_getTotalPrivateDirty = android.os.Debug.MemoryInfo.class.getMethod("getTotalPrivateDirty");
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getTotalPss = android.os.Debug.MemoryInfo.class.getMethod("getTotalPss");
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getTotalSharedDirty = android.os.Debug.MemoryInfo.class.getMethod("getTotalSharedDirty");
	    		}
	    		catch (Throwable t) {
	    		}
			}
		}

    	/**
    	 * Unboxes the Integer result. Returns 0 when the method is missing or the call fails; the
    	 * same holds for the two getters below.
    	 */
    	public static int getTotalPss(android.os.Debug.MemoryInfo info) {
    		int ret = 0;
	    	Load();
			if (ms_oMethod_getTotalPss != null) {
				try {
	    			Object oRet = ms_oMethod_getTotalPss.invoke(info);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
				
			}
	    	return ret;
    	}

    	public static int getTotalPrivateDirty(android.os.Debug.MemoryInfo info) {
    		int ret = 0;
	    	Load();
			if (ms_oMethod_getTotalPrivateDirty != null) {
				try {
	    			Object oRet = ms_oMethod_getTotalPrivateDirty.invoke(info);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
				
			}
	    	return ret;
    	}

    	public static int getTotalSharedDirty(android.os.Debug.MemoryInfo info) {
    		int ret = 0;
	    	Load();
			if (ms_oMethod_getTotalSharedDirty != null) {
				try {
	    			Object oRet = ms_oMethod_getTotalSharedDirty.invoke(info);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}
	}
	
	/**
	 * Reads totalMem from ActivityManager.MemoryInfo, unboxed from Long. Returns 0 for a null info
	 * or a missing field.
	 */
	public static class _ActivityManager_MemoryInfo {
		private static boolean ms_fLoaded = false;
    	private static Field ms_oField_totalMem = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oField_totalMem = ActivityManager.MemoryInfo.class.getField("totalMem");
	    		} catch (Throwable t) {
	    		}
			}
		}

    	public static long totalMem(ActivityManager.MemoryInfo info) {
    		long ret = 0;
    		if (info != null) {
	    		Load();
	    		if (ms_oField_totalMem != null)
	    		{
	    			try {
	    				ret = (Long)ms_oField_totalMem.get(info);
	    			} catch (Throwable t) {
	    				Debug.ex(t, false);
	    			}
	    		}
    		}
	    	return ret;
    	}
	}
	
	/**
	 * Four ActivityManager methods, each looked up in its own try so they are available
	 * independently.
	 */
	public static class _ActivityManager {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_getProcessMemoryInfo = null;
    	private static Method ms_oMethod_getMemoryClass = null;
    	private static Method ms_oMethod_getLargeMemoryClass = null;
    	private static Method ms_oMethod_getMyMemoryState = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_getProcessMemoryInfo = ActivityManager.class.getMethod("getProcessMemoryInfo", new Class[] { int[].class });
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getMemoryClass = ActivityManager.class.getMethod("getMemoryClass", new Class[] {});
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getLargeMemoryClass = ActivityManager.class.getMethod("getLargeMemoryClass", new Class[] {});
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getMyMemoryState = ActivityManager.class.getMethod("getMyMemoryState", new Class[] { ActivityManager.RunningAppProcessInfo.class });
	    		}
	    		catch (Throwable t) {
	    		}
			}
		}

    	public static android.os.Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager manager, int pids[]) {
    		android.os.Debug.MemoryInfo ret[] = null;
	    	Load();
			if (ms_oMethod_getProcessMemoryInfo != null) {
				try {
	    			// The pids are wrapped in an Object array so the int array arrives as the
	    			// single argument. Returns the platform's array, or null.
	    			ret = (android.os.Debug.MemoryInfo[])ms_oMethod_getProcessMemoryInfo.invoke(manager, new Object[] { pids });
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
				
			}
	    	return ret;
    	}

		/**
		 * Unboxed memory class, or 0 when unavailable. getLargeMemoryClass below follows the same
		 * rule.
		 */
		public static int getMemoryClass(ActivityManager manager) {
    		int ret = 0;
	    	Load();
			if (ms_oMethod_getMemoryClass != null) {
				try {
	    			Object oRet = ms_oMethod_getMemoryClass.invoke(manager);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
				
			}
	    	return ret;
    	}

		public static int getLargeMemoryClass(ActivityManager manager) {
    		int ret = 0;
	    	Load();
			if (ms_oMethod_getLargeMemoryClass != null) {
				try {
	    			Object oRet = ms_oMethod_getLargeMemoryClass.invoke(manager);
					ret = (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
				
			}
	    	return ret;
    	}

		/**
		 * Tries the static getMyMemoryState, which fills a caller-supplied info object. Failing
		 * that, it scans the running processes for this process.
		 */
		public static ActivityManager.RunningAppProcessInfo getMyMemoryState(ActivityManager manager) {
	    	ActivityManager.RunningAppProcessInfo ret = null;
	    	Load();
			if (ms_oMethod_getMyMemoryState != null) {
				try {
					ret = new ActivityManager.RunningAppProcessInfo();
					// Static method, so the receiver is null. The info object is filled in place
					// and returned as soon as the call succeeds.
					ms_oMethod_getMyMemoryState.invoke(null, ret);
					return(ret);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
			// Reached when the method is missing or threw; any partly filled object is dropped.
			ret = null;
			// The fallback returns the first running process whose pid equals this process's pid,
			// or null when none matches.
			int nPID = android.os.Process.myPid();
			List<ActivityManager.RunningAppProcessInfo> oProcesses = Helpers.emptyIfNull(manager.getRunningAppProcesses());
			for (ActivityManager.RunningAppProcessInfo test : oProcesses) {
				if (test.pid == nPID) {
					ret = test;
					break;
				}
			}
	    	return ret;
    	}
	}

	/**
	 * Wraps hasSystemFeature. Returns false when the method is missing or the call fails.
	 */
	public static class _PackageManager {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_hasSystemFeature = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });
	    		}
	    		catch (Throwable t) {
	    		}
			}
		}

    	public static boolean hasSystemFeature(PackageManager manager, String name) {
    		boolean ret = false;
	    	Load();
			if (ms_oMethod_hasSystemFeature != null) {
				try {
	    			Object oRet = ms_oMethod_hasSystemFeature.invoke(manager, name);
					ret = (Boolean)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}
	}
	
	/**
	 * Parses incoming SMS PDUs, preferring android.telephony.SmsMessage and falling back to the
	 * class of the same name in android.telephony.gsm.
	 */
	public static class _SmsMessage {
		private static boolean ms_fLoaded = false;
   		private static Class<?> ms_oClass_SmsMessage = null;
   		private static Method ms_oMethod_getTimestampMillis = null;
   		private static Method ms_oMethod_createFromPdu = null;
   		private static Method ms_oMethod_getDisplayMessageBody = null;
   		private static Method ms_oMethod_getDisplayOriginatingAddress = null;

   		public static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					ms_oClass_SmsMessage = Class.forName("android.telephony.SmsMessage");
				}
				catch (Throwable t) {
				}
				if (ms_oClass_SmsMessage == null) {
					try {
						ms_oClass_SmsMessage = Class.forName("android.telephony.gsm.SmsMessage");
					}
					catch (Throwable t) {
						Debug.ex(t, false);
					}
				}
				if (ms_oClass_SmsMessage != null) {
					// Logs which class was chosen. The four method lookups share one try, so a
					// missing earlier method leaves the later handles null.
					Debug.log(1, "Using " + ms_oClass_SmsMessage + " to read SMS");
					try {
						ms_oMethod_createFromPdu = ms_oClass_SmsMessage.getMethod("createFromPdu", new Class[] { byte[].class });
						ms_oMethod_getTimestampMillis = ms_oClass_SmsMessage.getMethod("getTimestampMillis");
						ms_oMethod_getDisplayMessageBody = ms_oClass_SmsMessage.getMethod("getDisplayMessageBody");
						ms_oMethod_getDisplayOriginatingAddress = ms_oClass_SmsMessage.getMethod("getDisplayOriginatingAddress");
					}
					catch (Throwable t) {
						Debug.ex(t, false);
					}
				}
			}
		}

    	/**
    	 * Static factory, so the receiver is null. A byte[] is not an Object[], so invoke passes
    	 * the whole array as the single argument. Returns the message as Object, or null.
    	 */
    	public static Object createFromPdu(byte pdu[]) {
    		Object ret = null;
    		Load();
			if (ms_oMethod_createFromPdu != null) {
				try {
	    			ret = ms_oMethod_createFromPdu.invoke(null, pdu);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}

    	/**
    	 * Unboxes the Long timestamp. Returns 0 when unavailable or on failure.
    	 */
    	public static long getTimestampMillis(Object message) {
    		long ret = 0;
    		Load();
			if (ms_oMethod_getTimestampMillis != null) {
				try {
	    			Object oRet = ms_oMethod_getTimestampMillis.invoke(message);
					ret = (Long)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}

    	/**
    	 * Returns null when the method is missing or the message object is not accepted.
    	 */
    	public static String getDisplayMessageBody(Object message) {
    		String ret = null;
    		Load();
			if (ms_oMethod_getDisplayMessageBody != null) {
				try {
	    			Object oRet = ms_oMethod_getDisplayMessageBody.invoke(message);
					ret = (String)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}

    	/**
    	 * Returns null when the method is missing or the message object is not accepted.
    	 */
    	public static String getDisplayOriginatingAddress(Object message) {
    		String ret = null;
    		Load();
			if (ms_oMethod_getDisplayOriginatingAddress != null) {
				try {
	    			Object oRet = ms_oMethod_getDisplayOriginatingAddress.invoke(message);
					ret = (String)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}
	}
	
	/**
	 * Sends multipart SMS, with the same preference order between the two SmsManager classes as
	 * _SmsMessage.
	 */
	public static class _SmsManager {
		private static boolean ms_fLoaded = false;
   		private static Class<?> ms_oClass_SmsManager = null;
   		private static Method ms_oMethod_getDefault = null;
   		private static Method ms_oMethod_divideMessage = null;
   		private static Method ms_oMethod_sendMultipartTextMessage = null;

   		/**
   		 * Unlike the other Load methods, this one returns whether all three send methods were
   		 * found, letting a caller check before sending. It reports the cached state on later calls
   		 * too.
   		 */
   		public static boolean Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					ms_oClass_SmsManager = Class.forName("android.telephony.SmsManager");
				}
				catch (Throwable t) {
				}
				if (ms_oClass_SmsManager == null) {
					try {
						ms_oClass_SmsManager = Class.forName("android.telephony.gsm.SmsManager");
					}
					catch (Throwable t) {
						Debug.ex(t, false);
					}
				}
				if (ms_oClass_SmsManager != null) {
					Debug.log(1, "Using " + ms_oClass_SmsManager + " to send SMS");
					try {
						ms_oMethod_getDefault = ms_oClass_SmsManager.getMethod("getDefault");
						ms_oMethod_divideMessage = ms_oClass_SmsManager.getMethod("divideMessage", new Class[] { String.class });
						// getMethod needs the exact declared parameter types: two Strings, then
						// three ArrayLists.
						ms_oMethod_sendMultipartTextMessage = ms_oClass_SmsManager.getMethod("sendMultipartTextMessage", new Class[] { String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class });
					}
					catch (Throwable t) {
						Debug.ex(t, false);
					}
				}
			}
			return((ms_oMethod_getDefault != null) && (ms_oMethod_divideMessage != null) && (ms_oMethod_sendMultipartTextMessage != null));
		}

    	public static Object getDefault() {
    		Object ret = null;
    		Load();
			if (ms_oMethod_getDefault != null) {
				try {
					ret = ms_oMethod_getDefault.invoke(null);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}

    	/**
    	 * The unchecked cast relies on the platform returning a list of strings. Returns null when
    	 * unavailable or on failure.
    	 */
    	@SuppressWarnings("unchecked")
    	public static ArrayList<String> divideMessage(Object smsManager, String text) {
    		ArrayList<String> ret = null;
    		Load();
			if (ms_oMethod_divideMessage != null) {
				try {
	    			Object oRet = ms_oMethod_divideMessage.invoke(smsManager, text);
	    			ret = (ArrayList<String>)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}

    	/**
    	 * Parts, sent intents and delivery intents are passed through unchanged. Failures are only
    	 * logged, so the caller gets no signal.
    	 */
    	public static void sendMultipartTextMessage(Object smsManager, String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
    		Load();
			if (ms_oMethod_sendMultipartTextMessage != null) {
				try {
					ms_oMethod_sendMultipartTextMessage.invoke(smsManager, destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
    	}
	}
	
	/**
	 * Gives the contacts content URI and opens a contact's photo stream, choosing between two
	 * platform signatures.
	 */
	public static class _Contacts {
		private static boolean ms_fLoaded = false;
   		private static Class<?> ms_oClass_Contacts = null;
   		private static Uri ms_CONTENT_URI = null;
   		/**
   		 * Two-argument variant, looked up only when the three-argument one is missing.
   		 */
   		private static Method ms_oMethod_openContactPhotoInputStream5 = null;
   		/**
   		 * Three-argument variant that takes the high-resolution preference.
   		 */
   		private static Method ms_oMethod_openContactPhotoInputStream14 = null;

   		private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					ms_oClass_Contacts = Class.forName("android.provider.ContactsContract$Contacts");
				}
				catch (Throwable t) {
				}
				if (ms_oClass_Contacts != null) {
	    			try {
	    				ms_CONTENT_URI = (Uri)ms_oClass_Contacts.getField("CONTENT_URI").get(null);
	    			} catch (Throwable t) {
	    			}
					try {
						// Tried first. Only if it is missing is the two-argument form resolved, so
						// the two handles are never both set.
						ms_oMethod_openContactPhotoInputStream14 = ms_oClass_Contacts.getMethod("openContactPhotoInputStream", new Class[] { ContentResolver.class, Uri.class, boolean.class });
					}
					catch (Throwable t) {
					}
					if (ms_oMethod_openContactPhotoInputStream14 == null) {
						try {
							ms_oMethod_openContactPhotoInputStream5 = ms_oClass_Contacts.getMethod("openContactPhotoInputStream", new Class[] { ContentResolver.class, Uri.class });
						}
						catch (Throwable t) {
						}
					}
				}
			}
		}

    	public static Uri CONTENT_URI() {
    		Load();
   			return(ms_CONTENT_URI);
    	}

    	public static InputStream openContactPhotoInputStream(ContentResolver cr, Uri contactUri, boolean preferHighres) {
    		InputStream ret = null;
    		Load();
			if (ms_oMethod_openContactPhotoInputStream14 != null) {
				try {
	    			// Static method, so the receiver is null. The boolean is boxed inside the
	    			// argument array.
	    			Object oRet = ms_oMethod_openContactPhotoInputStream14.invoke(null, new Object[] { cr, contactUri, preferHighres });
	    			ret = (InputStream)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
			// Because the two handles are never both set, this branch runs only when the
			// three-argument method is absent, and preferHighres is then ignored.
			if ((ret == null) && (ms_oMethod_openContactPhotoInputStream5 != null)) {
				try {
	    			Object oRet = ms_oMethod_openContactPhotoInputStream5.invoke(null, new Object[] { cr, contactUri });
	    			ret = (InputStream)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}
	}
	
	/**
	 * Builds a BitmapDrawable with a constructor taking Resources and Bitmap, found by scanning
	 * the public constructors.
	 */
	public static class _BitmapDrawable {
		private static boolean ms_fLoaded = false;
		private static Constructor<?> ms_oConstructor_BitmapDrawable = null;

		public static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					Constructor<?> oConstructors[] = BitmapDrawable.class.getConstructors();
					
					for (Constructor<?> test : oConstructors) {
						Class<?> oArgs[] = test.getParameterTypes();
						if ((oArgs != null) && (2 == oArgs.length)) {
							if ((Resources.class.equals(oArgs[0])) &&
								(Bitmap.class.equals(oArgs[1])))
							{
								ms_oConstructor_BitmapDrawable = test;
								break;
							}
						}
					}
				}
				catch (Throwable t) {
				}
			}
		}
		
		public static BitmapDrawable createInstance(Resources res, Bitmap bitmap) {
			BitmapDrawable ret = null;
			Load();
			if (ms_oConstructor_BitmapDrawable != null)
			{
				try {
					ret = (BitmapDrawable)ms_oConstructor_BitmapDrawable.newInstance(res, bitmap);
				}
				catch (Throwable t) {
		    		Debug.ex(t, false);
				}
			}
			// Used when the constructor is missing or throws; the drawable is then built from the
			// bitmap alone, without resources.
			if (ret == null) {
				ret = new BitmapDrawable(bitmap);
			}
			return ret;
		}
	}
	
	/**
	 * Wraps getActionMasked, falling back to the plain action.
	 */
	public static class _MotionEvent {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_getActionMasked = null;

		private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_getActionMasked = MotionEvent.class.getMethod("getActionMasked");
	    		}
	    		catch (Throwable t) {
	    		}
			}
		}

    	public static int getActionMasked(MotionEvent event) {
	    	Load();
			if (ms_oMethod_getActionMasked != null) {
				try {
	    			Object oRet = ms_oMethod_getActionMasked.invoke(event);
					return (Integer)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	// The fallback returns the raw action, which on multi-pointer events can carry
	    	// pointer-index bits alongside the action code.
	    	return event.getAction();
    	}
	}
	
	/**
	 * Covers showAsAction flags and the action view of a menu item.
	 */
	public static class _MenuItem {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_setShowAsAction = null;
    	private static Method ms_oMethod_getActionView = null;
    	/**
    	 * Default kept when the platform constant cannot be read. Load replaces it only when
    	 * setShowAsAction exists.
    	 */
    	private static int ms_SHOW_AS_ACTION_IF_ROOM = 0x0001;
    	private static int ms_SHOW_AS_ACTION_WITH_TEXT = 0x0004;

		private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_setShowAsAction = MenuItem.class.getMethod("setShowAsAction", new Class[] { int.class });
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getActionView = MenuItem.class.getMethod("getActionView");
	    		}
	    		catch (Throwable t) {
	    		}
				// The constants are read from MenuItem only when setShowAsAction was found;
				// otherwise the defaults above remain.
				if (ms_oMethod_setShowAsAction != null) {
					try {
						ms_SHOW_AS_ACTION_IF_ROOM = MenuItem.class.getField("SHOW_AS_ACTION_IF_ROOM").getInt(null);
					} catch (Throwable t) {
					}
					try {
						ms_SHOW_AS_ACTION_WITH_TEXT = MenuItem.class.getField("SHOW_AS_ACTION_WITH_TEXT").getInt(null);
					} catch (Throwable t) {
					}
				}
			}
		}

		/**
		 * Calls Load first, so a readable platform value replaces the default before it is
		 * returned.
		 */
		public static int SHOW_AS_ACTION_IF_ROOM() {
			Load();
			return(ms_SHOW_AS_ACTION_IF_ROOM);
		}

		public static int SHOW_AS_ACTION_WITH_TEXT() {
			Load();
			return(ms_SHOW_AS_ACTION_WITH_TEXT);
		}

    	public static void setShowAsAction(MenuItem item, int actionEnum) {
    		Load();
    		if (ms_oMethod_setShowAsAction != null)
    		{
    			try {
    				ms_oMethod_setShowAsAction.invoke(item, actionEnum);
    			} catch (Throwable t) {
    				Debug.ex(t, false);
    			}
    		}
    	}

    	/**
    	 * Returns the item's action view, or null when the method is missing or the call fails.
    	 */
    	public static View getActionView(MenuItem item) {
    		View ret = null;
	    	Load();
			if (ms_oMethod_getActionView != null) {
				try {
	    			Object oRet = ms_oMethod_getActionView.invoke(item);
	    			ret = (View)oRet;
				}
		    	catch (Throwable t) {
		    		Debug.ex(t, false);
		    	}
			}
	    	return ret;
    	}
	}

	/**
	 * Looks up the ActionBar class by name. Bars are passed around as Object because that type may
	 * not exist at run time.
	 */
	public static class _ActionBar {
		private static boolean ms_fLoaded = false;
		private static Class<?> ms_oClass = null;
    	private static Method ms_oMethod_isShowing = null;
    	private static Method ms_oMethod_setDisplayHomeAsUpEnabled = null;
    	private static Method ms_oMethod_setDisplayShowHomeEnabled = null;
    	private static Method ms_oMethod_setDisplayShowCustomEnabled = null;
    	private static Method ms_oMethod_setDisplayShowTitleEnabled = null;
    	private static Method ms_oMethod_setCustomView = null;
    	private static Method ms_oMethod_setHomeButtonEnabled = null;
    	private static Method ms_oMethod_setLogo = null;

		private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oClass = Class.forName("android.app.ActionBar");
	    		}
	    		catch (Throwable t) {
	    		}
	    		// Each method is looked up in its own try, so one missing setter leaves the others
	    		// usable.
	    		if (ms_oClass != null) {
					try {
						ms_oMethod_isShowing = ms_oClass.getMethod("isShowing");
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setDisplayHomeAsUpEnabled = ms_oClass.getMethod("setDisplayHomeAsUpEnabled", new Class[] { boolean.class });
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setDisplayShowTitleEnabled = ms_oClass.getMethod("setDisplayShowTitleEnabled", new Class[] { boolean.class });
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setDisplayShowHomeEnabled = ms_oClass.getMethod("setDisplayShowHomeEnabled", new Class[] { boolean.class });
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setDisplayShowCustomEnabled = ms_oClass.getMethod("setDisplayShowCustomEnabled", new Class[] { boolean.class });
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setCustomView = ms_oClass.getMethod("setCustomView", new Class[] { View.class });
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setHomeButtonEnabled = ms_oClass.getMethod("setHomeButtonEnabled", new Class[] { boolean.class });
					}
					catch (Throwable t) {
					}
					try {
						ms_oMethod_setLogo = ms_oClass.getMethod("setLogo", new Class[] { android.graphics.drawable.Drawable.class });
					}
					catch (Throwable t) {
					}
	    		}
			}
		}
		
		/**
		 * A null bar returns false without loading anything, which covers activities whose
		 * getActionBar gave null.
		 */
		public static boolean isShowing(Object bar) {
	    	boolean ret = false;
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_isShowing != null) {
		    		try {
		    			Object o = ms_oMethod_isShowing.invoke(bar);
		    			ret = (Boolean) o;
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    	return ret;
	    }

		/**
		 * A null bar or a missing method makes this a silent no-op. Every setter below follows the
		 * same pattern.
		 */
		public static void setDisplayHomeAsUpEnabled(Object bar, boolean enable) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setDisplayHomeAsUpEnabled != null) {
		    		try {
		    			ms_oMethod_setDisplayHomeAsUpEnabled.invoke(bar, enable);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }

		public static void setDisplayShowTitleEnabled(Object bar, boolean enable) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setDisplayShowTitleEnabled != null) {
		    		try {
		    			ms_oMethod_setDisplayShowTitleEnabled.invoke(bar, enable);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }

		public static void setDisplayShowHomeEnabled(Object bar, boolean enable) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setDisplayShowHomeEnabled != null) {
		    		try {
		    			ms_oMethod_setDisplayShowHomeEnabled.invoke(bar, enable);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }

		public static void setDisplayShowCustomEnabled(Object bar, boolean enable) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setDisplayShowCustomEnabled != null) {
		    		try {
		    			ms_oMethod_setDisplayShowCustomEnabled.invoke(bar, enable);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }

		/**
		 * The view is passed through unchanged.
		 */
		public static void setCustomView(Object bar, View view) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setCustomView != null) {
		    		try {
		    			ms_oMethod_setCustomView.invoke(bar, view);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }

		public static void setHomeButtonEnabled(Object bar, boolean enable) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setHomeButtonEnabled != null) {
		    		try {
		    			ms_oMethod_setHomeButtonEnabled.invoke(bar, enable);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }

		/**
		 * The drawable is passed through unchanged.
		 */
		public static void setLogo(Object bar, Drawable drawable) {
	    	if (bar != null) {
	    		Load();
	    		if (ms_oMethod_setLogo != null) {
		    		try {
		    			ms_oMethod_setLogo.invoke(bar, drawable);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
	    	}
	    }
	}
	
	/**
	 * Install and update times read as fields from PackageInfo.
	 */
	public static class _PackageInfo {
		private static boolean ms_fLoaded = false;
    	private static Field ms_oField_firstInstallTime = null;
    	private static Field ms_oField_lastUpdateTime = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oField_firstInstallTime = PackageInfo.class.getField("firstInstallTime");
	    		} catch (Throwable t) {
	    		}
	    		try {
	    			ms_oField_lastUpdateTime = PackageInfo.class.getField("lastUpdateTime");
	    		} catch (Throwable t) {
	    		}
			}
		}

    	/**
    	 * Unboxes the Long field. Returns 0 for a null info, a missing field or a failed read;
    	 * lastUpdateTime behaves the same.
    	 */
    	public static long firstInstallTime(PackageInfo info) {
    		long ret = 0;
    		if (info != null) {
	    		Load();
	    		if (ms_oField_firstInstallTime != null)
	    		{
	    			try {
	    				ret = (Long)ms_oField_firstInstallTime.get(info);
	    			} catch (Throwable t) {
	    				Debug.ex(t, false);
	    			}
	    		}
    		}
	    	return ret;
    	}

    	public static long lastUpdateTime(PackageInfo info) {
    		long ret = 0;
    		if (info != null) {
	    		Load();
	    		if (ms_oField_lastUpdateTime != null)
	    		{
	    			try {
	    				ret = (Long)ms_oField_lastUpdateTime.get(info);
	    			} catch (Throwable t) {
	    				Debug.ex(t, false);
	    			}
	    		}
    		}
	    	return ret;
    	}
	}
	
	/**
	 * Reads screenLayout and sets the locale on a Configuration.
	 */
	public static class _Configuration {
		private static boolean ms_fLoaded = false;
    	private static Field ms_oField_screenLayout = null;
    	private static Method ms_oMethod_setLocale = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oField_screenLayout = Configuration.class.getField("screenLayout");
	    		} catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_setLocale = Configuration.class.getMethod("setLocale", new Class[] { Locale.class });
	    		}
	    		catch (Throwable t) {
	    		}
			}
		}

    	/**
    	 * Returns 0 when config is null, the field is missing or the read fails.
    	 */
    	public static int screenLayout(Configuration config) {
    		int ret = 0;
    		if (config != null) {
	    		Load();
	    		if (ms_oField_screenLayout != null)
	    		{
	    			try {
	    				ret = (Integer)ms_oField_screenLayout.get(config);
	    			} catch (Throwable t) {
	    				Debug.ex(t, false);
	    			}
	    		}
    		}
	    	return ret;
    	}

    	/**
    	 * Uses setLocale when present and otherwise assigns the public locale field directly. If
    	 * setLocale exists but throws, the field is not assigned. A null config does nothing.
    	 */
    	public static void setLocale(Configuration config, Locale loc) {
    		if (config != null) {
	    		Load();
	    		if (ms_oMethod_setLocale != null) {
		    		try {
		    			ms_oMethod_setLocale.invoke(config, loc);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
    			else {
    				config.locale = loc;
    			}
    		}
    	}
	}
	
	/**
	 * Wraps setLayerType; a null view does nothing.
	 */
	public static class _View {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_setLayerType = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_setLayerType = View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
	    		}
	    		catch (Throwable t) {
	    		}
			}
    	}

    	/**
    	 * Layer type and paint are passed through unchanged, null paint included.
    	 */
    	public static void setLayerType(View view, int layerType, Paint paint) {
    		if (view != null) {
	    		Load();
	    		if (ms_oMethod_setLayerType != null) {
		    		try {
		    			ms_oMethod_setLayerType.invoke(view, layerType, paint);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
    		}
    	}
	}
	
	/**
	 * Activity methods that may be absent, plus wrappers that reach the action bar through
	 * getActionBar.
	 */
	public static class _Activity {
		private static boolean ms_fLoaded = false;
    	private static Method ms_oMethod_overridePendingTransition = null;
    	private static Method ms_oMethod_getActionBar = null;
    	private static Method ms_oMethod_invalidateOptionsMenu = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
	    		try {
	    			ms_oMethod_overridePendingTransition = Activity.class.getMethod("overridePendingTransition", new Class[] { int.class, int.class });
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_getActionBar = Activity.class.getMethod("getActionBar");
	    		}
	    		catch (Throwable t) {
	    		}
	    		try {
	    			ms_oMethod_invalidateOptionsMenu = Activity.class.getMethod("invalidateOptionsMenu");
	    		}
	    		catch (Throwable t) {
	    		}
			}
    	}

    	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
    		if (activity != null) {
	    		Load();
	    		if (ms_oMethod_overridePendingTransition != null) {
		    		try {
		    			ms_oMethod_overridePendingTransition.invoke(activity, enterAnim, exitAnim);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
    		}
    	}

    	/**
    	 * Returns the activity's action bar as Object. Returns null when the activity is null, the
    	 * method is missing or the call throws; the result feeds the _ActionBar wrappers.
    	 */
    	public static Object getActionBar(Activity activity) {
   			Object ret = null;
    		if (activity != null) {
	    		Load();
	    		if (ms_oMethod_getActionBar != null) {
		    		try {
		    			ret = ms_oMethod_getActionBar.invoke(activity);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
    		}
   			return ret;
    	}

    	public static void invalidateOptionsMenu(Activity activity) {
    		if (activity != null) {
	    		Load();
	    		if (ms_oMethod_invalidateOptionsMenu != null) {
		    		try {
		    			ms_oMethod_invalidateOptionsMenu.invoke(activity);
		    		}
			    	catch (Throwable t) {
			    		Debug.ex(t, false);
			    	}
	    		}
    		}
    	}

    	/**
    	 * Chains getActionBar into _ActionBar so the caller needs no bar reference, and returns
    	 * false when either step yields nothing. The setters below use the same chain and do
    	 * nothing when no bar is found.
    	 */
    	public static boolean ActionBarIsShowing(Activity activity) {
    		return(_ActionBar.isShowing(getActionBar(activity)));
    	}

    	public static void ActionBarSetDisplayHomeAsUpEnabled(Activity activity, boolean enable) {
    		_ActionBar.setDisplayHomeAsUpEnabled(getActionBar(activity), enable);
    	}

    	public static void ActionBarSetDisplayShowTitleEnabled(Activity activity, boolean enable) {
    		_ActionBar.setDisplayShowTitleEnabled(getActionBar(activity), enable);
    	}

    	public static void ActionBarSetDisplayShowHomeEnabled(Activity activity, boolean enable) {
    		_ActionBar.setDisplayShowHomeEnabled(getActionBar(activity), enable);
    	}

    	public static void ActionBarSetHomeButtonEnabled(Activity activity, boolean enable) {
    		_ActionBar.setHomeButtonEnabled(getActionBar(activity), enable);
    	}

    	public static void ActionBarSetDisplayShowCustomEnabled(Activity activity, boolean enable) {
    		_ActionBar.setDisplayShowCustomEnabled(getActionBar(activity), enable);
    	}

    	public static void ActionBarSetCustomView(Activity activity, View view) {
    		_ActionBar.setCustomView(getActionBar(activity), view);
    	}

    	public static void ActionBarSetLogo(Activity activity, Drawable drawable) {
    		_ActionBar.setLogo(getActionBar(activity), drawable);
    	}
	}

	/**
	 * Puts a service into or out of the foreground, choosing between the newer start/stop pair and
	 * the older setForeground.
	 */
	public static class _Service {
		private static boolean ms_fLoaded = false;
		private static Method ms_oMethod_setForeground = null;
		private static Method ms_oMethod_startForeground = null;
		private static Method ms_oMethod_stopForeground = null;

    	private static void Load() {
			if (!ms_fLoaded) {
				ms_fLoaded = true;
				try {
					// Both methods share one try. If startForeground is found but stopForeground
					// is not, the pair is treated as unavailable.
					ms_oMethod_startForeground = Service.class.getMethod("startForeground", new Class[] { Integer.TYPE, Notification.class });
					ms_oMethod_stopForeground = Service.class.getMethod("stopForeground", new Class[] { Boolean.TYPE });
				} catch (Throwable t) {}
				// setForeground is looked up only when either newer method is missing; otherwise
				// it stays null.
				if ((ms_oMethod_startForeground == null) || (ms_oMethod_stopForeground == null)) {
	    			try {
	    				ms_oMethod_setForeground = Service.class.getMethod("setForeground", new Class[] { Boolean.TYPE });
					} catch (Throwable t) {Debug.ex(t, false);}
				}
			}
		}
		
		/**
		 * Prefers startForeground with the id and notification. The older path ignores both and
		 * calls setForeground(true). Nothing happens when the service is null or neither API
		 * exists.
		 */
		public static void startForeground(Service service, int id, Notification notification) {
			if (service != null) {
		   		Load();
		   		try {
		   			if ((ms_oMethod_startForeground != null) && (ms_oMethod_stopForeground != null))
		   			{
		   				Debug.log(1, "Calling newer Service.startForeground()");
		   				ms_oMethod_startForeground.invoke(service, new Object[] { id, notification });
		   			}
		   			else if (ms_oMethod_setForeground != null)
		   			{
		   				Debug.log(1, "Calling older Service.setForeground(true)");
		   				ms_oMethod_setForeground.invoke(service, new Object[] { true });
		   			}
		   		}
		   		catch (Throwable t) {Debug.ex(t, false);}
			}
	    }

		/**
		 * Mirrors startForeground. removeNotification is used only by the newer path; the older
		 * path calls setForeground(false).
		 */
		public static void stopForeground(Service service, boolean removeNotification) {
			if (service != null) {
		   		Load();
		   		try {
		   			if ((ms_oMethod_startForeground != null) && (ms_oMethod_stopForeground != null))
		   			{
		   				Debug.log(1, "Calling newer Service.stopForeground()");
		   				ms_oMethod_stopForeground.invoke(service, new Object[] { removeNotification });
		   			}
		   			else if (ms_oMethod_setForeground != null)
		   			{
		   				Debug.log(1, "Calling older Service.setForeground(false)");
		   				ms_oMethod_setForeground.invoke(service, new Object[] { false });
		   			}
		   		}
		   		catch (Throwable t) {Debug.ex(t, false);}
			}
	    }
	}
}
