package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GContextHolder;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEnRouteManager;

/**
 * Adds lifecycle control, version setup and state logging to the diagnostics collector.
 */
public interface GDiagnosticsCollectorPrivate extends GDiagnosticsCollector
{
	/**
	 *	Starts the diagnostics collector
	 *
	 *	@param manager		Reference to the EnRoute manager
	 *
	 *	@param baseContext	Reference to base context
	 *
	 *	@return				Returns true if we were able to start up collector
	 */
	public boolean start(GEnRouteManager manager, GContextHolder baseContext);

	/**
	 * Records the app version name and build number.
	 */
	public void setVersion(String versionName, String buildNumber);

	/** This method logs the current location state of the app. */
	public void checkLocationState();

	/** This method logs the current push availability. */
	public void checkPushAvailability();

	/**
	 *	Log the version information for some critical parts of the API.
	 */
	public void logVersionInformation();

	/**
	 *	Stops the diagnostics collector
	 */
	public void stop();
}
