package com.briroto.enroute.android.api;

import com.briroto.android.core.CoreFactory;

///////////////////////////////////////////////////////////////////
//
//  EnRouteConstants class
//
///////////////////////////////////////////////////////////////////
public class EnRouteConstants
{
    /**
     * Authentication mode constant
     *
     */
    public final static int AUTH_MODE_CREDENTIALS = 1;

    /**
     * Authentication mode constant
     *
     */
    public final static int AUTH_MODE_NONE = 0;

    /**
     * Authentication mode constant
     *
     */
    public final static int AUTH_MODE_TOKEN = 2;

    /**
     * Maximum allowed number of endpoints to include in a batch update.
     *
     */
    public final static int BATCH_MAXIMUM_ENDPOINTS = 16;

    /**
     * Maximum number of diagnostic events to buffer.
     *
     */
    public final static int DIAGNOSTICS_COLLECTOR_MAX_CAPACITY = 200;

    /**
     * Period of time to wait before diagnostics upload.
     *
     */
    public final static int DIAGNOSTICS_COLLECTOR_UPLOAD_DELAY_MS = 5000;

    /**
     * Index value meaning after the existing items.
     *
     */
    public final static int INDEX_AFTER = -1;

    /**
     * Index value meaning before the existing items.
     *
     */
    public final static int INDEX_BEFORE = -2;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_INVALID_CREDENTIALS = 3;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_INVALID_TOKEN = 4;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_LOCATION_SERVICES_UNAVAILABLE = 5;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_OLD_VERSION = 2;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_SERVER_ERROR = 6;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_UNKNOWN = 0;

    /**
     * logout() - Logout reason code
     *
     */
    public final static int LOGOUT_REASON_USER_ACTION = 1;

    /**
     * Shortest ETA that will be sent to the server for a manually entered value.
     *
     */
    public final static long MINIMUM_MANUAL_ETA = 300000L;

    /**
     * Operation::getState() - Operation state code
     *
     */
    public final static int OPERATION_STATE_ACTIVE = 1;

    /**
     * Operation::getState() - Operation state code
     *
     */
    public final static int OPERATION_STATE_COMPLETE = 3;

    /**
     * Operation::getState() - Operation state code
     *
     */
    public final static int OPERATION_STATE_COMPLETING = 2;

    /**
     * Operation::getState() - Operation state code
     *
     */
    public final static int OPERATION_STATE_FAILED_TO_COMPLETE = 4;

    /**
     * Session::getState() - Session state code
     *
     */
    public final static int SESSION_STATE_COMPLETED = 5;

    /**
     * Session::getState() - Session state code
     *
     */
    public final static int SESSION_STATE_COMPLETING = 4;

    /**
     * Session::getState() - Session state code
     *
     */
    public final static int SESSION_STATE_CREATED = 1;

    /**
     * Session::getState() - Session state code
     *
     */
    public final static int SESSION_STATE_STARTED = 3;

    /**
     * Session::getState() - Session state code
     *
     */
    public final static int SESSION_STATE_STARTING = 2;

    /**
     * Session::getState() - Session state code
     *
     */
    public final static int SESSION_STATE_UNKNOWN = 0;

    /**
     * Task::getState() - Task state code
     *
     */
    public final static int TASK_STATE_COMPLETED = 5;

    /**
     * Task::getState() - Task state code
     *
     */
    public final static int TASK_STATE_CREATED = 1;

    /**
     * Task::getState() - Task state code
     *
     */
    public final static int TASK_STATE_FAILED_TO_START = 4;

    /**
     * Task::getState() - Task state code
     *
     */
    public final static int TASK_STATE_STARTED = 3;

    /**
     * Task::getState() - Task state code
     *
     */
    public final static int TASK_STATE_STARTING = 2;

    /**
     * Duration to wait between Ticket extend checks.
     *
     */
    public final static int TICKET_EXTEND_CHECK = 300000;

    /**
     * Cutoff used when deciding whether to extend a Ticket.
     *
     */
    public final static int TICKET_EXTEND_CUTOFF = 3600000;

    /**
     * Duration amount to add to ticket expiration when extending.
     *
     */
    public final static int TICKET_EXTEND_LENGTH = 14400000;

    /**
     * PHASE_PROPERTY_KEY - Key constant (as a string)
     *
     */
    public static String PHASE_PROPERTY_KEY()
    {
        // Each call builds a new string through CoreFactory, so callers must compare phase keys
        // with equals(), not ==.
        return CoreFactory.createString("phase");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_UNKNOWN()
    {
        // The phase values are plain lowercase strings; renaming one changes the text the rest of
        // the program compares against and stops existing values from matching.
        return CoreFactory.createString("unknown");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_PRE()
    {
        // Built again on every call, like the other phase values, so caching the result or
        // comparing by identity is never needed.
        return CoreFactory.createString("pre");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_ETA()
    {
        // Phase value text; keep it in step with whatever phase strings the org config and
        // operations return.
        return CoreFactory.createString("eta");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_LIVE()
    {
        // Phase value text; compare with equals() because each call returns a new string.
        return CoreFactory.createString("live");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_ARRIVED()
    {
        // Phase value text; like the others, it must match the org's phase names exactly, case
        // included.
        return CoreFactory.createString("arrived");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_FEEDBACK()
    {
        // Phase value text; a change here has to be mirrored wherever phase strings are produced.
        return CoreFactory.createString("feedback");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_COMPLETED()
    {
        // Phase value text; note it differs from the "not_completed" value only by its prefix, so
        // never match phases with startsWith or contains.
        return CoreFactory.createString("completed");
    }

    /**
     * PHASE_PROPERTY_* - Ticket phase values (as strings)
     *
     */
    public static String PHASE_PROPERTY_NOT_COMPLETED()
    {
        // The underscore belongs to the value; spelling it with a space or hyphen would not match.
        return CoreFactory.createString("not_completed");
    }

    /**
     * SESSION_CONTROL_MODE_* - Supported values for the session control mode (as strings)
     *
     */
    public static String SESSION_CONTROL_MODE_MANUAL()
    {
        // Control mode strings are compared against GOrgConfig.getSessionControlMode(), so the
        // text must match exactly.
        return CoreFactory.createString("manual");
    }

    /**
     * SESSION_CONTROL_MODE_* - Supported values for the session control mode (as strings)
     *
     */
    public static String SESSION_CONTROL_MODE_STAGE_MANAGER()
    {
        // The value differs from the method name ("sdk_stage_manager", not "stage_manager"); keep
        // the string as written.
        return CoreFactory.createString("sdk_stage_manager");
    }
}
