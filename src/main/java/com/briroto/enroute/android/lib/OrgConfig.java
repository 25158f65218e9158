/*
 * Turns the organization's config object into typed settings that are read through GOrgConfig
 * getters. The constructor first gives every setting a default, then, when config is non-null,
 * overrides them from the apps, agent_flow, phases, sessions, devices, routing and voip
 * sub-objects, any of which may be absent. Most keys are applied only when present, so a missing
 * key keeps its default; the routing and voip enabled flags are read whenever their object exists.
 * No method of the class reassigns a setting after construction, and the source object stays
 * reachable through asPrimitive.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GPhaseConfig;

import java.util.Enumeration;

class OrgConfig implements GOrgConfig
{
    public OrgConfig(GPrimitive config)
    {
        // Kept as given, possibly null, and returned unchanged by asPrimitive.
        _primitive              = config;
        _confirmDuration        = true;
        // 60 * 60 * 1000 gives 3,600,000, used unless agent_flow supplies default_duration.
        _defaultDuration        = 60 * 60 * 1000;
        _autoExtend             = true;
        _shareSpeed             = true;
        _phasesEnabled          = false;
        _phaseConfigMap         = new GHashtable<String, GPhaseConfig>();
        _completionPhases       = new GVector<String>();
        _sessionModeEnabled     = false;
        _keepLocationAlive      = false;
        // 6 * 60 * 1000 gives 360,000, replaced by sessions.stop_duration when present.
        _stopDuration           = 6 * 60 * 1000;
        // 60 * 1000 gives 60,000, replaced by routing.eta_update_interval when present.
        _etaQueryPeriod         = 60 * 1000;
        // Stays -1 unless sessions supplies active_session_timeout.
        _activeSessionTimeout   = -1;
        _devicesEnabled         = false;
        // Defaults to the stage-manager constant; sessions.control_mode replaces it with whatever
        // string is given.
        _controlMode            = EnRouteConstants.SESSION_CONTROL_MODE_STAGE_MANAGER();
        _routingEnabled         = true;
        _routingProfile         = null;
        // Both radii default to 100; xoa_radius is what getTaskGeofenceRadius returns and
        // base_radius is what getBaseGeofenceRadius returns.
        _xoaRadius              = 100;
        _xoaTaskComplete        = false;
        _baseGeofenceRadius     = 100;
        _autoRefreshEnabled     = false;
        _autoRefreshPeriod      = 30000;
        _autoFinishEnabled      = false;
        _autoFinishDuration     = 0;
        // Arrival and final phases default to the arrived and completed constants and can be
        // renamed by phases.arrival and phases.final.
        _arrivalPhase           = EnRouteConstants.PHASE_PROPERTY_ARRIVED();
        _finalPhase             = EnRouteConstants.PHASE_PROPERTY_COMPLETED();
        _advancedXoaProfile     = null;
        _voipEnabled            = false;
        _voipProfile            = null;

        // With a null config every setting keeps the default above, and _brandingId stays null
        // because the defaults never assign it.
        if (config != null)
        {
            // OEM Branding
            GPrimitive apps = config.get(StaticStrings.str("apps"));
            if (apps != null)
            {
                if (apps.hasKey(StaticStrings.str("branding_id")))
                {
                    _brandingId = apps.getString(StaticStrings.str("branding_id"));
                }
            }

            // Agent app flow configuration
            GPrimitive agentFlow = config.get(StaticStrings.str("agent_flow"));
            if (agentFlow != null)
            {
                // Each agent_flow key applies only when present; for example, an agent_flow
                // holding only auto_refresh true turns auto refresh on and leaves
                // auto_refresh_period at 30000.
                if (agentFlow.hasKey(StaticStrings.str("keep_location_alive")))
                {
                    _keepLocationAlive = agentFlow.getBool(StaticStrings.str("keep_location_alive"));
                }
                if (agentFlow.hasKey(StaticStrings.str("confirm_duration")))
                {
                    _confirmDuration = agentFlow.getBool(StaticStrings.str("confirm_duration"));
                }
                if (agentFlow.hasKey(StaticStrings.str("default_duration")))
                {
                    _defaultDuration = agentFlow.getLong(StaticStrings.str("default_duration"));
                }
                if (agentFlow.hasKey(StaticStrings.str("auto_extend")))
                {
                    _autoExtend = agentFlow.getBool(StaticStrings.str("auto_extend"));
                }
                if (agentFlow.hasKey(StaticStrings.str("auto_refresh")))
                {
                    _autoRefreshEnabled = agentFlow.getBool(StaticStrings.str("auto_refresh"));
                }
                if (agentFlow.hasKey(StaticStrings.str("auto_refresh_period")))
                {
                    // Any long given replaces the 30000 default, zero or negative included.
                    _autoRefreshPeriod = agentFlow.getLong(StaticStrings.str("auto_refresh_period"));
                }
                if (agentFlow.hasKey(StaticStrings.str("share_speed")))
                {
                    _shareSpeed = agentFlow.getBool(StaticStrings.str("share_speed"));
                }
                if (agentFlow.hasKey(StaticStrings.str("xoa_radius")))
                {
                    _xoaRadius = agentFlow.getLong(StaticStrings.str("xoa_radius"));
                }
                if (agentFlow.hasKey(StaticStrings.str("xoa_task_complete")))
                {
                    _xoaTaskComplete = agentFlow.getBool(StaticStrings.str("xoa_task_complete"));
                }
                if (agentFlow.hasKey(StaticStrings.str("base_radius")))
                {
                    _baseGeofenceRadius = agentFlow.getLong(StaticStrings.str("base_radius"));
                }
                if (agentFlow.hasKey(StaticStrings.str("xoa_advanced_profile")))
                {
                    // Kept as the raw sub-object; its contents are not read here.
                    _advancedXoaProfile = agentFlow.get(StaticStrings.str("xoa_advanced_profile"));
                }
            }

            // Phases
            GPrimitive phases = config.get(StaticStrings.str("phases"));
            if (phases != null)
            {
                if (phases.hasKey(StaticStrings.str("enabled")))
                {
                    // This flag only switches isPhaseSupportEnabled; the type map and completion
                    // list are filled whether it is true or not.
                    _phasesEnabled = phases.getBool(StaticStrings.str("enabled"));
                }
                if (phases.hasKey(StaticStrings.str("types")))
                {
                    GPrimitive types = phases.get(StaticStrings.str("types"));
                    // Every key under types becomes a map entry whose value is a PhaseConfig built
                    // from that key's object, and Operation.setTicketPhase looks phases up by that
                    // same name.
                    Enumeration<String> iter = types.getKeys();
                    while (iter.hasMoreElements())
                    {
                        // Add the phase name/config to the hash table
                        String phase = iter.nextElement();
                        GPrimitive phaseData = types.get(phase);
                        GPhaseConfig phaseConfig = new PhaseConfig(phaseData);
                        _phaseConfigMap.put(phase, phaseConfig);
                    }
                }
                if (phases.hasKey(StaticStrings.str("completion_options")))
                {
                    // Read as an array of strings and appended in array order to a list that
                    // starts empty.
                    GArray<GPrimitive> options = phases.get(StaticStrings.str("completion_options")).getArray();
                    for (GPrimitive option : options)
                    {
                        String phase = option.getString();
                        _completionPhases.addElement(phase);
                    }
                }
                if (phases.hasKey(StaticStrings.str("auto_finish")))
                {
                    // auto_finish and auto_finish_duration are independent: the duration stays 0
                    // unless given, even when auto finish is enabled.
                    _autoFinishEnabled = phases.getBool(StaticStrings.str("auto_finish"));
                }
                if (phases.hasKey(StaticStrings.str("auto_finish_duration")))
                {
                    _autoFinishDuration = phases.getLong(StaticStrings.str("auto_finish_duration"));
                }
                if (phases.hasKey(StaticStrings.str("arrival")))
                {
                    _arrivalPhase = phases.getString(StaticStrings.str("arrival"));
                }
                if (phases.hasKey(StaticStrings.str("final")))
                {
                    _finalPhase = phases.getString(StaticStrings.str("final"));
                }
            }

            // Sessions
            GPrimitive sessions = config.get(StaticStrings.str("sessions"));
            if (sessions != null)
            {
                // Sessions keys follow the same present-only rule; a sessions object holding only
                // enabled true keeps stop duration 360,000 and timeout -1.
                if (sessions.hasKey(StaticStrings.str("enabled")))
                {
                    _sessionModeEnabled = sessions.getBool(StaticStrings.str("enabled"));
                }
                if (sessions.hasKey(StaticStrings.str("stop_duration")))
                {
                    _stopDuration = sessions.getLong(StaticStrings.str("stop_duration"));
                }
                if (sessions.hasKey(StaticStrings.str("active_session_timeout")))
                {
                    _activeSessionTimeout = sessions.getLong(StaticStrings.str("active_session_timeout"));
                }
                if (sessions.hasKey(StaticStrings.str("control_mode")))
                {
                    _controlMode = sessions.getString(StaticStrings.str("control_mode"));
                }
            }

            // Devices
            GPrimitive devices = config.get(StaticStrings.str("devices"));
            if (devices != null)
            {
                if (devices.hasKey(StaticStrings.str("enabled")))
                {
                    _devicesEnabled = devices.getBool(StaticStrings.str("enabled"));
                }
            }

            // Routing
            GPrimitive routing = config.get(StaticStrings.str("routing"));
            if (routing != null)
            {
                // Once a routing object exists, enabled is read without a hasKey check, so it
                // replaces the default true instead of falling back to it.
                _routingEnabled = routing.getBool(StaticStrings.str("enabled"));
                if (_routingEnabled)
                {
                    // Taken only when routing is enabled; a disabled routing object leaves
                    // getRoutingProfile returning null.
                    _routingProfile = routing.get(StaticStrings.str("profile"));
                }
                // Applied whether or not routing is enabled.
                if (routing.hasKey(StaticStrings.str("eta_update_interval")))
                {
                    _etaQueryPeriod = routing.getLong(StaticStrings.str("eta_update_interval"));
                }
            }

            // VoIP
            GPrimitive voip = config.get(StaticStrings.str("voip"));
            if (voip != null)
            {
                // As with routing, enabled is read without a hasKey check whenever the voip object
                // exists.
                _voipEnabled = voip.getBool(StaticStrings.str("enabled"));
                if (_voipEnabled)
                {
                    // The whole voip object becomes the profile, not a nested key, and only when
                    // VoIP is enabled; otherwise getVoipProfile returns null.
                    _voipProfile = voip;
                }
            }
        }
    }

    @Override
    public GPrimitive asPrimitive()
    {
        return _primitive;
    }

    @Override
    public String getBrandingId()
    {
        return _brandingId;
    }

    @Override
    public boolean shouldConfirmDuration()
    {
        return _confirmDuration;
    }

    @Override
    public long getDefaultDuration()
    {
        return _defaultDuration;
    }

    @Override
    public boolean shouldAutoExtend()
    {
        return _autoExtend;
    }

    @Override
    public boolean shouldShareSpeed()
    {
        return _shareSpeed;
    }

    @Override
    public boolean isPhaseSupportEnabled()
    {
        return _phasesEnabled;
    }

    @Override
    public GHashtable<String, GPhaseConfig> getPhaseConfigMap()
    {
        // Returns the field itself, so a caller's changes to the map are seen by every later
        // reader of this config.
        return _phaseConfigMap;
    }

    @Override
    public GArray<String> getCompletionPhases()
    {
        // Returns the GVector field itself, holding phases in the order the completion options
        // arrived.
        return _completionPhases;
    }

    @Override
    public boolean isSessionModeEnabled()
    {
        return _sessionModeEnabled;
    }

    @Override
    public boolean shouldKeepLocationAlive()
    {
        return _keepLocationAlive;
    }

    @Override
    public long getEtaQueryPeriod()
    {
        return _etaQueryPeriod;
    }

    @Override
    public long getStopDuration()
    {
        return _stopDuration;
    }

    @Override
    public long getActiveSessionTimeout()
    {
        return _activeSessionTimeout;
    }

    @Override
    public boolean isDeviceSupportEnabled()
    {
        return _devicesEnabled;
    }

    @Override
    public String getSessionControlMode()
    {
        return _controlMode;
    }

    @Override
    public boolean isRoutingEnabled()
    {
        return _routingEnabled;
    }

    @Override
    public GPrimitive getRoutingProfile()
    {
        return _routingProfile;
    }

    @Override
    public long getBaseGeofenceRadius()
    {
        return _baseGeofenceRadius;
    }

    @Override
    public long getTaskGeofenceRadius()
    {
        // The task geofence radius comes from the xoa_radius key.
        return _xoaRadius;
    }

    @Override
    public GPrimitive getAdvancedXoaProfile()
    {
        return _advancedXoaProfile;
    }

    @Override
    public boolean shouldCompleteArrivedTask()
    {
        // Reports the xoa_task_complete flag from agent_flow.
        return _xoaTaskComplete;
    }

    @Override
    public boolean shouldAutoRefresh()
    {
        return _autoRefreshEnabled;
    }

    @Override
    public long getAutoRefreshPeriod()
    {
        return _autoRefreshPeriod;
    }

    @Override
    public boolean shouldAutoFinish()
    {
        return _autoFinishEnabled;
    }

    @Override
    public long getAutoFinishDuration()
    {
        return _autoFinishDuration;
    }

    @Override
    public String getArrivalPhase()
    {
        return _arrivalPhase;
    }

    @Override
    public String getFinalPhase()
    {
        return _finalPhase;
    }

    @Override
    public boolean isVoipEnabled()
    {
        return _voipEnabled;
    }

    @Override
    public GPrimitive getVoipProfile()
    {
        return _voipProfile;
    }

    private GPrimitive                      _primitive;
    private String                          _brandingId;
    private boolean                         _confirmDuration;
    private long                            _defaultDuration;
    private boolean                         _autoExtend;
    private boolean                         _shareSpeed;
    private boolean                         _phasesEnabled;
    private GHashtable<String, GPhaseConfig> _phaseConfigMap;
    private GVector<String>                 _completionPhases;
    private boolean                         _sessionModeEnabled;
    private boolean                         _keepLocationAlive;
    private long                            _stopDuration;
    private long                            _etaQueryPeriod;
    private long                            _activeSessionTimeout;
    private boolean                         _devicesEnabled;
    private String                          _controlMode;
    private boolean                         _routingEnabled;
    private GPrimitive                      _routingProfile;
    private long                            _xoaRadius;
    private boolean                         _xoaTaskComplete;
    private long                            _baseGeofenceRadius;
    private boolean                         _autoRefreshEnabled;
    private long                            _autoRefreshPeriod;
    private boolean                         _autoFinishEnabled;
    private long                            _autoFinishDuration;
    private String                          _arrivalPhase;
    private String                          _finalPhase;
    private GPrimitive                      _advancedXoaProfile;
    private boolean                         _voipEnabled;
    private GPrimitive                      _voipProfile;
}
