package com.briroto.android.lib;

import com.briroto.android.hal.ErrorReporterBase;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * Error reporter that forwards reported signals to the error reporting system
 * and logs a crash event with the diagnostics manager.
 */
class SignalErrorReporter extends ErrorReporterBase
{
	//----------------------------------------------------------------------
	// Public Statics
	//----------------------------------------------------------------------

	public static void init()
	{
		// Creates at most one instance, and only when signal handlers are enabled; otherwise the
		// other statics do nothing.
		if (null == instance && Debug.areSignalHandlersEnabled())
		{
			instance = new SignalErrorReporter();
		}
	}

	public static void setDiagnosticsManager(GDiagnosticsManager diagnosticsManager)
	{
		if (instance != null)
		{
			// block and unblock bracket the work, and exceptions inside are caught, so the mutex
			// is always released.
			mutex.block();
			try
			{
				// The first manager set wins; later calls leave it unchanged until it is cleared.
				if (instance.diagnosticsManager == null)
				{
					instance.diagnosticsManager = diagnosticsManager;
				}
			}
			catch (Exception ex)
			{
				Debug.ex(ex, false);
			}
			mutex.unblock();
		}
	}

	public static void clearDiagnosticsManager(GDiagnosticsManager diagnosticsManager)
	{
		if (instance != null)
		{
			mutex.block();
			try
			{
				// Clears only when the same manager is passed in, so a stale owner cannot remove a
				// newer one.
				if (instance.diagnosticsManager == diagnosticsManager)
				{
					instance.diagnosticsManager = null;
				}
			}
			catch (Exception ex)
			{
				Debug.ex(ex, false);
			}
			mutex.unblock();
		}
	}

	//----------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------

	public SignalErrorReporter()
	{
	}

	//----------------------------------------------------------------------
	// ErrorReporterBase Methods
	//----------------------------------------------------------------------

	@Override
	public void handle(String signalDetails)
	{
		// don't chain failures
		if (handlingError)
		{
			// A failure raised while a failure is being handled is dropped, so the handler cannot
			// recurse.
			return;
		}

		// mark as handling
		handlingError = true;

		// don't kill the process if our error handling itself fails
		try
		{
			// debug to console
			Debug.ex(signalDetails, false);

			// to error reporter
			Debug.reportError(signalDetails, Helpers.staticString("err"), true);

			// and event logger as well
			if (diagnosticsManager != null)
			{
				diagnosticsManager.logEvent(Helpers.staticString("crash"));
			}
		}
		catch (Exception ex)
		{
			// report the failure of the handler itself
			Debug.ex(ex, true);
		}

		// we're done
		handlingError = false;
	}

	//----------------------------------------------------------------------
	// Private Variables
	//----------------------------------------------------------------------

	private static SignalErrorReporter instance;
	private static GMutex mutex = HalFactory.createMutex();

	private GDiagnosticsManager diagnosticsManager;
	private boolean handlingError = false;
}
