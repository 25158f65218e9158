/*
 * Acts as the Java-side peer of a managed type in the Mono for Android runtime that receives
 * location callbacks. Each listener method passes its argument unchanged to a native method bound
 * to managed code, and the static block registers those bindings when the class is initialized.
 */
package mono.com.mapzen.android.lost.api;

public class LocationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.mapzen.android.lost.api.LocationListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry holds, separated by colons, a native method name, its JNI
		// signature, a handler getter and the managed invoker type.
		__md_methods = 
			"n_onLocationChanged:(Landroid/location/Location;)V:GetOnLocationChanged_Landroid_location_Location_Handler:Com.Mapzen.Android.Lost.Api.ILocationListenerInvoker, MapzenLost\n" +
			"n_onProviderDisabled:(Ljava/lang/String;)V:GetOnProviderDisabled_Ljava_lang_String_Handler:Com.Mapzen.Android.Lost.Api.ILocationListenerInvoker, MapzenLost\n" +
			"n_onProviderEnabled:(Ljava/lang/String;)V:GetOnProviderEnabled_Ljava_lang_String_Handler:Com.Mapzen.Android.Lost.Api.ILocationListenerInvoker, MapzenLost\n" +
			"";
		mono.android.Runtime.register ("Com.Mapzen.Android.Lost.Api.ILocationListenerImplementor, MapzenLost, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", LocationListenerImplementor.class, __md_methods);
	}


	public LocationListenerImplementor ()
	{
		super ();
		// Subclasses skip this activation, so only a direct instance creates its managed
		// counterpart here.
		if (getClass () == LocationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Mapzen.Android.Lost.Api.ILocationListenerImplementor, MapzenLost, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void onLocationChanged (android.location.Location p0)
	{
		n_onLocationChanged (p0);
	}

	private native void n_onLocationChanged (android.location.Location p0);


	public void onProviderDisabled (java.lang.String p0)
	{
		n_onProviderDisabled (p0);
	}

	private native void n_onProviderDisabled (java.lang.String p0);


	public void onProviderEnabled (java.lang.String p0)
	{
		n_onProviderEnabled (p0);
	}

	private native void n_onProviderEnabled (java.lang.String p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add and keeps each object strongly reachable until
	 * monodroidClearReferences empties it.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
