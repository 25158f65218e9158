package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The immediate flag on both methods chooses between sending now and waiting for the buffered
 * upload bounded by the DIAGNOSTICS_COLLECTOR_* constants.
 */
public interface GDiagnosticsCollector extends GCommon
{
    /**
     * Adds the given event to the diagnostics collector for upload.
     *
     */
    public void logEvent(String short_description, String full_description, String entry_date, String org_id, GPrimitive metadata, boolean immediate);

    /**
     * Adds the given item as is to the diagnostics collector for upload.
     *
     */
    public void logItem(GPrimitive payload, boolean immediate);
}
